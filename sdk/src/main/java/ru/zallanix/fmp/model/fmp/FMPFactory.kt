/*
 * Implements the FMP entry point over an FMPContext. Each builder property asks the context's
 * injector on every access: it logs the request, finds the first module whose type is that builder
 * class, calls its get() and casts the result. If no module matches, or the result has another
 * type, it throws IllegalStateException. log, user and util are read straight from the context and
 * skip the injector. Nothing is cached, so a builder's module must be registered in context.di
 * before that property is first read.
 */
package ru.zallanix.fmp.model.fmp

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPPush
import ru.zallanix.fmp.FMPQuery
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.FMPUtil
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Inject

/**
 * Only the context is stored, and every property reads it at call time rather than at
 * construction.
 */
class FMPFactory(
    val context: FMPContext
) : FMP {

    override val database: FMPDatabase.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPDatabase.Builder::class.simpleName}")
            // Matching is by exact KClass equality, so a module registered under a subtype or
            // supertype of the builder is not found. The safe cast turns a result of the wrong
            // type into null, which then throws the same exception as a missing module.
            return inject.modules.firstOrNull { it.type == FMPDatabase.Builder::class }?.get() as? FMPDatabase.Builder
                ?: throw IllegalStateException("Class ${FMPDatabase.Builder::class} not provided")
        }

    override val file: FMPFile.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPFile.Builder::class.simpleName}")
            // Same lookup as database, keyed on FMPFile.Builder.
            return inject.modules.firstOrNull { it.type == FMPFile.Builder::class }?.get() as? FMPFile.Builder
                ?: throw IllegalStateException("Class ${FMPFile.Builder::class} not provided")
        }

    /**
     * Taken from the context directly: no log line, and no exception for a missing module.
     */
    override val log: FMPLog
        get() = context.log

    override val push: FMPPush.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPPush.Builder::class.simpleName}")
            // Same lookup as database, keyed on FMPPush.Builder.
            return inject.modules.firstOrNull { it.type == FMPPush.Builder::class }?.get() as? FMPPush.Builder
                ?: throw IllegalStateException("Class ${FMPPush.Builder::class} not provided")
        }

    override val query: FMPQuery.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPQuery.Builder::class.simpleName}")
            // Same lookup as database, keyed on FMPQuery.Builder.
            return inject.modules.firstOrNull { it.type == FMPQuery.Builder::class }?.get() as? FMPQuery.Builder
                ?: throw IllegalStateException("Class ${FMPQuery.Builder::class} not provided")
        }

    override val resource: FMPResource.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPResource.Builder::class.simpleName}")
            // Same lookup as database, keyed on FMPResource.Builder.
            return inject.modules.firstOrNull { it.type == FMPResource.Builder::class }?.get() as? FMPResource.Builder
                ?: throw IllegalStateException("Class ${FMPResource.Builder::class} not provided")
        }

    override val table: FMPTable.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPTable.Builder::class.simpleName}")
            // Same lookup as database, keyed on FMPTable.Builder.
            return inject.modules.firstOrNull { it.type == FMPTable.Builder::class }?.get() as? FMPTable.Builder
                ?: throw IllegalStateException("Class ${FMPTable.Builder::class} not provided")
        }

    override val transaction: FMPTransaction.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPTransaction.Builder::class.simpleName}")
            // Same lookup as database, keyed on FMPTransaction.Builder.
            return inject.modules.firstOrNull { it.type == FMPTransaction.Builder::class }?.get() as? FMPTransaction.Builder
                ?: throw IllegalStateException("Class ${FMPTransaction.Builder::class} not provided")
        }

    override val user: FMPUser
        get() = context.user

    override val util: FMPUtil
        get() = context.util

    override val web: FMPWeb.Builder
        get() {
            val inject: Inject = context.di
            Util.log(inject, "get() ${FMPWeb.Builder::class.simpleName}")
            // Same lookup as database, keyed on FMPWeb.Builder.
            return inject.modules.firstOrNull { it.type == FMPWeb.Builder::class }?.get() as? FMPWeb.Builder
                ?: throw IllegalStateException("Class ${FMPWeb.Builder::class} not provided")
        }

}
