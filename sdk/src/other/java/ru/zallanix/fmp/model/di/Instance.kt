/*
 * Builds and fills the dependency registry that the rest of the SDK resolves its services from. An
 * Instance owns one Module: its init block registers the FMP entry point, the Instance itself and
 * a coroutine scope, and the provide methods later add the model services, one of two sets of FMP
 * builders, and optional overrides for debug encryption or a locale read from JSON. Each
 * registered lambda calls module.get when it runs, so its dependencies come from whatever the
 * module holds at that moment. The getValue operator lets code write a delegated property such as
 * "val log: FMPLog by instance" to fetch a registered type.
 */
package ru.zallanix.fmp.model.di

import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Random
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPPush
import ru.zallanix.fmp.FMPQuery
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.exception.SecurityRequirementsException
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.data.Security
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.di.Module.Factory
import ru.zallanix.fmp.model.di.Module.Single
import ru.zallanix.fmp.model.encryption.Encryption
import ru.zallanix.fmp.model.encryption.Hash
import ru.zallanix.fmp.model.encryption.Key
import ru.zallanix.fmp.model.encryption.Keystore
import ru.zallanix.fmp.model.ext.withLocale
import ru.zallanix.fmp.model.fmp.FMPFactory
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.interpolation.Interpolation
import ru.zallanix.fmp.model.locale.Locale
import ru.zallanix.fmp.model.log.Logger
import ru.zallanix.fmp.model.serialization.Encode
import ru.zallanix.fmp.model.serialization.Json
import ru.zallanix.fmp.model.sync.Sync
import ru.zallanix.fmp.model.encryption.AESEncryption
import ru.zallanix.fmp.model.encryption.DebugNoEncryption
import ru.zallanix.fmp.model.encryption.DebugNoKey
import ru.zallanix.fmp.model.encryption.KeystoreWrappedKey
import ru.zallanix.fmp.model.encryption.MessageDigestHash
import ru.zallanix.fmp.model.encryption.PlatformKeystore
import ru.zallanix.fmp.model.database.SQLiteDatabase
import ru.zallanix.fmp.model.http.HttpURLConnectionHTTP
import ru.zallanix.fmp.model.interpolation.SaneInterpolation
import ru.zallanix.fmp.model.log.JournalLogger
import ru.zallanix.fmp.model.serialization.Base64Encode
import ru.zallanix.fmp.model.serialization.KTXJson
import ru.zallanix.fmp.model.fmp.v1.FMPDatabaseV1
import ru.zallanix.fmp.model.fmp.v1.FMPFileV1
import ru.zallanix.fmp.model.fmp.v1.FMPPushV1
import ru.zallanix.fmp.model.fmp.v1.FMPQueryV1
import ru.zallanix.fmp.model.fmp.v1.FMPResourceV1
import ru.zallanix.fmp.model.fmp.v1.FMPTableV1
import ru.zallanix.fmp.model.fmp.v1.FMPTransactionV1
import ru.zallanix.fmp.model.fmp.v1.FMPWebV1
import ru.zallanix.fmp.model.fmp.v2.FMPWebV2

class Instance {

    /**
     * Single registry shared by every registration below; the lambdas reach each other only
     * through it.
     */
    val module = Module()

    /**
     * Первичные классы.
     */
    init {
        // Kotlin runs property initializers and init blocks in declaration order, so this block
        // runs before model, objectsV1 and objectsV2 exist; the provide methods must therefore be
        // called only after construction, never from here. The CoroutineScope lambda builds a new
        // scope on Dispatchers.Default each time it runs.
        module.provide(
            Single(FMP::class) { FMPFactory(this) },

            Single(Instance::class) { this },

            Factory(CoroutineScope::class) { CoroutineScope(Dispatchers.Default) }
        )
    }

    fun provideModels() {
        Util.log(this, "provideModels()")
        // The spread operator passes each array entry as a separate vararg argument.
        module.provide(*this.model)
    }

    fun provideObjectsV1() {
        Util.log(this, "provideObjectsV1()")
        module.provide(*this.objectsV1)
    }

    fun provideObjectsV2() {
        Util.log(this, "provideObjectsV2()")
        // objectsV2 registers the same builder types as objectsV1, so calling both means the
        // second set is offered for the same keys.
        module.provide(*this.objectsV2)
    }

    fun provideDebugNoEncryption() {
        Util.log(this, "provideDebugNoEncryption()")
        //  Дополнительный метод, который подменяет шифрование и ключ на пустышки.
        module.provide(
            Factory(Encryption.Builder::class) { DebugNoEncryption.Builder() },
            Single(Key::class) { DebugNoKey() },
            force = true
        )
    }

    fun provideLocale(json: String) {
        Util.log(this, "provideLocale()")

        // The JSON string is captured by the lambda and parsed by Locale.fromJson only when the
        // lambda runs; force = true lets it take the place of the default Locale from
        // provideModels.
        module.provide(
            Single(Locale::class) {
                Locale.fromJson(
                    module.get<Instance>(),
                    json
                )
            },
            force = true
        )
    }

    /**
     * Служба подготовки ГПСЧ.
     */
    private fun prepareSecureRandom(): Random {
        // Delegated locals call getValue on each read, so security is looked up only when
        // SecureRandom fails, and log only when the warning is written.
        val security: Security by this
        val log: FMPLog by this
        return try {
            //  Используем криптостойкий генератор.
            SecureRandom()
        } catch (e: NoSuchAlgorithmException) {

            // With strict set, a missing algorithm ends in SecurityRequirementsException; with
            // strict unset, the code goes on to the warning and a plain Random.
            if (security.strict) {

                //  В строгом режиме безопасности - выбросим исключение.
                throw SecurityRequirementsException(this, e)
            }

            //  Используем простой генератор и предупреждаем в журнале.
            log.warning("W0004: " + withLocale("W0004-secure-random-error"))

            // java.util.Random is not cryptographically strong, yet it becomes the value the
            // Random registration yields.
            Random()
        }
    }

    /**
     * Стандартные модельные классы.
     */
    private val model = arrayOf(
        Single(Hash::class) { MessageDigestHash() },
        Single(Interpolation::class) { SaneInterpolation() },
        Single(Key::class) { KeystoreWrappedKey(module.get<Instance>()) },
        Single(Keystore::class) { PlatformKeystore() },
        Single(Locale::class) { Locale.default(module.get<Instance>()) },
        Single(Logger::class) { JournalLogger() },
        Single(Random::class) { prepareSecureRandom() },
        Single(Sync::class) { Sync() },
        Factory(Database.Builder::class) {
            // module.get<Key>() runs whenever this lambda runs, so the builder gets whichever Key
            // is registered then: KeystoreWrappedKey normally, DebugNoKey once
            // provideDebugNoEncryption has replaced it.
            SQLiteDatabase.Builder(module.get<Key>())
        },
        Factory(Encode.Builder::class) { Base64Encode.Builder() },
        Factory(Encryption.Builder::class) {
            // The AES builder takes the Keystore, not the Key registration, so only the forced
            // DebugNoEncryption.Builder takes its place.
            AESEncryption.Builder(module.get<Keystore>()) },
        Factory(HTTP.Builder::class) {
            HttpURLConnectionHTTP.Builder(module.get<Instance>())
        },
        Factory(Json.Builder::class) { KTXJson.Builder() }
    )

    /**
     * Стандартные объекты первой версии.
     */
    private val objectsV1 = arrayOf(
        Factory(FMPDatabase.Builder::class) {
            // Every FMP builder receives the Instance so that it can resolve its own dependencies
            // from the same module.
            FMPDatabaseV1.Builder(module.get<Instance>())
        },
        Factory(FMPFile.Builder::class) {
            FMPFileV1.Builder(module.get<Instance>())
        },
        Factory(FMPPush.Builder::class) {
            FMPPushV1.Builder(module.get<Instance>()) },
        Factory(FMPQuery.Builder::class) {
            FMPQueryV1.Builder(module.get<Instance>()) },
        Factory(FMPResource.Builder::class) {
            FMPResourceV1.Builder(module.get<Instance>())
        },
        Factory(FMPTable.Builder::class) {
            FMPTableV1.Builder(module.get<Instance>())
        },
        Factory(FMPTransaction.Builder::class) {
            FMPTransactionV1.Builder(module.get<Instance>())
        },
        Factory(FMPWeb.Builder::class) {
            FMPWebV1.Builder(module.get<Instance>())
        }
    )

    /**
     * Стандартные объекты второй версии.
     */
    private val objectsV2 = arrayOf(
        Factory(FMPDatabase.Builder::class) {
            FMPDatabaseV1.Builder(module.get<Instance>())
        },
        Factory(FMPFile.Builder::class) {
            FMPFileV1.Builder(module.get<Instance>())
        },
        Factory(FMPPush.Builder::class) {
            FMPPushV1.Builder(module.get<Instance>()) },
        Factory(FMPQuery.Builder::class) {
            FMPQueryV1.Builder(module.get<Instance>()) },
        Factory(FMPResource.Builder::class) {
            FMPResourceV1.Builder(module.get<Instance>())
        },
        Factory(FMPTable.Builder::class) {
            FMPTableV1.Builder(module.get<Instance>())
        },
        Factory(FMPTransaction.Builder::class) {
            FMPTransactionV1.Builder(module.get<Instance>())
        },
        Factory(FMPWeb.Builder::class) {
            // This is the only entry that differs from objectsV1; every other builder in this set
            // is still the V1 one.
            FMPWebV2.Builder(module.get<Instance>())
        }
    )

    //  Делегат для получения зарегистрированных классов.
    inline operator fun <reified T : Any> getValue(source: Any?, property: KProperty<*>): T = module.get<T>()

}
