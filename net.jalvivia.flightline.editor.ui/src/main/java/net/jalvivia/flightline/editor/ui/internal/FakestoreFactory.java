package net.jalvivia.flightline.editor.ui.internal;

import net.jalvivia.udig.catalog.memory.ActiveMemoryDataStore;
import net.jalvivia.udig.catalog.memory.MemoryDSFactory;

/**
 * Constructs an Active Memory Datastore serving up flightline line features dervived from the
 * flightline point features. Doesn't do much, all the action's in the new Fakestore.
 *
 */
public class FakestoreFactory implements MemoryDSFactory {

    /**
     * Fake store needs a point type and a line type. 
     */
    public ActiveMemoryDataStore createNewDS() {
        // A new LineFakestore is built on every call, so point types registered with one store are
        // not seen by another.
        return new LineFakestore();
    }
}
