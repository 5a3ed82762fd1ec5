// Stand-in for the AndPermission library: start() only checks each permission with the context and answers
// onSucceed when all are granted, else onFailed with the denied ones; it never prompts.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AndPermission {
    private final Context context;
    private String[] permissions = new String[0];
    private PermissionListener listener;

    private AndPermission(Context context) {
        this.context = context;
    }

    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    public AndPermission permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public AndPermission callback(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            } else {
                denied.add(p);
            }
        }
        if (denied.isEmpty()) {
            listener.onSucceed(0, granted);
        } else {
            listener.onFailed(0, denied);
        }
    }
}
