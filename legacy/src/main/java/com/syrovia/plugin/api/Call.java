/*
 * Contract of a single-use deferred operation that runs once, either synchronously through execute
 * or asynchronously through enqueue, and can be cancelled.
 */
package com.syrovia.plugin.api;

import android.os.Handler;

public interface Call<T> {
  Call<T> setHandler(Handler handler);

  Call<T> setProgressListener(ProgressCallListener progressListener);

  T execute();

  Call<T> enqueue(Callback<T> callback);

  Call<T> enqueue(String idScope, CallbackID callbackID);

  boolean isExecuted();

  void cancel();

  boolean isCanceled();
}
