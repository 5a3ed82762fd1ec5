/*
 * Stateless static helpers. encode and decode share xor, which undoes itself, so the same key both
 * hides and restores the text, and Base64 lets the bytes travel as text. The file and network
 * readers go through readAll, which closes the stream it is given.
 */
package com.brinoren.linkcn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Helpers shared by the screens and services: logging, the symmetric encoding of the app's
 * protocol, address checks, and small file and network reads.
 */
public class Util {
    public static void Log(String tag, String msg) {
        // String.valueOf lets a null message be logged as "null" instead of failing.
        android.util.Log.i(tag, String.valueOf(msg));
    }

    /**
     * XORs the UTF-8 bytes of text with a SHA-256 key stream made from key, and gives Base64 text
     * without line breaks. decode(key, encode(key, s)) gives s back.
     */
    public static String encode(String key, String text) {
        return Base64.encodeToString(xor(key, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * The reverse of encode. Text that is not Base64 gives "".
     */
    public static String decode(String key, String text) {
        try {
            return new String(xor(key, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static byte[] xor(String key, byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The key is hashed once. A null key is hashed as the text "null".
            byte[] seed = md.digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            byte[] block = new byte[0];
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                // Every 32 bytes a new block is made as SHA-256 of the seed and then the block
                // number in decimal. For example, bytes 32 to 63 use SHA-256(seed + "1"). digest()
                // resets md, so each block starts fresh.
                if (i % 32 == 0) {
                    md.update(seed);
                    md.update(String.valueOf(i / 32).getBytes(StandardCharsets.UTF_8));
                    block = md.digest();
                }
                // i % 32 indexes the current 32-byte block. Running xor twice with one key gives
                // back the input.
                out[i] = (byte) (data[i] ^ block[i % 32]);
            }
            return out;
        } catch (Exception e) {
            // A digest failure is rethrown unchecked. decode only catches Base64 errors, so this
            // failure reaches its caller too.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isIp(String s) {
        return s != null && s.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public static boolean isIpRange(String s) {
        if (s == null) return false;
        String[] parts = s.split("/");
        return parts.length == 2 && isIp(parts[0]) && parts[1].matches("[12]?\\d|3[0-2]");
    }

    public static void writeString(File file, String content) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static String readAssetFile(Context context, String path) throws Exception {
        return new String(readAll(context.getAssets().open(path)), StandardCharsets.UTF_8);
    }

    /**
     * Downloads url into the app's private cache (Config.privateSavePath) under the url's file
     * name. Gives null on any failure.
     */
    public static File getHttpFile(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 returns null before a file is made.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The name is everything after the last slash, so a query string stays in it. A url
            // ending in "/" gives an empty name, the write fails, and the result is null.
            String name = url.substring(url.lastIndexOf('/') + 1);
            File file = new File(Config.getInstance().privateSavePath, name);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(readAll(conn.getInputStream()));
            } finally {
                out.close();
            }
            return file;
        } catch (Exception e) {
            Log("Util", "getHttpFile:" + e);
            return null;
        }
    }

    public static Bitmap getBitmapFromURL(String url) {
        try {
            return BitmapFactory.decodeStream(new URL(url).openStream());
        } catch (Exception e) {
            Log("Util", "getBitmapFromURL:" + e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Stops at end of stream. The whole content is held in memory before it is returned.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
