/*
 * Base holder for the dependencies every API module shares: state, kernel, application context,
 * Util and the executor passed to each HyperHiveCall.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovia.plugin.kernel.Kernel;

import java.util.concurrent.ExecutorService;

/**
 * Модуль API плагина.
 */
public class HyperHiveAPIScope {

  protected final Kernel kernel;
  protected final Context context;
  protected final Util util;
  protected final HyperHiveState state;
  /**
   * Handed to each module's HyperHiveCall; a null here would send calls to the static pool
   * instead.
   */
  protected ExecutorService service;


  public HyperHiveAPIScope(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext, @NonNull Util util, @NonNull ExecutorService service) {
    this.state = state;
    this.kernel = kernel;
    this.context = applicationContext;
    this.util = util;
    this.service = service;
  }


}
