/*
 * Dialog item whose row shows a check mark set by isChecked.
 */
package com.galnono.common.menu;

import android.content.Context;
import android.view.View;

public interface CheckableItem extends DialogItem {
    boolean isChecked(Context context, View view);
}
