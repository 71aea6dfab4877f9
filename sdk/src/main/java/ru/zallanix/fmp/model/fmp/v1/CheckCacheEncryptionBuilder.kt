/*
 * Fetches an Encryption.Builder from the injector on every call; because the class implements a
 * no-argument function type, callers invoke it like a lambda.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.encryption.Encryption

/**
 * Достаёт из [Inject] предоставленный [Encryption.Builder]
 */
class CheckCacheEncryptionBuilder(
    private val inject: Inject
) : () -> Encryption.Builder {

    override operator fun invoke(): Encryption.Builder {
        Util.log(inject, "get() ${Encryption.Builder::class.simpleName}")
        val item = inject.modules.firstOrNull { it.type == Encryption.Builder::class }
        // No matching module and a provider of another type both give null here, which error()
        // turns into an IllegalStateException.
        return item?.get() as? Encryption.Builder
            ?: error("Class ${Encryption.Builder::class} not provided")
    }
}
