/*
 * Receives a success flag and a feedback string when an operation finishes.
 */
package com.galnono.common.common;

public interface ResultCallback {
    void onResult(boolean result, String feedback);
}
