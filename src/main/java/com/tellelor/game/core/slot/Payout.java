package com.tellelor.game.core.slot;

import java.util.Map;

/**
 * Pairs per-symbol counts with a rate. The map is stored as passed, not copied.
 */
public class Payout {
    /** Key is the symbol, value is the number of symbols of that key */
    public Map<Byte, Byte> countByType;
    public float rate;
    
    public Payout(Map<Byte, Byte> countByType, float rate) {
        this.countByType = countByType;
        this.rate = rate;
    }
}
