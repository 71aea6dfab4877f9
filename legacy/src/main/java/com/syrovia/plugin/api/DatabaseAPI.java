/*
 * Exposes the kernel's database operations, with overloads that fill in the default database path
 * from the shared state. Opening, closing and rekeying are immediate boolean kernel calls. Query,
 * table listing and cache dropping return deferred Calls, each in a raw JSON String form and in a
 * form that parses that JSON into a caller-chosen BaseStatus subclass through Util.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;

import java.util.concurrent.ExecutorService;

/**
 * Класс для взаимодействия с базой данных.
 */
@SuppressWarnings("UnusedDeclaration")
public class DatabaseAPI extends HyperHiveAPIScope {

  DatabaseAPI(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext, @NonNull Util util, @NonNull ExecutorService executorService) {
    super(state, kernel, applicationContext, util, executorService);

  }

  /**
   * Runs synchronously on the caller's thread, unlike the Call-returning methods below; the
   * boolean comes straight from the kernel.
   */
  public boolean reKeyBase(String databasePath, String newPass) {
    return kernel.reKeyBase(databasePath, newPass);
  }

  public boolean reKeyBase(String newPass) {
    return reKeyBase(state.getDbPathDefault(), newPass);
  }

  public boolean openDefaultBase(String pass) {
    return openBase(state.getDbPathDefault(), pass);
  }

  public boolean openBase(String databasePath, String pass) {
    return kernel.openBase(databasePath, pass);
  }

  public boolean closeBase(String databasePath) {
    return kernel.closeBase(databasePath);
  }


  public boolean closeDefaultBase() {
    return closeBase(state.getDbPathDefault());
  }

  public Call<String> query(@NonNull String query) {
    return query(state.getDbPathDefault(), query);
  }

  /**
   * All typed overloads follow the same shape: run the kernel call, then pass the JSON to
   * util.getStatusFromJson with the requested class. A String call and a typed call on the same
   * query therefore return the same data in two forms.
   */
  public <T extends BaseStatus> Call<T> query(@NonNull String query, Class<T> baseStatusClass) {
    return query(state.getDbPathDefault(), query, baseStatusClass);
  }

  public Call<String> query(@NonNull final String databasePath, @NonNull final String query) {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.query(databasePath, query, getIdProgressListener());
      }
    };
  }

  public <T extends BaseStatus> Call<T> query(@NonNull final String databasePath, @NonNull final String query, final Class<T> baseStatusClass) {
    return new HyperHiveCall<T>(kernel, service, state) {
      @Override
      protected T result() {
        return util.getStatusFromJson(kernel.query(databasePath, query, getIdProgressListener()), baseStatusClass);
      }
    };
  }

  public <T extends BaseStatus> Call<T> getTablesName(@NonNull final String databasePath, @NonNull final String resourceName, @NonNull final String params, final Class<T> baseStatusClass) {
    return new HyperHiveCall<T>(kernel, service, state) {
      @Override
      protected T result() {
        // Builds the String variant and executes it synchronously inside this worker. That inner
        // call registers its own progress listener id, so the kernel reports progress to it rather
        // than to a listener set on the returned typed call.
        return util.getStatusFromJson(getTablesName(databasePath, resourceName, params).execute(), baseStatusClass);
      }
    };
  }

  public Call<String> getTablesName(@NonNull final String databasePath, @NonNull final String resourceName, @NonNull final String params) {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.getTablesName(databasePath, resourceName, params, getIdProgressListener());
      }
    };
  }

  public <T extends BaseStatus> Call<T> getTablesName(@NonNull String resourceName, @NonNull String params, Class<T> baseStatusClass) {
    // Default-path overloads read state.getDbPathDefault() when the Call is created, not when it
    // runs.
    return getTablesName(state.getDbPathDefault(), resourceName, params, baseStatusClass);
  }

  public Call<String> getTablesName(@NonNull String resourceName, @NonNull String params) {
    return getTablesName(state.getDbPathDefault(), resourceName, params);
  }

  public Call<String> dropCache(@NonNull String resourceName, @NonNull String tableName) {
    return dropCache(state.getDbPathDefault(), resourceName, tableName);
  }

  public <T extends BaseStatus> Call<T> dropCache(@NonNull String resourceName, @NonNull String tableName, Class<T> baseStatusClass) {
    return dropCache(state.getDbPathDefault(), resourceName, tableName, baseStatusClass);
  }

  /**
   * Each deferred call passes getIdProgressListener(), which onStart fills in before result()
   * runs, so the kernel can report progress to the registered listener.
   */
  public Call<String> dropCache(@NonNull final String databasePath, @NonNull final String resourceName, @NonNull final String tableName) {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.dropCache(databasePath, resourceName, tableName, getIdProgressListener());
      }
    };
  }

  public <T extends BaseStatus> Call<T> dropCache(@NonNull final String databasePath, @NonNull final String resourceName, @NonNull final String tableName, final Class<T> baseStatusClass) {
    return new HyperHiveCall<T>(kernel, service, state) {
      @Override
      protected T result() {
        return util.getStatusFromJson(kernel.dropCache(databasePath, resourceName, tableName, getIdProgressListener()), baseStatusClass);
      }
    };
  }

}
