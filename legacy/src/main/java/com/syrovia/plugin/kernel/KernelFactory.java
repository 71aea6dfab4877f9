/*
 * Single-method contract for obtaining a Kernel, so callers do not depend on which implementation
 * they get.
 */
package com.syrovia.plugin.kernel;

public interface KernelFactory {
    Kernel create();
}
