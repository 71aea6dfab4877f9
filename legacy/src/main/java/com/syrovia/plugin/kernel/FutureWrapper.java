/*
 * Native-backed future handle; its static block loads the hhive library before any native method
 * can run.
 */
package com.syrovia.plugin.kernel;

public class FutureWrapper {


    private long handler;

    static {
        System.loadLibrary("hhive");
    }

    public native boolean isReady();

    public native String getValue();

    public native void dispose();
}
