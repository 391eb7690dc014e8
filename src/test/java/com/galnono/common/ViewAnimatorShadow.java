package com.galnono.common;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric host: ViewAnimator (ViewSwitcher, TextSwitcher) runs its own code. Robolectric's
 * ShadowViewAnimator keeps the shown child in a field of its own, which ViewSwitcher.getNextView
 * (and so TextSwitcher.setText) never reads: the list rows' new values landed in the hidden child.
 */
@Implements(ViewAnimator.class)
public class ViewAnimatorShadow extends ShadowViewGroup {
}
