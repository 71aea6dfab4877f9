/*
 * Resolves an HTTP.Builder from the injector's modules each time the instance is called as a
 * function.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.http.HTTP

/**
 * Достаёт из [Inject] предоставленный [HTTP.Builder]
 */
class DownloadDirectoryHttpBuilder(
    private val inject: Inject
) : () -> HTTP.Builder {

    override operator fun invoke(): HTTP.Builder {
        // The log line is written before the lookup, so it appears even when the following lookup
        // throws for a missing builder.
        Util.log(inject, "get() ${HTTP.Builder::class.simpleName}")
        val item = inject.modules.firstOrNull { it.type == HTTP.Builder::class }
        return item?.get() as? HTTP.Builder
            ?: error("Class ${HTTP.Builder::class} not provided")
    }
}
