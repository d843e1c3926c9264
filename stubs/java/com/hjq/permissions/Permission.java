// Stand-in for XXPermissions (not served here): the permission names the app asks for.
package com.hjq.permissions;

public final class Permission {
    public static final String CAMERA = android.Manifest.permission.CAMERA;
}
