/*
 * Wraps the kernel's login, password-change, logout and resource-download calls as deferred Call
 * objects, and keeps the session flag and the last accepted password. Each result() runs on
 * whichever thread executes the call: the shared executor for enqueue, the caller for execute. A
 * successful auth or authWithChangePassword sets authorized, notifies the SuccessLoginHandler,
 * stores the credentials and can chain a resource download in the same thread. The no-argument
 * resources overloads then reuse the stored password, so they depend on an earlier successful
 * login.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Класс для авторизации.
 */
@SuppressWarnings("UnusedDeclaration")
public class AuthAPI extends HyperHiveAPIScope {
  /**
   * Volatile because result() writes these on executor threads while isAuthorized and later calls
   * read them on other threads.
   */
  private volatile boolean authorized = false;
  private volatile String login;
  /**
   * Stays null until a successful auth or authWithChangePassword, so resources() and
   * resourcesBaseStatus() pass null before that.
   */
  private volatile String password;
  private SuccessLoginHandler successLoginHandler;

  AuthAPI(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext, @NonNull Util util, @NonNull ExecutorService executorService) {
    super(state, kernel, applicationContext, util, executorService);
  }


  void setSuccessLoginHandler(SuccessLoginHandler successLoginHandler) {
    this.successLoginHandler = successLoginHandler;
  }

  public Call<BaseStatus> auth(@NonNull String login, @NonNull String password, boolean update_resources) {
    return auth(login, password, update_resources, null);
  }

  public Call<BaseStatus> auth(@NonNull final String login, @NonNull final String password, final boolean update_resources, @Nullable final Map<String, String> headers) {
    return new HyperHiveCall<BaseStatus>(kernel, service, state) {
      @Override
      protected BaseStatus result() {
        BaseStatus bs = util.getBaseStatusFromJson(kernel.auth(state.getApiVersion(), state.getBaseUrlV6(), login, password, state.getDeviceId(), state.getEnvironmentSlug(), state.getProjectSlug(), state.getVersionProject(), util.toJson(headers), getIdProgressListener()
        ));
        // The success handler fires inside analyseAuthResult, before login and password are
        // assigned below. With update_resources the download runs synchronously in this same
        // thread, and its status replaces the login status returned to the caller.
        if (analyseAuthResult(bs)) {
          AuthAPI.this.login = login;
          AuthAPI.this.password = password;
          if (update_resources) bs = resourcesBaseStatus().execute();
        }
        return bs;
      }
    };
  }


  public Call<BaseStatus> authWithChangePassword(String login, String old_password, String new_password, String confirm_password, boolean update_resources, Map<String, String> headers) {
    // Built with the no-argument constructor, so there is no progress publisher and the kernel
    // receives NO_ID (-1). setProgressListener throws UnsupportedOperationException, and with no
    // handler the callbacks run on the static pool's thread.
    return new HyperHiveCall<BaseStatus>() {
      @Override
      protected BaseStatus result() {
        BaseStatus res = util.getBaseStatusFromJson(kernel.authWithChangePassword(state.getApiVersion(),
                state.getBaseUrlV6(),
                login,
                old_password,
                state.getDeviceId(),
                state.getEnvironmentSlug(), state.getProjectSlug(), state.getVersionProject(), new_password, confirm_password, util.toJson(headers), getIdProgressListener()));
        if (analyseAuthResult(res)) {
          AuthAPI.this.login = login;
          // The new password is the one stored here, not old_password.
          AuthAPI.this.password = new_password;
          if (update_resources) res = resourcesBaseStatus().execute();
        }
        return res;
      }
    };
  }

  public Call<BaseStatus> authWithChangePassword(String login, String old_password, String new_password, String confirm_password, boolean update_resources) {
    return authWithChangePassword(login, old_password, new_password, confirm_password, update_resources, null);
  }

  public Call<String> resources(final String databasePath, final String password, final Map<String, String> headers) {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.v6Resources(databasePath, password, util.toJson(headers), getIdProgressListener());
      }
    };
  }

  public Call<String> resources() {
    return resources(state.getDbPathDefault(), password, null);
  }

  public Call<BaseStatus> resourcesBaseStatus() {
    return new HyperHiveCall<BaseStatus>(kernel, service, state) {
      @Override
      protected BaseStatus result() {
        return util.getBaseStatusFromJson(kernel.v6Resources(state.getDbPathDefault(), password, util.toJson(null), getIdProgressListener()));
      }
    };
  }


  public Call<BaseStatus> resourcesBaseStatus(@Nullable final String databasePath, final String password, final Map<String, String> headers) {
    return new HyperHiveCall<BaseStatus>(kernel, service, state) {
      @Override
      protected BaseStatus result() {
        // A null databasePath falls back to the default database; the three-argument resources
        // overload has no such fallback.
        return util.getBaseStatusFromJson(kernel.v6Resources(databasePath == null ? state.getDbPathDefault() : databasePath, password, util.toJson(headers), getIdProgressListener()));
      }
    };
  }

  public Call<Void> unAuth() {
    return new HyperHiveCall<Void>() {
      @Override
      protected Void result() {
        // If kernel.unAuth throws, authorized stays true, because the flag is cleared only after
        // the kernel call returns.
        kernel.unAuth();
        authorized = false;
        return null;
      }
    };
  }

  public boolean isAuthorized() {
    return authorized;
  }

  private boolean analyseAuthResult(BaseStatus result) {
    // Only isOk decides success; a failed status leaves authorized and the stored credentials
    // unchanged.
    if (result.isOk()) {
      onLoginSuccess();
      return true;
    }
    return false;
  }

  private void onLoginSuccess() {
    authorized = true;
    if (successLoginHandler != null)
      successLoginHandler.onLoginSuccess();
  }
}
