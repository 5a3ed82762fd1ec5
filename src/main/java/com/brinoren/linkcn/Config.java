/*
 * Holds app-wide settings: fixed endpoint URLs built by joining scheme, host and path strings, a
 * lazily created shared instance, and per-device display values. Binding an activity through
 * getInstance(activity) or setActivity reads the screen size, then setContext derives the density
 * scale, cache path and scaled nav button width, and loads the topmenu asset as a JSON array. The
 * save and get helpers all use one private preferences file named Settings and store JSON as its
 * string form. The preference helpers call the context directly, so one must be set first; the
 * menu lookups return null while topmenus is unset.
 */
package com.brinoren.linkcn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Config {
    public static final String APP_NAME = "ty";
    public static final String RND_STRING = "YOUR_RND_STRING";
    public static final String HTTP_PRO = "https://";
    public static final String INIT_KEY = "YOUR_INIT_KEY";
    public static final String APP_TEMP_PATH = "/sdcard/";
    public static final String SERVER_HOST = "app.proxyhost.example";
    public static final String URL_HOMEPAGE = HTTP_PRO+"www.proxyhost.example";

    /**
     * Most endpoints end in '&', leaving the query open for more parameters to be appended;
     * URL_ACTION, URL_PWD_FORGOT, URL_APK and URL_HELP do not.
     */
    public static final String URL_VERSION = HTTP_PRO+SERVER_HOST+"/ty/api/version?from=web&os=android&";
    public static final String URL_INIT = HTTP_PRO+SERVER_HOST+"/ty/api/init_android?from=web&os=android&";
    public static final String URL_NOTICE = HTTP_PRO+SERVER_HOST+"/ty/api/notice?from=web&os=android&";
    public static final String URL_RULES = HTTP_PRO+SERVER_HOST+"/ty/api/rules_android?from=web&os=android&";
    public static final String URL_STATUS = HTTP_PRO+SERVER_HOST+"/ty/api/validate_android?from=web&os=android&";
    public static final String URL_REG = HTTP_PRO+SERVER_HOST+"/ty/api/register_android?from=web&os=android&";
    public static final String URL_REG_QQ = HTTP_PRO+SERVER_HOST+"/ty/api/register_third?from=web&os=android&";
    public static final String URL_LOGIN = HTTP_PRO+SERVER_HOST+"/ty/api/login_android?from=web&os=android&";
    public static final String URL_UPGRADE = HTTP_PRO+SERVER_HOST+"/ty/api/android_upgrade?from=web&os=android&";
    public static final String URL_APK = HTTP_PRO+SERVER_HOST+"/ty/"+APP_NAME+"_android.apk";
    public static final String URL_PAYMENTS = HTTP_PRO+SERVER_HOST+"/ty/api/mypayments_pc3?from=web&os=android&";
    public static final String URL_SERVERS = HTTP_PRO+SERVER_HOST+"/ty/api/server?from=web&os=android&";
    public static final String URL_PROFILE = HTTP_PRO+SERVER_HOST+"/ty/api/profile?from=web&os=android&";
    public static final String URL_PWD_MODIFY = HTTP_PRO+SERVER_HOST+"/ty/api/passwdmod?from=web&os=android&";
    public static final String URL_PWD_FORGOT = HTTP_PRO+SERVER_HOST+"/ty/api/passwdfind";
    public static final String URL_PAY_ORDER = HTTP_PRO+SERVER_HOST+"/ty/api/payment_order_android?from=web&os=android&";
    public static final String URL_PAY_ORDER_STATUS = HTTP_PRO+SERVER_HOST+"/ty/api/mypayment_status_android?from=web&os=android&";
    public static final String URL_RECHARGE_PAGE = HTTP_PRO+SERVER_HOST+"/ty/pay_android/pay_play.php?from=web&os=android&";
    public static final String URL_ACTION = HTTP_PRO+SERVER_HOST+"/ty/api/action_pct?from=web&os=android";
    public static final String URL_POSTRULES = HTTP_PRO+SERVER_HOST+"/ty/api/postrules?from=web&os=android&";
    public static final String URL_HELP = HTTP_PRO+"www.proxyhost.example/help.html";
    public static final String URL_FEEDBACK = HTTP_PRO+SERVER_HOST+"/ty/feedback.php?from=web&os=android&";
    public static final String KEY_SERVERS = "TI_SERVERS";
    public static final String KEY_DEFAULT_SERVER = "TI_DEFAULT_SERVER";
    /**
     * Local asset page URL; unlike the constants around it, it is not final.
     */
    public static String ERROR = "file:///android_asset/404.html";
    /**
     * Two minutes in milliseconds: 1000*60*2 = 120000.
     */
    public static final int SLEEP_TIME = 1000*60*2;
    public static final int SERVER_PORT = 80;

    /**
     * Created on the first getInstance call and then returned by every later call.
     */
    static Config instance = null;
    public Context context = null;
    public Activity mainActivity = null;
    public Activity parent;

    /**
     * Display density used by dip2px and px2dip; stays 1.0 until a context is set.
     */
    public float scale = 1.0f;
    public String privateSavePath = "";
    /**
     * Starts as the raw 45 and becomes a pixel count once setContext scales it.
     */
    public int navButtonWidth = NAV_BTN_WIDTH;
    public static final int NAV_BTN_WIDTH = 45; //menu button width
    public int navButtonSpace = 5;
    public int screenW;
    public int screenH;
    /**
     * Parsed from the data/topmenu asset in setContext and searched by each entry's name and
     * pagename fields; null if the asset never loaded as an array.
     */
    public JSONArray topmenus;

    public Config()
    {
    }

    public Config(Activity activity)
    {
        setActivity(activity);
    }

    public static Config getInstance() {
        if (instance == null)
            instance = new Config();
        return instance;
    }

    /**
     * Rebinds the existing instance to the given activity, so screen size and context follow the
     * latest caller; the no-argument overload leaves them untouched.
     */
    public static Config getInstance(Activity activity) {
        if (instance == null)
            instance = new Config(activity);
        else
            instance.setActivity(activity);
        return instance;
    }

    /**
     * A null context is stored as null but leaves scale, cache path, button width and topmenus at
     * their previous values.
     */
    public void setContext(Context context) {
        this.context = context;

        if (this.context != null) {
            scale = this.context.getResources().getDisplayMetrics().density;
            privateSavePath = this.context.getCacheDir().getAbsolutePath();
            // Example: with density 2.0, 45 dip becomes (int)(2.0*45+0.5) = 90 px.
            navButtonWidth = dip2px(NAV_BTN_WIDTH);
            // A read failure, or JSON whose top value is not an array (failed cast), is swallowed
            // and leaves topmenus as it was.
            try{
                String path = "data/topmenu";
                String json = Util.readAssetFile(this.context, path);
                JSONTokener jsonParser = new JSONTokener(json);
                topmenus = (JSONArray) jsonParser.nextValue();
            } catch(Exception e){
            }

        }
    }

    public void setActivity(Activity activity) {
        this.mainActivity = activity;

        if (mainActivity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = mainActivity.getWindowManager().getDefaultDisplay();
            //Obtain screen resolution
            display.getMetrics(dm);
            screenH = dm.heightPixels;
            screenW = dm.widthPixels;
        }

        // The activity doubles as the context, so passing null also sets context to null.
        setContext(mainActivity);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest whole number: 91 px at scale 2.0 gives
     * (int)(45.5+0.5) = 46.
     */
    public int px2dip(float pxValue) {
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Multiplies by density and rounds half up, which holds for non-negative inputs since the cast
     * truncates toward zero.
     */
    public int dip2px(float pxValue) {
        return (int) (scale * pxValue + 0.5f);
    }

    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    void saveSetting(String key, String val)
    {
        SharedPreferences sp = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, val);
        ed.commit();
    }

    String getSetting(String key)
    {
        SharedPreferences sp = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        // A missing key reads as an empty string.
        return sp.getString(key, "");
    }

    /**
     * Proxy mode string kept under the 'proxy' key; empty when never set.
     */
    public String getProxyStatus()
    {
        String status = getSetting("proxy");
        if (status == null){   status = "";  }
        return  status;
    }

    public void setProxyStatus(String status)
    {
        saveSetting("proxy", status);
    }

    void saveJsonArray(String key, JSONArray val)
    {
        SharedPreferences sp = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // A null array is stored as an empty string, which getJsonArray reads back as null.
        String va = "";
        if (val!= null)
            va = val.toString();
        ed.putString(key, va);
        ed.commit();
    }

    JSONArray getJsonArray(String key)
    {
        SharedPreferences sp = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        String ret = sp.getString(key, "");
        JSONArray arry = null;
        // Empty or absent entries return null without parsing; text that fails to parse also
        // yields null.
        if (ret.equals(""))
            return arry;

        try {
            arry = new JSONArray(ret);
        }catch (Exception e){
        }
        return arry;
    }


    void saveJsonObject(String key, JSONObject val)
    {
        SharedPreferences sp = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Null is stored as an empty string, so getJsonObject returns null for it.
        String va = "";
        if (val!= null)
            va = val.toString();
        ed.putString(key, va);
        ed.commit();
    }

    JSONObject getJsonObject(String key)
    {
        SharedPreferences sp = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        String ret = sp.getString(key, "");
        JSONObject val = null;
        if (ret.equals(""))
            return val;

        try {
            val = new JSONObject(ret);
        }catch (Exception e){
        }
        return val;
    }

    /**
     * Linear scan for the first entry whose name matches case-insensitively; returns null if none
     * matches, if topmenus is null, or if the scan hits an entry without a string name first,
     * since any exception ends the loop.
     */
    public JSONObject findJSONValueByName(String name) {
        JSONObject m = null;
        JSONObject ret = null;
        String tmpName = "";
        try{
        for (int i=0; i <topmenus.length(); i++) {
            m = (JSONObject)topmenus.get(i);
            tmpName = m.getString("name");
            if (tmpName.equalsIgnoreCase(name)) {
                ret = m;
                break;
            }
        }
        }catch (Exception e){
        }
        return ret;
    }

    /**
     * pagename holds a comma-wrapped list, so 'home' matches ',home,about,' but not ',homepage,';
     * the surrounding commas rule out partial matches. Matching is case-sensitive, with the same
     * null and first-match rules as findJSONValueByName.
     */
    public JSONObject findJSONValueByPageName(String name) {
        JSONObject m = null;
        JSONObject ret = null;
        String pagename = "";
        try{
            for (int i=0; i <topmenus.length(); i++) {
                m = (JSONObject)topmenus.get(i);
                pagename = m.getString("pagename");
                if (pagename.indexOf(","+name+",") >=0) {
                    ret = m;
                    break;
                }
            }
        }catch (Exception e){
        }
        return ret;
    }
}
