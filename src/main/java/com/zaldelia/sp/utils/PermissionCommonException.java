/*
 * Checked exception whose message names a missing declared permission.
 */
package com.zaldelia.sp.utils;

public class PermissionCommonException extends Exception {
    public PermissionCommonException(String text) {
        super(text);
    }
}
