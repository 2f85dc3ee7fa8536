/*
 * Abstracts checking and requesting one named Android permission at a time.
 */
package com.soltefen.mobile.screen;

public interface PermissionChecker {

    boolean requestPermission(String permission);

    boolean hasPermission(String permission);
}
