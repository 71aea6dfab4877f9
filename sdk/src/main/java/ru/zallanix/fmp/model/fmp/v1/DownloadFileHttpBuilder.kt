/*
 * Resolves an HTTP.Builder from the injector on each call, so callers get either a non-null
 * builder or an IllegalStateException.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.http.HTTP

/**
 * Достаёт из [Inject] предоставленный [HTTP.Builder]
 */
class DownloadFileHttpBuilder(
    private val inject: Inject
) : () -> HTTP.Builder {

    override operator fun invoke(): HTTP.Builder {
        Util.log(inject, "get() ${HTTP.Builder::class.simpleName}")
        // Matching uses KClass equality, so a module registered under a subtype or supertype of
        // HTTP.Builder is not found.
        val item = inject.modules.firstOrNull { it.type == HTTP.Builder::class }
        return item?.get() as? HTTP.Builder
            ?: error("Class ${HTTP.Builder::class} not provided")
    }
}
