package com.galnono.common.conf;

import com.galnono.common.R;

import java.util.Locale;

/**
 * Drawables of the list icons, by icon index and state: iconResources[index][state] is
 * icon_&lt;index in hex&gt;_&lt;state&gt;. A state without its own drawable shows the previous state's, an
 * index without any shows icon_default.
 */
public final class IconTable {

    private static final int ICON_COUNT = 256;
    private static final int ICON_STATES = 3;

    public static final int[][] iconResources = new int[ICON_COUNT][ICON_STATES];

    static {
        for (int index = 0; index < ICON_COUNT; index++) {
            for (int state = 0; state < ICON_STATES; state++) {
                int res = drawable(String.format(Locale.ROOT, "icon_%02x_%d", index, state));
                if (res == 0) {
                    res = state > 0 ? iconResources[index][state - 1] : R.drawable.icon_default;
                }
                iconResources[index][state] = res;
            }
        }
    }

    private IconTable() {
    }

    private static int drawable(String name) {
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            return 0;
        } catch (IllegalAccessException e) {
            return 0;
        }
    }
}
