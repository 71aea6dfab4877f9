/*
 * Returns the shared KernelNative.INSTANCE instead of building a new Kernel on each create call.
 */
package com.syrovia.plugin.kernel;

public class KernelNativeFactory implements KernelFactory {
    @Override
    public Kernel create() {
        return KernelNative.INSTANCE;
    }
}
