/* Stand-in for the feature library's data API: a named transaction. */
package org.geotools.data;

public class DefaultTransaction implements Transaction {
    private final String handle;

    public DefaultTransaction() {
        this("Transaction");
    }

    public DefaultTransaction(String handle) {
        this.handle = handle;
    }

    @Override
    public String toString() {
        return handle;
    }
}
