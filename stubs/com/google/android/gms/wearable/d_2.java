// Stand-in for the obfuscated Play services wearable DataApi; only its result type is used.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class d_2 {
    private d_2() {
    }

    /** Result of putting a data item: its status and the item. */
    public static final class a_2 implements Result {
        private final Status status;
        private final DataItem dataItem;

        a_2(Status status, DataItem dataItem) {
            this.status = status;
            this.dataItem = dataItem;
        }

        /** The status. */
        public Status a() {
            return status;
        }

        /** The data item. */
        public DataItem b() {
            return dataItem;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
