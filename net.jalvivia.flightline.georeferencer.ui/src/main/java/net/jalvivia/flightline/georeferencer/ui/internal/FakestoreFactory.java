package net.jalvivia.flightline.georeferencer.ui.internal;

import net.jalvivia.udig.catalog.memory.ActiveMemoryDataStore;
import net.jalvivia.udig.catalog.memory.MemoryDSFactory;

/**
 * Creates instances of the LineFakestore class on request.
 * 
 */
public class FakestoreFactory implements MemoryDSFactory {

    /**
     * Creates a new LineFakestore instance.
     */
    public ActiveMemoryDataStore createNewDS() {
        // Every call returns a new store, so stores are never shared.
        return new LineFakestore();
    }

}
