/*
 * Fetches an Encryption.Builder from the injector's modules every time it is called as a lambda.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.encryption.Encryption

/**
 * Достаёт из [Inject] предоставленный [Encryption.Builder]
 */
class ReadEncryptionBuilder(
    private val inject: Inject
) : () -> Encryption.Builder {

    override operator fun invoke(): Encryption.Builder {
        Util.log(inject, "get() ${Encryption.Builder::class.simpleName}")
        val item = inject.modules.firstOrNull { it.type == Encryption.Builder::class }
        // Only an object that really is an Encryption.Builder passes the safe cast; anything else,
        // or no module at all, throws an IllegalStateException.
        return item?.get() as? Encryption.Builder
            ?: error("Class ${Encryption.Builder::class} not provided")
    }
}
