/*
 * Adds nothing to the support library FileProvider and behaves exactly like its parent.
 */
package com.galnono.common.common;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
