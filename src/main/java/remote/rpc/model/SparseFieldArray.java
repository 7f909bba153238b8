/*
 * Sorted map from int field number to FieldStorage, kept as two parallel arrays in which
 * keys[0..size) ascend. Lookups use binary search; put shifts later entries right to insert, and
 * the arrays grow through idealArraySize when full. Because keys stay sorted, valueAt visits
 * fields in ascending number, and equals and hashCode rely on that order to compare position by
 * position.
 */
package remote.rpc.model;

public final class SparseFieldArray implements Cloneable {
    /**
     * Shared marker compared by identity: get treats a slot holding it as absent, and put reuses
     * such a slot when it is at the insertion point.
     */
    private static final FieldStorage TOMBSTONE = new FieldStorage();
    private int[] keys;
    private FieldStorage[] values;
    private int size;

    SparseFieldArray() {
        this(10);
    }

    private SparseFieldArray(int initialCapacity) {
        int len = idealArraySize(initialCapacity);
        this.keys = new int[len];
        this.values = new FieldStorage[len];
        this.size = 0;
    }
    /**
     * Rounds the capacity up using byte counts: value*4 is raised to the first 2^i - 12 (i from 4)
     * that fits, then divided by 4. For 10, 40 fits 2^6 - 12 = 52, giving 13. For 14, 56 needs 2^7
     * - 12 = 116, giving 29. An input of 0 or 1 gives 1.
     */
    private static int idealArraySize(int value) {
        int len = value << 2;

        for (int i = 4; i < 32; ++i) {
            if (len <= (1 << i) - 12) {
                len = (1 << i) - 12;
                break;
            }
        }

        return len / 4;
    }
    /**
     * Returns the index of key within keys[0..size), or the bitwise complement of its insertion
     * point when absent. With keys [2, 5, 9] and key 6: mid 1 holds 5, so low becomes 2; mid 2
     * holds 9, so high becomes 1; the result is ~2 = -3.
     */
    private final int binarySearchKey(int key) {
        int low = 0;
        int high =  size - 1;

        while (low <= high) {
            // This parses as (low + high) >>> 1, since + binds tighter than >>>; the unsigned
            // shift keeps mid non-negative even if the sum overflows.
            int mid = low + high >>> 1;
            int value = keys[mid];

            if (value < key) {
                low = mid + 1;
            } else {
                if (value <= key) {
                    return mid;
                }

                high = mid - 1;
            }
        }
        return ~low;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // The copy's capacity comes from idealArraySize(size), and each non-null FieldStorage is
        // cloned, so the copy shares no storage objects with this one.
        SparseFieldArray result = new SparseFieldArray(size);
        System.arraycopy(this.keys, 0, result.keys, 0, this.size);

        for(int i = 0; i < this.size; ++i) {
            if (this.values[i] != null) {
                result.values[i] = (FieldStorage) this.values[i].clone();
            }
        }

        result.size = this.size;
        return result;
    }

    final int size() {
        return this.size;
    }

    final void put(int tag, FieldStorage fs) {
        int i = this.binarySearchKey(tag);
        // An existing key only has its value replaced, so size is unchanged.
        if (i >= 0) {
            this.values[i] = fs;
        } else {
            i = ~i;
            if (i < this.size && this.values[i] == TOMBSTONE) {
                this.keys[i] = tag;
                this.values[i] = fs;
            } else {
                // Full arrays are replaced by larger ones; at size 13, idealArraySize(14) gives 29
                // slots, and the old arrays are copied in full before the shift below.
                if (this.size >= this.keys.length) {
                    int n = idealArraySize(this.size + 1);
                    int[] nkeys = new int[n];
                    FieldStorage[] nvalues = new FieldStorage[n];
                    System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                    this.keys = nkeys;
                    this.values = nvalues;
                }

                // Moves entries from the insertion point one slot right to keep keys ascending;
                // inserting 6 into [2, 5, 9] moves 9 from index 2 to index 3.
                if (this.size - i != 0) {
                    System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                    System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
                }

                this.keys[i] = tag;
                this.values[i] = fs;
                ++this.size;
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof SparseFieldArray)) {
            return false;
        } else {
            SparseFieldArray sfa = (SparseFieldArray) other;
            if (this.size != sfa.size) {
                return false;
            } else {
                int i;
                boolean result = false;

                label40:
                {
                    // Comparing keys position by position matches equal key sets only because both
                    // arrays are kept sorted.
                    for(i = 0; i < this.size; ++i) {
                        if (this.keys[i] != sfa.keys[i]) {
                            result = false;
                            break label40;
                        }
                    }

                    result = true;
                }

                if (result) {
                    boolean test = false;

                    label31:
                    {
                        for(i = 0; i < this.size; ++i) {
                            if (!this.values[i].equals(sfa.values[i])) {
                                test = false;
                                break label31;
                            }
                        }

                        test = true;
                    }

                    return test;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Returns null both for a missing number and for a number whose slot holds TOMBSTONE.
     */
    final FieldStorage get(int index) {
        int i = this.binarySearchKey(index);
        return i >= 0 && this.values[i] != TOMBSTONE ? this.values[i] : null;
    }

    /**
     * Reads by array position, not by key; index has to be below size for the result to be a live
     * entry, and callers loop from 0 to size - 1.
     */
    final FieldStorage valueAt(int index) {
        return this.values[index];
    }

    @Override
    public final int hashCode() {
        int result = 17;

        for(int i = 0; i < this.size; ++i) {
            // Folds in each key and its value's hash in ascending key order, so maps with the same
            // contents hash alike.
            result = (result * 31 + this.keys[i]) * 31 + this.values[i].hashCode();
        }

        return result;
    }
}
