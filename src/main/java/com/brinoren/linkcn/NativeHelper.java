/*
 * Prepares files that native proxy processes need. It copies the ss-local and tun2socks
 * executables from ABI-specific asset folders into the app data directory, builds a command line
 * that points ss-local at a config file in the cache directory, and writes rule files. The binary
 * writers copy once if the file is absent, copy again if it is still missing or not executable,
 * and return the path or null. The rule writers turn each rule line into an address/32 entry, a
 * range, or an anchored regex.
 */
package com.brinoren.linkcn;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.brinoren.linkcn.Utils.MyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeHelper {
    public static final String SS_LOCAL_EXECUTE = "libss-local.so";
    public static final String SS_TUN2SOCKS_EXECUTE = "libtun2socks.so";
    public static final String SS_RULES_FILE = "rules";
    public static final String OVPNCONFIGFILE = "android.conf2";

    private static final String MINIPIEVPN = "pie_openvpn";
    private static final String MININONPIEVPN = "nopie_openvpn";

    /**
     * Returns the executable's path, or null when the retry copy fails.
     */
    public static String writeSsLocal(Context context) {
        File vpnExecutable = new File(context.getApplicationInfo().dataDir, SS_LOCAL_EXECUTE);
        // 仅在文件不存在时复制
        if (!vpnExecutable.exists()) {
            writeSsLocalBinary(context, vpnExecutable);
        }

        // A first copy that failed, or an old file without execute permission, gets one more copy.
        // An existing executable file is reused without checking its contents.
        if (!vpnExecutable.exists() || !vpnExecutable.canExecute()) {
            if (!writeSsLocalBinary(context, vpnExecutable))
                return null;
        }
        return vpnExecutable.getPath();
    }

    /**
     * Same two-step copy as writeSsLocal, applied to the tun2socks binary.
     */
    public static String writeTun2Socks(Context context) {
        File vpnExecutable = new File(context.getApplicationInfo().dataDir, SS_TUN2SOCKS_EXECUTE);
        // 仅在文件不存在时复制
        if (!vpnExecutable.exists()) {
            writeTun2socksBinary(context, vpnExecutable);
        }

        if (!vpnExecutable.exists() || !vpnExecutable.canExecute()) {
            if (!writeTun2socksBinary(context, vpnExecutable))
                return null;
        }
        return vpnExecutable.getPath();
    }

    @TargetApi(21)
    private static String[] getSupportedABIsLollipop() {
        return Build.SUPPORTED_ABIS;
    }

    private static String getMiniVPNExecutableName() {
        // API 16 and later get the PIE name; earlier versions get the non-PIE name.
        if (Build.VERSION.SDK_INT >= 16)
            return MINIPIEVPN;
        else
            return MININONPIEVPN;

    }

    /**
     * Changes argv[0] in place and returns the same array; for example "/x/pie_openvpn" becomes
     * "/x/nopie_openvpn".
     */
    public static String[] replacePieWithNoPie(String[] mArgv) {
        mArgv[0] = mArgv[0].replace(MINIPIEVPN, MININONPIEVPN);
        return mArgv;
    }

    /**
     * Gives {ssLocalPath, "--config", configPath}, or null if the binary could not be prepared.
     */
    static String[] buildOpenvpnArgv(Context c) {
        Vector<String> args = new Vector<String>();
        String binaryName = writeSsLocal(c);
        if (binaryName == null) {
            return null;
        }
        args.add(binaryName);
        args.add("--config");
        args.add(getConfigFilePath(c));

        return args.toArray(new String[args.size()]);
    }
    private static boolean writeSsLocalBinary(Context context, File output) {
        String[] abis;
        InputStream input;

        // Before API 21 only the primary and secondary ABI are known.
        if (Build.VERSION.SDK_INT >= 21) {
            abis = getSupportedABIsLollipop();
        } else {
            abis = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
        if (abis == null || abis.length < 1)
            return true;

        // Only the first, preferred ABI is tried, so a device whose first ABI has no asset folder
        // gets false.
        String abi = abis[0];

        try {
            // The asset path has the form jni/<abi>/libss-local.so, for example
            // jni/arm64-v8a/libss-local.so.
            input = context.getAssets().open("jni/" + abi + "/" + SS_LOCAL_EXECUTE);
        } catch (IOException errabi) {
            return false;
        }

        // Try-with-resources closes both the already opened input and the output on any exit. The
        // loop copies 4096-byte chunks until read returns -1.
        try (input; FileOutputStream fout = new FileOutputStream(output)) {
            byte buf[] =new byte[4096];
            int lenread = input.read(buf);
            while(lenread > 0) {
                fout.write(buf, 0, lenread);
                lenread = input.read(buf);
            }
            // Success also needs the execute bit. If setExecutable fails, the written file remains
            // but false is returned.
            if (output.setExecutable(true))
                return true;

        } catch (IOException e) {
            Util.Log("ee", e.toString());
        }
        return false;
    }
    /**
     * Same copy as writeSsLocalBinary, for the tun2socks asset.
     */
    private static boolean writeTun2socksBinary(Context context, File output) {
        String[] abis;
        InputStream input;

        if (Build.VERSION.SDK_INT >= 21) {
            abis = getSupportedABIsLollipop();
        } else {
            abis = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
        if (abis == null || abis.length < 1)
            return true;

        String abi = abis[0];

        try {
            input = context.getAssets().open("jni/" + abi + "/" + SS_TUN2SOCKS_EXECUTE);
        } catch (IOException errabi) {
            return false;
        }

        try (input; FileOutputStream fout = new FileOutputStream(output)) {
            byte buf[] =new byte[4096];
            int lenread = input.read(buf);
            while(lenread > 0) {
                fout.write(buf, 0, lenread);
                lenread = input.read(buf);
            }
            if (output.setExecutable(true))
                return true;

        } catch (IOException e) {
            Util.Log("ee", e.toString());
        }
        return false;
    }

    public static String getConfigFilePath(Context context) {
        // Built by plain concatenation, for example <cacheDir>/android.conf2; the file is not
        // created here.
        return context.getCacheDir().getAbsolutePath() + "/" + OVPNCONFIGFILE;
    }

    /**
     * Copies the bundled rules asset verbatim, then appends a [proxy_list] section and a
     * [bypass_list] section built from the text MyUtil.readTextRules returns.
     */
    public static boolean writeAssRulesFile(Context context, File output){
        String rules = MyUtil.readTextRules(context);
        // Opening the output truncates it first, so a missing asset returns false and leaves an
        // empty file.
        try (FileOutputStream fout = new FileOutputStream(output)) {
            InputStream input;
            try {
                input = context.getAssets().open(SS_RULES_FILE);
            } catch (IOException errabi) {
                return false;
            }
            byte buf[] =new byte[4096];
            int lenread = input.read(buf);
            while(lenread > 0) {
                fout.write(buf, 0, lenread);
                lenread = input.read(buf);
            }
            input.close();
            String proxyString = "\n\n[proxy_list]\n";
            String bypassString = "\n\n[bypass_list]\n";

            String[] lines = rules.split("\n");
            String t ;
            for (String line : lines) {
                // Lines of five characters or fewer, and lines starting with '#', are skipped.
                if (line.length()>5 && !line.startsWith("#")) {
                    //多项，取第一项
                    String[] arry = line.split(",");
                    String mainips = arry[0];
                    if (Util.isIp(mainips))
                        t = mainips + "/32";
                    else if (Util.isIpRange(mainips))
                        t = mainips;
                    else {
                        mainips = mainips.replaceAll("\\.", "\\\\.");
                        t = "(^|\\.)" + mainips + "$";
                    }
                    t = t + "\n";
                    // A single field goes to bypass. With exactly two fields the entry goes to
                    // proxy only when the action is PROXY. Lines with three or more fields are
                    // dropped.
                    if (arry.length == 1)
                        bypassString = bypassString + t;
                    else {
                        //只处理两项的情况
                        if (arry.length == 2) {
                            // For example, " PROXY #" trims to "PROXY #", loses the '#' and then
                            // the space, and becomes PROXY.
                            String act = arry[1].trim();
                            act = act.replaceAll("#", "");
                            act = act.replaceAll(" ", "");
                            if (act.equals("PROXY"))
                                proxyString = proxyString + t;
                        }
                    }
                }
            }
            // Sections are written only after every line is parsed, so all proxy entries come
            // before all bypass entries. getBytes uses the platform default charset.
            fout.write(proxyString.getBytes());
            fout.write(bypassString.getBytes());
            return true;
        } catch (IOException e) {
            Util.Log("ee", e.toString());
        }
        return false;
    }
    public static boolean writeRulesFile(Context context, File output){
        // Rules come from the "Link" preferences and default to empty, which yields only the two
        // headers.
        String rules = context.getSharedPreferences("Link", Context.MODE_PRIVATE).getString("rules", "");
        try {
            FileOutputStream fout = new FileOutputStream(output);
            byte buf[] =("[bypass_all]\n\n[proxy_list]\n").getBytes();
            fout.write(buf);
            String t ;
            String[] lines = rules.split("\n");
            for (String line : lines) {
                if (line.length()>5 && !line.startsWith("#")) {
                    if (Util.isIp(line))
                        t = line + "/32";
                    else if (Util.isIpRange(line))
                        t = line;
                    else {
                        line = line.replaceAll("\\.", "\\\\.");
                        // For example, example.com becomes ^(.*\.)?example\.com$.
                        t = "^(.*\\.)?" + line + "$";
                    }
                    t = t + "\n";
                    fout.write(t.getBytes());
                }
            }
            fout.close();
            return true;
        } catch (IOException e) {
            Util.Log("ee", e.toString());
        }
        return false;

    }

    /**
     * Writes supplied text rather than preferences, with every accepted line placed under
     * [proxy_list]. The length threshold here is five or more characters, against more than five
     * in the other writers.
     */
    public static boolean writeRulesFile(Context context, File output, String content){
        try {
            FileOutputStream fout = new FileOutputStream(output);
            String cont = "[bypass_all]\n\n";
            cont += ("[proxy_list]\n");
            String[] arry = content.split("\n");


            // The first octet is 1-255 and the other three octets are 0-255.
            String  rexp="([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
            Pattern pat=Pattern.compile(rexp);
            Matcher mat;
            for (String line : arry) {
                if (line.length()>=5 && !line.startsWith("#")) {
                    mat=pat.matcher(line);
                    boolean ipAddress = mat.find();
                    if (ipAddress)
                        cont += (line + "\n");
                    else
                        cont += ("^"+line+"$\n");

                }
            }
            fout.write(cont.getBytes());
            fout.close();
            return true;
        } catch (IOException e) {
            Util.Log("ee", e.toString());
        }
        return false;

    }


}
