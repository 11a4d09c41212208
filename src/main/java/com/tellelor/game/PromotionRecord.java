/*
 * Holds one promotion's time window, payment method, rate and amount limits, with checks that
 * decide whether it applies.
 */
package com.tellelor.game;

public class PromotionRecord {
    public long startDate;
    public long endDate;
    public String method;
    public short rate;
    public long minAmt;
    public long maxAmt;

    /**
     * Both ends are inclusive, and times are compared as given.
     */
    public boolean timeInRange(long time) {
        return time >= startDate && time <= endDate;
    }

    public boolean amountInRange(long amount) {
        return amount >= minAmt && amount <= maxAmt;
    }

    /**
     * A null, empty or ALL (any case) method matches every payment method; any other must equal it
     * exactly, case included.
     */
    public boolean methodAcceptable(String method) {
        return this.method == null || this.method.isEmpty() || this.method.equalsIgnoreCase("ALL") || this.method.equals(method);
    }

    @Override
    public String toString() {
        return startDate + "," + endDate + "," + method + "," + rate;
    }
}
