package com.galnono.common.config;

/**
 * Listener of activation code checks.
 */
public interface CouponCheckListener {

    /**
     * Called with the result of the check.
     * @param result True if the code was accepted.
     * @param done True if the check could be completed.
     * @param errorCode Error code, 0 if none.
     */
    void onCouponChecked(boolean result, boolean done, Integer errorCode);
}
