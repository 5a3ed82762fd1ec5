// Stand-in for the Umeng share and sign-in SDK's UMShareAPI. Sign-in answers with a profile made from the
// device; a share answers onError when the platform's app is not installed, else onResult.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls back at once without opening any platform app, unlike the SDK: sign-in returns a
 * device-made profile, and a share succeeds whenever the platform's app is installed.
 */
public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", (id == null ? "" : id) + platform);
        map.put("name", Build.MODEL);
        listener.onComplete(platform, 0, map);
    }

    public boolean isSupport(Activity activity, SHARE_MEDIA platform) {
        String pkg;
        switch (platform) {
            case QQ:
            case QZONE:
                pkg = "com.tencent.mobileqq";
                break;
            case WEIXIN:
            case WEIXIN_CIRCLE:
                pkg = "com.tencent.mm";
                break;
            case SINA:
                pkg = "com.sina.weibo";
                break;
            default:
                pkg = "com.facebook.katana";
        }
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void doShare(Activity activity, ShareAction action, UMShareListener listener) {
        SHARE_MEDIA platform = action.platform;
        listener.onStart(platform);
        if (isSupport(activity, platform)) {
            listener.onResult(platform);
        } else {
            listener.onError(platform, new Throwable(platform + " app is not installed"));
        }
    }

    /**
     * Empty, unlike the SDK, which passes results to pending callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
