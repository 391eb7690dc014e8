// Stand-in for an obfuscated WebSocket client library's frame type (com.e.a.a.ar), used for the
// close frames passed to the disconnect callback: a close code (-1 when none) and reason.
package com.e.a.a;

public class ar {

    private final int mCloseCode;
    private final String mReason;

    public ar(int closeCode, String reason) {
        mCloseCode = closeCode;
        mReason = reason;
    }

    @Override
    public String toString() {
        return "close " + mCloseCode + (mReason.length() > 0 ? " " + mReason : "");
    }
}
