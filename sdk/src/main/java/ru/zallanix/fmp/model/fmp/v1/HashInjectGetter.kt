/*
 * Logs the request, then finds the first injector module whose type is Hash and returns its
 * instance, failing if none fits.
 */
package ru.zallanix.fmp.model.fmp.v1

import kotlin.jvm.functions.Function0
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.encryption.Hash

// Resolves the Hash module registered in the injector.
internal class HashInjectGetter(
    private val inject: Inject
) : Function0<Any> {

    override fun invoke(): Any {
        Util.log(inject, "get() ${Hash::class.simpleName}")
        val result = inject.modules.firstOrNull { it.type == Hash::class }?.get()
        // A missing module, or a get() result that isn't a Hash, throws IllegalStateException.
        return result as? Hash ?: error("Class ${Hash::class} not provided")
    }
}
