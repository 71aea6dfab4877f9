package ru.zallanix.fmp.model.fmp

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPPush
import ru.zallanix.fmp.FMPQuery
import ru.zallanix.fmp.FMPRequest
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.FMPUtil
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.model.Util

/**
 * Implements FMP by resolving most builders from context.di.modules on every property access. Log,
 * user and util come straight from the context, without any lookup.
 */
internal class FMPFactory internal constructor(
    val context: FMPContext
) : FMP {

    override val database: FMPDatabase.Builder
        get() {
            Util.log(context.di, "get() ${FMPDatabase.Builder::class.simpleName}")
            // The first module whose type matches wins, so a later duplicate registration for the
            // same type is never used.
            val item = context.di.modules.firstOrNull { it.type == FMPDatabase.Builder::class }
            // This throws IllegalStateException both when no module is registered and when the
            // module yields something other than FMPDatabase.Builder.
            return item?.get() as? FMPDatabase.Builder ?: error("Class ${FMPDatabase.Builder::class} not provided")
        }

    override val file: FMPFile.Builder
        get() {
            Util.log(context.di, "get() ${FMPFile.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPFile.Builder::class }
            return item?.get() as? FMPFile.Builder ?: error("Class ${FMPFile.Builder::class} not provided")
        }

    /**
     * This is read directly from the context, so it never fails and does not log.
     */
    override val log: FMPLog
        get() {
            return context.log
        }

    override val push: FMPPush.Builder
        get() {
            Util.log(context.di, "get() ${FMPPush.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPPush.Builder::class }
            return item?.get() as? FMPPush.Builder ?: error("Class ${FMPPush.Builder::class} not provided")
        }

    override val query: FMPQuery.Builder
        get() {
            Util.log(context.di, "get() ${FMPQuery.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPQuery.Builder::class }
            return item?.get() as? FMPQuery.Builder ?: error("Class ${FMPQuery.Builder::class} not provided")
        }

    override val resource: FMPResource.Builder
        get() {
            Util.log(context.di, "get() ${FMPResource.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPResource.Builder::class }
            return item?.get() as? FMPResource.Builder ?: error("Class ${FMPResource.Builder::class} not provided")
        }

    @Deprecated(
        message = "Переименовано на FMPWeb. К удалению на следующий релиз",
        replaceWith = ReplaceWith("web")
    )
    /**
     * This is kept alongside web so existing callers still resolve. It looks up
     * FMPRequest.Builder, not FMPWeb.Builder.
     */
    override val request: FMPRequest.Builder
        get() {
            Util.log(context.di, "get() ${FMPRequest.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPRequest.Builder::class }
            return item?.get() as? FMPRequest.Builder ?: error("Class ${FMPRequest.Builder::class} not provided")
        }

    override val table: FMPTable.Builder
        get() {
            Util.log(context.di, "get() ${FMPTable.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPTable.Builder::class }
            return item?.get() as? FMPTable.Builder ?: error("Class ${FMPTable.Builder::class} not provided")
        }

    override val transaction: FMPTransaction.Builder
        get() {
            Util.log(context.di, "get() ${FMPTransaction.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPTransaction.Builder::class }
            return item?.get() as? FMPTransaction.Builder ?: error("Class ${FMPTransaction.Builder::class} not provided")
        }

    override val user: FMPUser
        get() {
            return context.user
        }

    override val util: FMPUtil
        get() {
            return context.util
        }

    /**
     * This is resolved the same way as the other builders, and fails with an error if
     * FMPWeb.Builder is not registered.
     */
    override val web: FMPWeb.Builder
        get() {
            Util.log(context.di, "get() ${FMPWeb.Builder::class.simpleName}")
            val item = context.di.modules.firstOrNull { it.type == FMPWeb.Builder::class }
            return item?.get() as? FMPWeb.Builder ?: error("Class ${FMPWeb.Builder::class} not provided")
        }
}
