/*
 * Maps int keys to objects using two parallel arrays kept in ascending key order. search
 * binary-searches for a key's slot, put either overwrites that slot or shifts later entries up,
 * and remove shifts them down. Callers may read values directly for indices 0 to size-1, which
 * visits entries in key order.
 */
package unnamed;

public final class IntMap {

    public int size;
    public Object[] values;
    private int[] keys;

    public IntMap() {
        init();
    }

    /**
     * Starts with room for five entries before the first grow.
     */
    private void init() {
        size = 0;
        keys = new int[5];
        values = new Object[5];
    }

    /**
     * Returns the key's index when present, otherwise the slot that keeps keys sorted. With keys
     * 10, 20, 30, key 25 moves low to 1 and then to 2 and returns 2, while key 5 moves high to 1
     * and then to 0 and returns 0.
     */
    private int search(int key) {
        if (size == 0) {
            return 0;
        }
        int high = size - 1;

        /* key beyond the last one */
        if (keys[high] < key) {
            return size;
        }

        int low = 0;
        int mid = high / 2;
        int midKey = keys[mid];

        while (midKey != key) {
            if (midKey < key) {
                if (low != mid) {
                    low = mid;
                } else {
                    low = mid + 1;
                }
            } else {
                if (midKey <= key) {
                    return mid;
                }

                if (high != mid) {
                    high = mid;
                } else {
                    high = mid - 1;
                }
            }

            mid = (low + high) / 2;
            midKey = keys[mid];
            if (low >= high) {
                break;
            }
        }

        return mid;
    }

    private int indexOfKey(int key) {
        int index;
        if ((index = search(key)) < size && keys[index] == key) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Reallocates both arrays at size+3 and copies the live entries, so a full map gains three
     * slots and a sparse one shrinks when remove calls this; because values is replaced, a
     * reference to the old array stops seeing later changes.
     */
    private void grow() {
        int[] keys = new int[this.size + 3];
        Object[] values = new Object[this.size + 3];

        for (int i = 0; i < this.size; i++) {
            keys[i] = this.keys[i];
            values[i] = this.values[i];
        }

        this.keys = keys;
        this.values = values;
    }

    private void insertAt(int key, Object value, int index) {
        /* grow */
        if (size == keys.length) {
            grow();
        }

        /* insert */
        for (int i = size; i > index; i--) {
            keys[i] = keys[i - 1];
            values[i] = values[i - 1];
        }
        keys[index] = key;
        values[index] = value;
        size++;
    }

    public final void put(int key, Object value) {
        int index;
        if ((index = search(key)) < size && keys[index] == key) {
            values[index] = value;
        } else {
            insertAt(key, value, index);
        }
    }

    public final void remove(int key) {
        int found;
        if ((found = indexOfKey(key)) == -1) {
            return;
        }
        for (int index = found; index < size - 1; index++) {
            keys[index] = keys[index + 1];
            values[index] = values[index + 1];
        }
        size--;
        values[size] = null; // gc
        // Shrinks once more than ten slots are unused: capacity 20 with size 9 becomes capacity
        // 12.
        if (size < keys.length - 10) {
            grow();
        }
    }

    public final Object get(int key) {
        int index;
        if ((index = indexOfKey(key)) == -1) {
            return null;
        } else {
            return values[index];
        }
    }

    public final boolean containsKey(int key) {
        int index;
        if ((index = indexOfKey(key)) != -1) {
            return true;
        } else {
            return false;
        }
    }
}
