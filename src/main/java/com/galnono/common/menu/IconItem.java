/*
 * Plain item with an icon resource; the adapter draws it only when positive.
 */
package com.galnono.common.menu;

public interface IconItem extends SimpleItem {
    int getIconResource();
}
