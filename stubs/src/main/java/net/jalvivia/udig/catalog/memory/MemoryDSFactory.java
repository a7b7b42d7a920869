/* Stand-in for the GIS host's memory catalog API: makes the memory data store behind a memory service. */
package net.jalvivia.udig.catalog.memory;

public interface MemoryDSFactory {
    ActiveMemoryDataStore createNewDS();
}
