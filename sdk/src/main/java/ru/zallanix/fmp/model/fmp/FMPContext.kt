/*
 * Holds one shared context of configuration and services: the di container, an I/O dispatcher,
 * sync state and connection settings that other classes read through the instance they are given,
 * as KeystoreWrappedKey reads di and storageRoot. The init block builds module from this context
 * and di, which works because di is declared, and so initialized, above it.
 */
package ru.zallanix.fmp.model.fmp

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.FMPUtil
import ru.zallanix.fmp.model.analytics.AnalyticsStorage
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.di.Module
import ru.zallanix.fmp.model.service.ServiceManager

class FMPContext {

    val di = Inject()

    val dispatcher: CoroutineDispatcher = Dispatchers.IO
    internal val sync = FMPSync()
    internal var module: Module
    /**
     * Each lateinit property below throws UninitializedPropertyAccessException if it is read
     * before something assigns it.
     */
    lateinit var cache: String
    lateinit var database: Database
    lateinit var log: FMPLog
    lateinit var analyticsStorage: AnalyticsStorage
    lateinit var policy: FMPPolicy
    lateinit var services: ServiceManager
    lateinit var storage: String
    lateinit var user: FMPUser
    lateinit var util: FMPUtil

    var address: String = ""
    var api: FMP.API = FMP.API.V1
    var deviceID: String = ""
    var environment: String = ""
    var project: String = ""
    var storageRoot: String = ""
    var cert: ByteArray? = null
    var certCheck: Boolean = true
    var headers: Map<String, String> = mapOf()
    var requestTimeout: Int = 0
    var retryCount: Int = 0
    var retryInterval: Int = 0
    var strictSecurityRequirements = false

    init {
        module = Module(this, di)
    }
}
