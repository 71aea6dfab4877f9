/*
 * Called as a function, it logs the request through Util and returns what get() yields on the
 * first injector module whose type is HTTP.Builder.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.http.HTTP

// Resolves the HTTP.Builder registered in the injector's modules
class FMPLogV1UploadLogsHttpBuilder(
    private val inject: Inject
) : () -> HTTP.Builder {
    override fun invoke(): HTTP.Builder {
        with(Util) { inject.log("get() ${HTTP.Builder::class.simpleName}") }
        // If no module matches, or get() returns something other than an HTTP.Builder, the safe
        // cast yields null and IllegalStateException is thrown.
        return inject.modules.find { it.type == HTTP.Builder::class }
            ?.get() as? HTTP.Builder ?: throw IllegalStateException("Class ${HTTP.Builder::class} not provided")
    }
}
