/*
 * ResultData built from a Status, a map from id to a sorted key-to-bytes map, an optional list of
 * raw payloads and a timestamp. Only the four-argument constructor stores a caller's timestamp;
 * the other public constructors store -1, and the two-argument one also leaves payloads null.
 */
package remote.rpc.model;

import com.norvoro.sodex.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class DataResult implements ResultData {
    private final long timestamp;
    private final Status status;
    private final List<byte[]> payloads;
    private final Map<String, TreeMap<String, byte[]>> entries;

    public DataResult(Status status, Map<String, TreeMap<String, byte[]>> data) {
        this(status, data, -1);
    }

    // The timestamp argument is ignored; -1 is always stored.
    private DataResult(Status status, Map<String, TreeMap<String, byte[]>> data, long timestamp) {
        this(status, data, -1, null);
    }

    public DataResult(Status status, Map<String, TreeMap<String, byte[]>> data, long timestamp, List<byte[]> payloads) {
        this.status = status;
        this.entries = data;
        this.timestamp = timestamp;
        this.payloads = payloads;
    }

    public DataResult(Status status, Map<String, TreeMap<String, byte[]>> a, List<byte[]> a1) {
        this(status, a, -1, a1);
    }
    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }
    @Override
    public final List<byte[]> getRawPayloads() {
        return this.payloads;
    }
    @Override
    public final Status a() {
        return this.status;
    }
    @Override
    public final Map<String, Set<String>> getKeySets() {
        Map<String, Set<String>> dataKeys = new HashMap<>();

        if (entries != null) {
            for (String id : entries.keySet()) {
                Map<String, byte[]> data = entries.get(id);

                if (data != null) {
                    dataKeys.put(id, data.keySet());
                }
            }
        }
        return dataKeys;
    }

    /**
     * The id comes last: with entries {"a": {"k": [1]}}, lookupBytes("k", d, "a") returns [1]
     * while lookupBytes("k", d, "b") returns d.
     */
    @Override
    public final byte[] lookupBytes(String key, byte[] defValue, String id) {
        // Returns defValue when entries, the map for id, or the key is missing.
        return (entries != null && entries.get(id) != null && entries.get(id).get(key) != null ? 1 : 0) != 0 ? entries.get(id).get(key) : defValue;
    }
}
