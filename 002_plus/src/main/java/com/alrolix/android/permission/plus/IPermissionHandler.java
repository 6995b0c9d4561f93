/*
 * Receives permission request results, where each grantResults entry lines up with permissions by
 * index.
 */
package com.alrolix.android.permission.plus;

public interface IPermissionHandler {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
