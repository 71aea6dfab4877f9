/*
 * Receives the outcome of an enqueued Call: either its result or the failure.
 */
package com.syrovia.plugin.api;

public interface Callback<T> {
  void onResponse(Call<T> call, T response);

  void onFailure(Call<T> call, Throwable t);
}
