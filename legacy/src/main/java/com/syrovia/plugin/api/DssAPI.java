/*
 * Exposes the kernel's electronic-signature operations as deferred Calls bound to the shared
 * executor and the state's handler: listing certificates, signing, listing signatures and removing
 * one. Every operation has a raw JSON String form and a typed form that parses the same kernel
 * output into a caller-given BaseStatus subclass. Each passes its progress listener id so the
 * kernel can report progress.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;

import java.util.concurrent.ExecutorService;

/**
 * Работа с электронной подписью
 */
@SuppressWarnings("UnusedDeclaration")
public class DssAPI extends HyperHiveAPIScope {

  DssAPI(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext, @NonNull Util util, @NonNull ExecutorService executorService) {
    super(state
            , kernel, applicationContext, util, executorService);
  }

  /**
   * certificateId is passed on as given; nothing here checks it for null or emptiness, so the
   * kernel decides how those values are handled.
   */
  public Call<String> certificates(final String certificateId) {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.dssCertificates(certificateId, getIdProgressListener());
      }
    };
  }

  public <T extends BaseStatus> Call<T> certificates(final String certificateId, final Class<T> baseStatusClass) {
    return new HyperHiveCall<T>(kernel, service, state) {
      @Override
      protected T result() {
        return util.getStatusFromJson(kernel.dssCertificates(certificateId, getIdProgressListener()), baseStatusClass);
      }
    };
  }

  /**
   * The eight strings go to kernel.dssSign in exactly this order, so adding or reordering a
   * parameter means changing both overloads and the kernel call together.
   */
  public Call<String> sign(final String resourceName,
                           final String tableName,
                           final String rowId,
                           final String columnName,
                           final String fileName,
                           final String title,
                           final String description,
                           final String certificateId) {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.dssSign(resourceName, tableName, rowId, columnName, fileName, title, description, certificateId, getIdProgressListener());
      }
    };
  }

  public <T extends BaseStatus> Call<T> sign(final String resourceName,
                                             final String tableName,
                                             final String rowId,
                                             final String columnName,
                                             final String fileName,
                                             final String title,
                                             final String description,
                                             final String certificateId,
                                             final Class<T> baseStatusClass) {

    return new HyperHiveCall<T>(kernel, service, state) {
      @Override
      protected T result() {
        return util.getStatusFromJson(kernel.dssSign(resourceName, tableName, rowId, columnName, fileName, title, description, certificateId, getIdProgressListener()), baseStatusClass);
      }
    };
  }

  /**
   * Takes no arguments of its own; only the progress listener id reaches the kernel.
   */
  public Call<String> signs() {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.dssSigns(getIdProgressListener());
      }
    };
  }

  public <T extends BaseStatus> Call<T> signs(final Class<T> baseStatusClass) {
    return new HyperHiveCall<T>(kernel, service, state) {
      @Override
      protected T result() {
        return util.getStatusFromJson(kernel.dssSigns(getIdProgressListener()), baseStatusClass);
      }
    };
  }

  /**
   * signId is boxed and passed unchanged to kernel.dssRemove.
   */
  public Call<String> remove(final Long signId) {
    return new HyperHiveCall<String>(kernel, service, state) {
      @Override
      protected String result() {
        return kernel.dssRemove(signId, getIdProgressListener());
      }
    };
  }

  /**
   * The typed variant parses inside result(). A runtime exception thrown while parsing therefore
   * surfaces through execute, or through the callback's onFailure, just like a kernel failure.
   */
  public <T extends BaseStatus> Call<T> remove(final Long signId, final Class<T> baseStatusClass) {
    return new HyperHiveCall<T>(kernel, service, state) {
      @Override
      protected T result() {
        return util.getStatusFromJson(kernel.dssRemove(signId, getIdProgressListener()), baseStatusClass);
      }
    };
  }
}
