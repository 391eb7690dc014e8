/*
 * Marker type: its items render as a plain, uncheckable dialog row.
 */
package com.galnono.common.menu;

public interface SimpleItem extends DialogItem {
}
