/*
 * Base contract for dialog entries: a label from getName and a click handler.
 */
package com.galnono.common.menu;

import android.content.Context;
import android.view.View;

import com.galnono.common.activities.IHDevActivity;

public interface DialogItem {
    boolean onClick(IHDevActivity activity, View view);
    String getName(Context ctx);
}
