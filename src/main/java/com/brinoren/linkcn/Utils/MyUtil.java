/*
 * Static helpers for an Android app. They cover a bottom share sheet that posts a fixed web card
 * through the Umeng social library, and storage of the selected link, rules, notice id and
 * free-form settings in two private SharedPreferences files named "Link" and "Settings". They also
 * read app and device metadata and build SHA-256 based identifiers. Device identity flows from SN
 * and the Android ID into getUniqueCode, then into getDeviceInfo and genUid, and into the key
 * readTextServers uses to decode stored server data. For sharing, showSharePopUp asks for
 * permissions, then calls showShare, whose item clicks call share.
 */
package com.brinoren.linkcn.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.linkcn.Activity.WebViewActivity;
import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.R;
import com.brinoren.linkcn.Util;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyUtil {
    /**
     * Converts density-independent pixels to physical pixels and rounds to the nearest whole pixel
     * for positive inputs by adding 0.5 before truncating. For example, 3dp at density 2.75 gives
     * 8.25 + 0.5 = 8.75, which becomes 8; 10dp at density 1.5 gives 15.5, which becomes 15.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Entry point for sharing. On Android 6 (M) and later it first runs a runtime permission
     * request through AndPermission, and only then shows the sheet. Older versions show it at once
     * because permissions are granted at install time.
     */
    public static void showSharePopUp(final Activity context, final View group) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AndPermission.with(context).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS).callback(new PermissionListener() {

                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        // Granted and denied results both open the sheet, so refusing any
                        // permission does not block sharing.
                        showShare(context, group);
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        showShare(context, group);
                    }
                }).start();
            } else {
                showShare(context, group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the share layout into a full-width, wrap-height PopupWindow pinned to the bottom of
     * the anchor's window. It wires one click listener per platform item, and each listener
     * dismisses the popup before handing off to share.
     */
    private static void showShare(final Activity context, View anchor) {
        View view = LayoutInflater.from(context).inflate(R.layout.share_inflate, null);
        final PopupWindow popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 设置popWindow弹出窗体可点击
        popupWindow.setFocusable(true);
        // Focusable plus outside-touchable with a transparent background drawable lets a tap
        // outside the sheet or the back key dismiss it.
        popupWindow.setOutsideTouchable(true);
        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0);
        // 设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(dw);
        // 刷新状态
        popupWindow.update();
        // Gravity BOTTOM|LEFT with zero offsets places the sheet flush with the bottom edge of the
        // window that holds the anchor view.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        // weChat_Friends
        LinearLayout weChat_Friends = view.findViewById(R.id.share_weChat_friends);
        weChat_Friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                share(context, SHARE_MEDIA.WEIXIN);
            }
        });
        // weChat_Square
        LinearLayout weChat_Square = view.findViewById(R.id.share_weChat_square);
        weChat_Square.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                share(context, SHARE_MEDIA.WEIXIN_CIRCLE);
            }
        });
        // QQ_Friends
        LinearLayout QQ_Friends = view.findViewById(R.id.share_qq_friends);
        QQ_Friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                try {
                    // QQ is the only item checked first. If the SDK reports the platform
                    // unsupported on this device, a failure toast is shown instead of starting the
                    // share.
                    if (UMShareAPI.get(context).isSupport(context, SHARE_MEDIA.QQ)) {
                        share(context, SHARE_MEDIA.QQ);
                    } else {
                        Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // QQ_Square
        LinearLayout QQ_Square = view.findViewById(R.id.share_qq_square);
        QQ_Square.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                share(context, SHARE_MEDIA.QZONE);
            }
        });
        // Sina
        LinearLayout Sina = view.findViewById(R.id.share_sina);
        Sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                share(context, SHARE_MEDIA.SINA);
            }
        });
        // Facebook
        LinearLayout Facebook = view.findViewById(R.id.share_facebook);
        Facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                share(context, SHARE_MEDIA.FACEBOOK);
            }
        });
        // cancel
        TextView cancel = view.findViewById(R.id.share_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Builds one fixed web card (URL, title, app icon thumbnail and description) and sends it to
     * the chosen platform. Nothing here depends on the caller's content, so every platform
     * receives the same card. Success and start are ignored; errors and cancellation each show a
     * short toast.
     */
    private static void share(final Activity activity, SHARE_MEDIA media) {
        try {
            UMWeb web = new UMWeb("http://www.share-site.example/");
            web.setTitle("解锁通-解锁海外看国内视频,音乐,直播");
            web.setThumb(new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ty360)));
            web.setDescription("专门帮海外华人解决在国外怎么看国内视频，听音乐，看体育直播等问题");
            // QQ goes through UMShareAPI.doShare with a ShareContent that wraps the web card.
            // Every other platform uses the fluent ShareAction.withMedia(...).share() path.
            if (media == SHARE_MEDIA.QQ) {
                ShareContent shareContent = new ShareContent();
                shareContent.mMedia = web;
                UMShareAPI.get(activity).doShare(activity, new ShareAction(activity).setPlatform(media).setShareContent(shareContent), new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Toast.makeText(activity, "分享取消", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                new ShareAction(activity).setPlatform(media).withMedia(web).setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Toast.makeText(activity, "分享取消", Toast.LENGTH_SHORT).show();
                    }
                }).share();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the saved link from four keys in the "Link" preferences, with an empty string for
     * each missing key. Returns null when the stored server is empty, which is the case before
     * saveDefaultLink has ever run, so callers must null-check.
     */
    public static Link getSelectedLink(Context context) {
        Link ret = null;
        try {
            ret = new Link();
            SharedPreferences sharefile = context.getSharedPreferences("Link", Context.MODE_PRIVATE);
            ret.setServer(sharefile.getString("selectedServer", ""));
            ret.setPort(sharefile.getString("selectedPort", ""));
            ret.setTitle(sharefile.getString("selectedTitle", ""));
            ret.setPassword(sharefile.getString("selectedPsd", ""));
            if (TextUtils.isEmpty(ret.getServer())) {
                ret = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the four fields that getSelectedLink reads back, under the same keys. commit is
     * synchronous, so a following getSelectedLink sees the new values. A null link throws inside
     * the try, and nothing is written.
     */
    public static void saveDefaultLink(Context context, Link link) {
        try {
            SharedPreferences sharefile = context.getSharedPreferences("Link", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharefile.edit();
            editor.putString("selectedServer", link.getServer());
            editor.putString("selectedPort", link.getPort());
            editor.putString("selectedTitle", link.getTitle());
            editor.putString("selectedPsd", link.getPassword());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores rules text in the "Link" file. This is separate from the "rawrules" entry kept in
     * "Settings" by saveRawRules.
     */
    public static void saveRules(Context context, String data) {
        SharedPreferences sharefile = context.getSharedPreferences("Link", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharefile.edit();
        editor.putString("rules", data);
        editor.commit();
    }

    /**
     * Returns the text saved by saveRules, or an empty string when none was saved; it never
     * returns null.
     */
    public static String getRules(Context context) {
        String ret = "";
        SharedPreferences sharefile = context.getSharedPreferences("Link", Context.MODE_PRIVATE);
        ret = sharefile.getString("rules", "");
        return ret;
    }

    /**
     * Generic writer for the "Settings" file, used by the session id, young flag and raw
     * server/rule helpers. A null value is rejected without touching storage, and false is
     * returned; otherwise the value is committed and true is returned.
     */
    public static boolean setSetting(Context context, String key, String value) {
        boolean ret = false;
        if (value != null) {
            SharedPreferences sharefile = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharefile.edit();
            editor.putString(key, value);
            editor.commit();
            ret = true;
        }
        return ret;
    }

    /**
     * Returns an empty string rather than null for an unknown key, which is why callers compare
     * with "" instead of checking for null.
     */
    public static String getSetting(Context context, String key) {
        String ret = "";
        SharedPreferences sharefile = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        ret = sharefile.getString(key, "");
        return ret;
    }


    /**
     * Keeps the highest notice id seen. If nothing is stored yet, the incoming id is written as
     * is. Otherwise it replaces the stored one only when numerically larger: stored "5" with "7"
     * becomes "7", while "3" leaves "5". An empty incoming id is ignored, and a non-numeric id
     * throws NumberFormatException, which is caught, so nothing is written.
     */
    public static void saveNoticeId(Context context, String noticeId) {
        try {
            SharedPreferences sharefile = context.getSharedPreferences("Link", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharefile.edit();
            String ret = sharefile.getString("noticeId", "");
            if (TextUtils.isEmpty(ret)) {
                editor.putString("noticeId", noticeId);
                editor.commit();
            } else {
                if (!TextUtils.isEmpty(noticeId)) {
                    if (Integer.parseInt(ret) < Integer.parseInt(noticeId)) {
                        editor.putString("noticeId", noticeId);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launcher label from the app's own ApplicationInfo and returns the fallback literal
     * if the package lookup fails.
     */
    public static String getAppName(Context context) {
        String ret = "No Search";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            ret = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns 0 if the app's own package info cannot be found, so 0 means unknown.
     */
    public static int getVersionCode(Context context) {
        int ret = 0;
        try {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getVersionName(Context context) {
        String ret = "unknow";
        try {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getPackageName(Context context) {
        String ret = "unknow";
        try {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reports the total capacity of the data partition, not free space. The value is block count
     * times block size, formatted as a human-readable size string by Formatter. getDeviceInfo
     * sends it as the "storage" field.
     */
    public static String getInternalMemorySize(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSizeLong = stat.getBlockSizeLong();
        long blockCountLong = stat.getBlockCountLong();
        long size = blockCountLong * blockSizeLong;
        String android_size = Formatter.formatFileSize(context, size);
        return android_size;
    }

    /**
     * Builds a device identifier as sha256(SN() + Android ID). The identifier changes if either
     * the serial property or the Android ID changes.
     */
    public static String getUniqueCode(Context context) {
        String ret = SN();
        String aid1 = null;
        String aid2 = null;
        try {
            aid1 = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {

        }
        try {
            aid2 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {

        }
        // The branches below keep the Settings.Secure value whenever it is non-empty and fall back
        // to the Settings.System read otherwise. For example, aid1 "abc" with aid2 "" keeps "abc",
        // while aid1 "" with aid2 "xyz" takes "xyz".
        try {
            if (aid1 == null) {
                aid1 = "";
            }
            if (aid2 == null) {
                aid2 = "";
            }
            if (aid1.equals("")) {
                if (!aid1.equals(aid2)) {
                    aid1 = aid2;
                }
            } else {
                if (!aid2.equals("")) {
                    if (!aid1.equals(aid2)) {
                        aid1 = aid2;
                    }
                }
            }
            ret = ret + aid1;
            // If the serial and both ID reads all come back empty, the input is "" and sha256
            // returns "", so the code returned is empty.
            ret = sha256(ret);
        } catch (Exception ignored) {

        }
        return ret;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 64 lowercase hex
     * characters. Null or empty input returns "" without hashing.
     */
    public static String sha256(String str) {
        String ret = "";
        if (str != null && !str.equals("")) {
            byte[] bt = str.getBytes();
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(bt);
                ret = bytes2Hex(md.digest());
            } catch (NoSuchAlgorithmException e) {
            }
        }
        return ret;
    }

    /**
     * Turns each byte into two lowercase hex digits. Masking with 0xFF stops negative bytes from
     * sign-extending, so -1 becomes "ff" and not "ffffffff". A single digit such as "a" for 10
     * gets a leading zero, giving "0a".
     */
    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp;
        for (int i = 0; i < bts.length; i++) {
            tmp = (java.lang.Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * Reads the "ro.serialno" system property through reflection on the non-public
     * SystemProperties class. It returns the "NO Search" literal if the class or method cannot be
     * reached or the call throws.
     */
    public static String SN() {
        String serialNumber = "NO Search";
        String serial = Build.SERIAL;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialNumber;
    }

    /**
     * Session id used before the server assigns one: a fixed prefix, then the package name, "_",
     * and the version name.
     */
    public static String getInitSessionid(Context context) {
        String ret = "demostudiocn" + getPackageName(context) + "_" + getVersionName(context);
        return ret;
    }

    /**
     * Returns the stored session id, or falls back to the same value getInitSessionid builds when
     * none is stored.
     */
    public static String getSessionid(Context context) {
        String ret = getSetting(context, "sessionid");
        if (ret.equals("")) {
            ret = "demostudiocn" + getPackageName(context) + "_" + getVersionName(context);
        }
        return ret;
    }

    /**
     * Passing null stores nothing and returns false, so any earlier session id stays in effect.
     */
    public static boolean setSessionid(Context context, String value) {
        return setSetting(context, "sessionid", value);
    }

    public static boolean setYoung(Context context, String val) {
        return setSetting(context, "young", val);
    }

    public static String getYoung(Context context) {
        return getSetting(context, "young");
    }

    /**
     * True only when the stored "young" value equals this literal. An unset value reads as "" and
     * gives false.
     */
    public static boolean isYoung(Context context) {
        String t = getYoung(context);
        if (null == t) {
            return false;
        }
        return t.equals("51cnlink");
    }

    /**
     * Concatenates eight device fields in a fixed order and hashes the result. This is the same
     * order as the JSONObject overload, so both give the same uid for the same values. A missing
     * key adds the text "null" rather than failing, because Java string concatenation turns null
     * into "null".
     */
    public static String genUid(Map<String, String> info) {
        String ret = info.get("system_name");
        ret += info.get("device_model");
        ret += info.get("language");
        ret += info.get("cpu");
        ret += info.get("uuid");
        ret += info.get("country");
        ret += info.get("storage");
        ret += info.get("app_id");
        ret = sha256(ret);
        return ret;
    }

    /**
     * JSON version of genUid. getString throws on a missing key, and the catch then returns
     * whatever ret held at that point. If the first key is missing that is "", otherwise it is the
     * partial unhashed concatenation.
     */
    public static String genUid(JSONObject info) {
        String ret = "";
        try {
            ret = info.getString("system_name");
            ret += info.getString("device_model");
            ret += info.getString("language");
            ret += info.getString("cpu");
            ret += info.getString("uuid");
            ret += info.getString("country");
            ret += info.getString("storage");
            ret += info.getString("app_id");
            ret = sha256(ret);
        } catch (Exception ignored) {

        }
        return ret;
    }

    /**
     * Collects app and device fields into a JSON object whose keys include all eight that genUid
     * reads. Any exception stops filling, and the object is returned with only the keys added so
     * far.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("app_id", getPackageName(context));
            obj.put("app_version", "" + getVersionName(context));
            obj.put("app_name", getAppName(context));
            obj.put("device_name", Build.BRAND);
            obj.put("system_name", "Android");
            obj.put("system_version", String.valueOf(Build.VERSION.SDK_INT));
            obj.put("device_model", Build.DEVICE);
            obj.put("phone_model", Build.MODEL);
            obj.put("language", Locale.getDefault().getLanguage());
            obj.put("storage", getInternalMemorySize(context));
            // Build.SUPPORTED_ABIS exists only from API 21; the primary ABI is its first entry.
            // Older devices use the single Build.CPU_ABI value.
            if (Build.VERSION.SDK_INT >= 21) {
                obj.put("cpu", Build.SUPPORTED_ABIS[0]);
            } else {
                obj.put("cpu", Build.CPU_ABI);
            }
            obj.put("uuid", MyUtil.getUniqueCode(context));
            obj.put("country", Locale.getDefault().getCountry());
        } catch (Exception ignored) {

        }
        return obj;
    }

    /**
     * Opens the URL in an external browsable activity. An empty or null URL does nothing.
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
     */
    public static void openByExplorer(Context context, String url, String title) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final Uri uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // The title extra is used only by this in-app fallback path; the external browser
            // intent does not carry it.
            e.printStackTrace();
            // no browser available: fall back to the in-app web view
            try {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                context.startActivity(intent);
            } catch (Exception g) {
                g.printStackTrace();
            }
        }
    }

    /**
     * Runs the system ping binary with 2 packets and a 3-second reply wait, and blocks the calling
     * thread until the process exits. Exit status 0, meaning at least one reply arrived, returns
     * true; any other status or an exception returns false.
     */
    public static boolean pingData(String address) {
        boolean ret = false;
        Process p = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            String[] pingcmd = {"ping", "-c", "2", "-W", "3", address};
            p = runtime.exec(pingcmd);
            int status = p.waitFor();
            if (status == 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The process is destroyed in finally so an interrupted wait or failed exec does not
            // leave it running.
            if (p != null) {
                p.destroy();
            }
        }
        return ret;
    }

    /**
     * Returns null for null input, empty input or malformed JSON. The parse error is only logged,
     * so callers must null-check.
     */
    public static JSONArray parseJsonArray(String cont) {
        JSONArray ret = null;
        if (cont != null) {
            if (!cont.equals("")) {
                try {
                    ret = new JSONArray(cont);
                } catch (Exception e) {
                    Util.Log("json exception:", e.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Decodes the stored server blob through readTextServers and parses it as a JSON object. It
     * returns null when nothing is stored, the decoded text is empty, or parsing fails.
     */
    public static JSONObject readJsonServers(Context context) {
        JSONObject ret = null;
        String cont = readTextServers(context);
        if (cont != null) {
            if (!cont.equals("")) {
                try {
                    ret = new JSONObject(cont);
                } catch (Exception e) {
                    Util.Log("json exception:", e.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Stored server data is decoded with a key equal to sha256(getUniqueCode(context)), which ties
     * it to this device's serial and Android ID. Raw values shorter than 64 characters return ""
     * without decoding.
     */
    public static String readTextServers(Context context) {
        String ret = "";
        String raw = readRawServers(context);
        if (raw != null) {
            if (raw.length() >= 64) {
                String key = getUniqueCode(context);
                ret = Util.decode(MyUtil.sha256(key), raw);
            }
        }
        return ret;
    }

    public static String readRawServers(Context context) {
        String oriStr = MyUtil.getSetting(context, "rawservers");
        return oriStr;
    }

    /**
     * Writes only when the new raw value differs from the stored one, which avoids a redundant
     * commit. Null is ignored and leaves the stored value in place.
     */
    public static void saveRawServers(Context context, String raw) {
        String oriStr = MyUtil.getSetting(context, "rawservers");
        if (raw != null) {
            if (!oriStr.equals(raw)) {
                MyUtil.setSetting(context, "rawservers", raw);
            }
        }
    }

    /**
     * Splits the stored rules blob. For a 100-character value, characters 36 to 99 form the key,
     * which is hashed with sha256, and characters 0 to 35 are the payload passed to Util.decode. A
     * value of exactly 64 characters leaves an empty payload, and anything shorter returns "".
     */
    public static String readTextRules(Context context) {
        String ret = "";
        String raw = readRawRules(context);
        if (raw != null) {
            if (raw.length() >= 64) {
                // the last 64 characters carry the key material, the rest is the payload
                String key = raw.substring(raw.length() - 64);
                key = MyUtil.sha256(key);
                raw = raw.substring(0, raw.length() - 64);
                ret = Util.decode(key, raw);
            }
        }
        return ret;
    }

    public static String readRawRules(Context context) {
        String oriStr = MyUtil.getSetting(context, "rawrules");
        return oriStr;
    }

    /**
     * Same change-only write as saveRawServers, under the "rawrules" key.
     */
    public static void saveRawRules(Context context, String raw) {
        String oriStr = MyUtil.getSetting(context, "rawrules");
        if (raw != null) {
            if (!oriStr.equals(raw)) {
                MyUtil.setSetting(context, "rawrules", raw);
            }
        }
    }

    /**
     * Reads the same "young" setting as isYoung but compares it against a different literal, so
     * the two checks are true for different stored values.
     */
    public static boolean checkYound(Context context) {
        String young = getYoung(context);
        return young != null && young.equals("foreveryoung");
    }

}
