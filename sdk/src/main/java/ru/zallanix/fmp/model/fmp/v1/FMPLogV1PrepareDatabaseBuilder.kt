/*
 * Called as a function, it logs the request through Util and returns what get() yields on the
 * first injector module whose type is Database.Builder.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.di.Inject

// Resolves the Database.Builder registered in the injector's modules
class FMPLogV1PrepareDatabaseBuilder(
    private val inject: Inject
) : () -> Database.Builder {
    override fun invoke(): Database.Builder {
        with(Util) { inject.log("get() ${Database.Builder::class.simpleName}") }
        // find stops at the first match. A missing module and a get() result that fails the cast
        // both end in IllegalStateException.
        return inject.modules.find { it.type == Database.Builder::class }
            ?.get() as? Database.Builder ?: throw IllegalStateException("Class ${Database.Builder::class} not provided")
    }
}
