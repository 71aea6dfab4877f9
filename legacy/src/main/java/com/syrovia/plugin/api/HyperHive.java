/*
 * Builds the plugin's API modules around one validated state, one kernel, one Gson-backed Util and
 * one cached thread pool, all shared by every module. The constructor validates the state and
 * applies its SSL setting to the kernel before any module exists, and StateAPI receives the
 * DatabaseAPI that was already built. The static connectionStatus calls bypass all of this and
 * talk to KernelNative.INSTANCE directly.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovia.plugin.helpers.GsonFabric;
import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.kernel.KernelNative;
import com.syrovia.plugin.models.BaseStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Точка интеграции.
 */
@SuppressWarnings("UnusedDeclaration")
public class HyperHive {

  private final Gson gson;
  private final Util util;
  /**
   * Cached pool shared by every module's calls; each HyperHive instance creates its own.
   */
  private ExecutorService service = Executors.newCachedThreadPool();

  /**
   * Модуль авторизации.
   */
  public final AuthAPI authAPI;
  /**
   * Модуль запроса в базу данных.
   */
  public final DatabaseAPI databaseAPI;
  /**
   * Модуль логгирования.
   */
  public final LoggingAPI loggingAPI;
  /**
   * Модуль перехода между синхронным и асинхронным режимом работы.
   */
  public final RequestAPI requestAPI;
  /**
   * Модуль пережода в асинхронный режим работы.
   */
  public final RequestAsyncAPI requestAsyncAPI;
  /**
   * Модуль работы с сервером.
   */
  @Deprecated
  public final WebDavAPI webDavAPI;
  /**
   * Модуль work flow.
   */
  public final StateAPI stateAPI;
  /**
   * Модуль PUSH сообщений.
   */
  public final PushAPI pushAPI;
  /**
   * Модуль работы с электронно цифровой писью.
   */
  public final DssAPI dssAPI;

  /**
   * Модуль работы с файлами.
   */
  public final FilesApi filesApi;
  /**
   * Модуль работы с капчей.
   */
  public final IdTransactionApi idTransactionApi;

  private HyperHiveState state;

  HyperHive(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext
  ) {
    // Validation runs before anything is assigned, so an invalid state stops construction before
    // the kernel's SSL setting changes.
    state.validateAll();
    this.state = state;


    kernel.setSslChecks(state.getSslChecks());
    gson = GsonFabric.getSimpleGson();
    util = new Util(gson);

    loggingAPI = new LoggingAPI(state, kernel, applicationContext, util, service);
    authAPI = new AuthAPI(state, kernel, applicationContext, util, service);
    requestAPI = new RequestAPI(state, kernel, applicationContext, util, service);
    requestAsyncAPI = new RequestAsyncAPI(state, kernel, applicationContext, util, service);
    webDavAPI = new WebDavAPI(state, kernel, applicationContext, util, service);
    databaseAPI = new DatabaseAPI(state, kernel, applicationContext, util, service);
    pushAPI = new PushAPI(state, kernel, applicationContext, util, service);
    // Must come after databaseAPI is assigned, because StateAPI receives that instance.
    stateAPI = new StateAPI(state, kernel, applicationContext, util, service, databaseAPI);
    dssAPI = new DssAPI(state, kernel, applicationContext, util, service);
    filesApi = new FilesApi(state, kernel, applicationContext, util, service);
    idTransactionApi = new IdTransactionApi(state, kernel, applicationContext, util, service);
  }

  /**
   * Версия API из состояния плагина.
   */
  public String getApiVersion() {
    return state.getApiVersion();
  }

  public static <T extends BaseStatus> HyperHiveCall<T> connectionStatus(final String baseUrl, final Class<T> tClass) {
    // The typed form executes the String form synchronously inside its own result() and parses
    // with a plain new Gson rather than the GsonFabric instance.
    return new HyperHiveCall<T>() {
      @Override
      protected T result() {

        return (new Util(new Gson())).getStatusFromJson(connectionStatus(baseUrl).execute(), tClass);
      }
    };
  }

  public static HyperHiveCall<String> connectionStatus(final String baseUrl) {
    // Uses the no-argument HyperHiveCall, so it runs on the static pool and has no handler, and
    // callbacks run on the worker thread. The kernel receives NO_ID as the listener id.
    return new HyperHiveCall<String>() {
      @Override
      protected String result() {
        return KernelNative.INSTANCE.connectionStatus(baseUrl, getIdProgressListener());
      }
    };
  }


}
