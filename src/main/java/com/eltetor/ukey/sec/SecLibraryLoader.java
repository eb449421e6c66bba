/*
 * Loads the native security library and its dependencies through JNA whenever a subclass is
 * constructed. It picks Windows DLL names or Unix shared-object names, loads the dependencies
 * first and libskfsec last, and keeps only that last binding in a static field that subclasses
 * call.
 */
package com.eltetor.ukey.sec;

import com.sun.jna.Native;
import com.sun.jna.Platform;

/**
 * @describe 初始化加载sec软件库
 */
public abstract class SecLibraryLoader {

    /**
     * Shared by every subclass instance and reassigned on each construction. It stays null until
     * some constructor has run.
     */
    protected static SecLibrary secLibrary;

    public SecLibraryLoader() {
        load();
    }

    private void load() {
        System.out.println("loading...");
        if (Platform.isWindows()) {
            Native.loadLibrary("libskfsec-1.dll", SecLibrary.class);
            Native.loadLibrary("libzx-1.dll", SecLibrary.class);
            Native.loadLibrary("liblog-1.dll", SecLibrary.class);
            Native.loadLibrary("libskf-1.dll", SecLibrary.class);
            Native.loadLibrary("libwinpthread-1.dll", SecLibrary.class);
            Native.loadLibrary("libx509.dll", SecLibrary.class);
            Native.loadLibrary("libsm-1.dll", SecLibrary.class);
            secLibrary = Native.loadLibrary("libskfsec-1.dll", SecLibrary.class);
        } else {
            Native.loadLibrary("libzx.so.1", SecLibrary.class);
            Native.loadLibrary("x509", SecLibrary.class);
            Native.loadLibrary("libsm.so.1", SecLibrary.class);
            Native.loadLibrary("liblog.so.1", SecLibrary.class);
            // The system property key set to hard selects libskf.so.1.1. Any other value, or no
            // value, selects libskf.so.1.0.
            if ("hard".equals(System.getProperty("key"))) {
                Native.loadLibrary("libskf.so.1.1", SecLibrary.class);
            } else {
                Native.loadLibrary("libskf.so.1.0", SecLibrary.class);
            }
            secLibrary = Native.loadLibrary("libskfsec.so.1", SecLibrary.class);
        }
    }
}
