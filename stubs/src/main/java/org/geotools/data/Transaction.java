/* Stand-in for the feature library's data API: a transaction, carried along with edits (changes apply at once). */
package org.geotools.data;

public interface Transaction {
    /** The default: every change is applied immediately. */
    Transaction AUTO_COMMIT = new DefaultTransaction("AUTO_COMMIT");
}
