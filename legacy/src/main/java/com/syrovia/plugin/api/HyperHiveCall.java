/*
 * Single-use Call whose subclasses supply result(); execute runs it on the caller's thread, and
 * enqueue runs it on an executor and reports to a Callback, optionally through an Android Handler.
 * onStart marks the call executed and, when a progress publisher exists and no listener was set,
 * registers a default listener that returns the cancel flag; onFinish removes it again. cancel
 * sets that flag, reports an InterruptedIOException to the callback and drops the callback and
 * handler, so a later result is not delivered.
 */
package com.syrovia.plugin.api;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public abstract class HyperHiveCall<T> implements Call<T> {
  private static final ExecutorService staticExecutorService = Executors.newCachedThreadPool();
  public final static long NO_ID = -1;
  /**
   * Holds NO_ID until setProgressListener or onStart registers a listener; calls made with the
   * no-argument constructor keep NO_ID for good.
   */
  private long idProgressListener = NO_ID;
  private final ProgressCallPublisher progressCallPublisher;
  private ExecutorService executorService;
  private volatile boolean canceled;
  private boolean executed;
  private AtomicReference<Handler> handlerAtomicReference = new AtomicReference<>();
  private AtomicReference<Callback<T>> callbackAtomicReference = new AtomicReference<>();

  protected HyperHiveCall(ProgressCallPublisher progressCallPublisher, ExecutorService threadPool, HyperHiveState state) {
    this.progressCallPublisher = progressCallPublisher;
    if (threadPool != null) {
      executorService = threadPool;
    } else {
      executorService = staticExecutorService;
    }
    // The handler taken from state, which may be null, decides where callbacks run; setHandler can
    // replace it before execution.
    handlerAtomicReference.set(state.getHandler());
  }

  protected HyperHiveCall() {
    this.progressCallPublisher = null;
    executorService = staticExecutorService;
  }

  public Call<T> setHandler(Handler handler) {
    if (executed)
      throw new IllegalStateException("Already executed.");
    handlerAtomicReference.set(handler);
    return this;
  }

  @Override
  public Call<T> setProgressListener(ProgressCallListener progressListener) {
    if (executed)
      throw new IllegalStateException("Already executed.");
    if (progressCallPublisher == null)
      throw new UnsupportedOperationException("Not support for progressCallPublisher == null. Please use constructor with ProgressCallPublisher");
    idProgressListener = progressCallPublisher.addListener(progressListener);
    return this;
  }

  public T execute() {
    // The lock is held while result() runs, so an enqueue or a second execute on the same object
    // waits, then fails on the executed check.
    synchronized (this) {
      if (executed)
        throw new IllegalStateException("Already executed.");
      onStart();
      try {
      final T res = result();
      onFinish();
      return res;
      } catch (RuntimeException e) {
        onFinish();
        throw e;
      }
    }
  }


  public Call<T> enqueue(@NonNull Callback<T> tCallback) {
    synchronized (this) {
      // The callback is stored after the executed check, so a failed second enqueue keeps the
      // first one.
      if (executed)
        throw new IllegalStateException("Already executed.");
      callbackAtomicReference.set(tCallback);
      // onStart marks the call executed while the lock is held and before submission, so two
      // racing enqueue calls cannot both submit.
      onStart();

      executorService.submit(new Runnable() {
        @Override
        public void run() {
          try {
            final T result = result();
            onFinish();
            final Callback<T> callback = callbackAtomicReference.get();
            if (callback != null) {
              Handler handler = handlerAtomicReference.get();
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Cancel is checked again at delivery time, so a cancel between completion and
                    // the posted run suppresses onResponse.
                    if (!canceled)
                      callback.onResponse(HyperHiveCall.this, result);
                  }
                });
              } else {
                if (!canceled)
                  callback.onResponse(HyperHiveCall.this, result);
              }
            }
          } catch (Exception e) {
            // Covers exceptions from result() and, when no handler is set, from onResponse itself;
            // in that second case onFinish runs a second time.
            onFinish();
            onFailure(e);
          }
        }
      });
    }
    return this;
  }


  public Call<T> enqueue(@NonNull String idScope, @NonNull CallbackID callbackID) {
    ProgressCallListener progressCallListener = TaskManager.INSTANCE.getProgressCallListener(idScope, callbackID);
    if (progressCallListener != null)
      setProgressListener(progressCallListener);
    enqueue(TaskManager.INSTANCE.getStateCallBack(idScope, callbackID));
    boolean onlyOneCall = TaskManager.INSTANCE.addCall(idScope, callbackID, this);
    // Returns this only when TaskManager.addCall reports true, otherwise null, although the call
    // was enqueued in both cases.
    return onlyOneCall ? this : null;
  }

  @Override
  public boolean isExecuted() {
    return executed;
  }

  public void cancel() {
    canceled = true;
    // onFailure runs before the callback is cleared, so a callback already registered receives the
    // cancellation; with no handler it runs on the cancelling thread.
    onFailure(new InterruptedIOException("Call cancelled."));
    callbackAtomicReference.set(null);
    handlerAtomicReference.set(null);
  }

  @Override
  public boolean isCanceled() {
    return canceled;
  }

  protected abstract T result();

  private void onStart() {
    executed = true;
    if (progressCallPublisher != null && idProgressListener == NO_ID)
      idProgressListener = progressCallPublisher.addListener(new ProgressCallListener() {
        @Override
        public boolean onChangeProgress(String message, long tagId) {
          return canceled;
        }
      });
  }

  private void onFinish() {
    if (progressCallPublisher != null && idProgressListener != NO_ID)
      progressCallPublisher.removeListener(idProgressListener);
  }

  private void onFailure(final Exception e) {
    final Callback<T> callback = callbackAtomicReference.get();
    if (callback != null) {
      Handler handler = handlerAtomicReference.get();
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(HyperHiveCall.this, e);
          }
        });
      } else {
        callback.onFailure(HyperHiveCall.this, e);
      }
    }
  }

  protected long getIdProgressListener() {
    return idProgressListener;
  }
}
