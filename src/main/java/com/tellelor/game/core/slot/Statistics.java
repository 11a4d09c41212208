/*
 * A type and count pair usable as a hash key, since equals and hashCode both use the two fields.
 */
package com.tellelor.game.core.slot;

public class Statistics {
    public byte type, count;

    public Statistics(int type, int count) {
        this.type = (byte) type;
        this.count = (byte) count;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Statistics) {
            Statistics other = (Statistics) obj;
            return other.count == count && other.type == type;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For type 2 and count 3: (301 + 2) * 43 + 3 = 13032.
        return ((43 * 7) + type) * 43 + count;
    }


}
