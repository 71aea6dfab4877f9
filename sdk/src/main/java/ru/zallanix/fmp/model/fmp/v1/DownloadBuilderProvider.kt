/*
 * Looks up an HTTP.Builder among the Inject modules on each call, logging the lookup first.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.http.HTTP

/**
 * Провайдер билдеров загрузки FMP v1
 *
 */

class DownloadBuilderProvider(
  private val inject: Inject
): () -> Any {
  override fun invoke(): HTTP.Builder {
    with(Util) { inject.log("get() ${HTTP.Builder::class.simpleName}") }
    // The first module of that type wins; no match, a null get() or a failed cast throws
    // IllegalStateException.
    return inject.modules
      .firstOrNull { it.type == HTTP.Builder::class }
      ?.get()
      ?.let { it as? HTTP.Builder }
      ?: error("Class ${HTTP.Builder::class} not provided")
  }
}
