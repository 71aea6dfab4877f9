/*
 * Logs the request, then finds the first injector module registered as Interpolation and returns
 * what it provides, or throws.
 */
package ru.zallanix.fmp.model.fmp.v1

import kotlin.jvm.functions.Function0
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.interpolation.Interpolation

// Resolves the Interpolation module registered in the injector.
internal class InterpolationInjectGetter(
    private val inject: Inject
) : Function0<Any> {

    override fun invoke(): Any {
        // Logging comes first, so the request is recorded even when lookup fails.
        Util.log(inject, "get() ${Interpolation::class.simpleName}")
        val result = inject.modules.firstOrNull { it.type == Interpolation::class }?.get()
        // A missing module, or an instance of another type, ends in IllegalStateException.
        return result as? Interpolation ?: error("Class ${Interpolation::class} not provided")
    }
}
