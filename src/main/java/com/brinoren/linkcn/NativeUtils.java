/*
 * Loads native-lib when the class initializes and declares the two functions it implements.
 */
package com.brinoren.linkcn;

public class NativeUtils {
    static {
        System.loadLibrary("native-lib");
    }

    public static native String getNativeAPI();
    public static native void jniclose(int fd);
}
