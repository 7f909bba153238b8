/*
 * Builds a fixed two-entry array of blob wrappers when the class loads.
 */
package app.dialog;

final class WrapperTable {
    static final Blobs.Blob[] wrappers = {new FirstWrapper(Blobs.Blob.toBytes("")), new SecondWrapper(Blobs.Blob.toBytes(""))};
}
