/*
 * Limits of the event store: total database size, payload bytes kept inline in one row, and
 * events loaded per batch. DEFAULT is 10 MB, 80 KB and 200.
 */
package persistence;

public final class StoreConfig {
    public static final StoreConfig DEFAULT = new StoreConfig(10 * 1024 * 1024L, 80 * 1024, 200);
    public final long maxStorageBytes;
    public final int maxBlobBytesPerRow;
    public final int loadBatchSize;

    public StoreConfig(long maxStorageBytes, int maxBlobBytesPerRow, int loadBatchSize) {
        this.maxStorageBytes = maxStorageBytes;
        this.maxBlobBytesPerRow = maxBlobBytesPerRow;
        this.loadBatchSize = loadBatchSize;
    }
}
