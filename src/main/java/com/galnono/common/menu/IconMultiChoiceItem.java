/*
 * Checkable item with an icon drawn left of its check-box row text.
 */
package com.galnono.common.menu;

public interface IconMultiChoiceItem extends CheckableItem {
    int getIconResource();
}
