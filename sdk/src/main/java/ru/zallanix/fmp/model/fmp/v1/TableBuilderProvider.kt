/*
 * Looks up an FMPTable.Builder among the Inject modules on each call, logging the lookup first.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject

/**
 * Провайдер билдетов таблицы ресурсов FMP v1
 *
 */

class TableBuilderProvider(private val inject: Inject): () -> Any {

  override fun invoke(): FMPTable.Builder {
    with(Util) { inject.log("get() ${FMPTable.Builder::class.simpleName}") }
    // The first module of that type wins; no match, a null get() or a failed cast throws
    // IllegalStateException.
    return inject.modules
      .firstOrNull { it.type == FMPTable.Builder::class }
      ?.get()
      ?.let { it as? FMPTable.Builder }
      ?: error("Class ${FMPTable.Builder::class} not provided")
  }
}
