/*
 * Builds the dependency bindings that the SDK resolves through Inject. The constructor registers
 * the FMPContext and a CoroutineScope binding right away. Model services, the V1 or V2 builder
 * sets and a debug encryption override are only kept as sets until a matching provide method hands
 * them to the container. Each lambda calls di.get() only when its binding is resolved, so the
 * types it needs must be registered by then, not when the set is built.
 */
package ru.zallanix.fmp.model.di

import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPPush
import ru.zallanix.fmp.FMPQuery
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.exception.SecurityRequirementsException
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.database.SQLiteDatabase
import ru.zallanix.fmp.model.encryption.AESEncryption
import ru.zallanix.fmp.model.encryption.DebugNoEncryption
import ru.zallanix.fmp.model.encryption.DebugNoKey
import ru.zallanix.fmp.model.encryption.Encryption
import ru.zallanix.fmp.model.encryption.Hash
import ru.zallanix.fmp.model.encryption.Key
import ru.zallanix.fmp.model.encryption.Keystore
import ru.zallanix.fmp.model.encryption.KeystoreWrappedKey
import ru.zallanix.fmp.model.encryption.MessageDigestHash
import ru.zallanix.fmp.model.encryption.PlatformKeystore
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.fmp.v1.FMPDatabaseV1
import ru.zallanix.fmp.model.fmp.v1.FMPFileV1
import ru.zallanix.fmp.model.fmp.v1.FMPPushV1
import ru.zallanix.fmp.model.fmp.v1.FMPQueryV1
import ru.zallanix.fmp.model.fmp.v1.FMPResourceV1
import ru.zallanix.fmp.model.fmp.v1.FMPTableV1
import ru.zallanix.fmp.model.fmp.v1.FMPTransactionV1
import ru.zallanix.fmp.model.fmp.v1.FMPWebV1
import ru.zallanix.fmp.model.fmp.v2.FMPWebV2
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.http.HttpURLConnectionHTTP
import ru.zallanix.fmp.model.interpolation.Interpolation
import ru.zallanix.fmp.model.interpolation.SaneInterpolation
import ru.zallanix.fmp.model.log.JournalLogger
import ru.zallanix.fmp.model.log.Logger
import ru.zallanix.fmp.model.serialization.Base64Encode
import ru.zallanix.fmp.model.serialization.Encode
import ru.zallanix.fmp.model.serialization.KTXJson
import ru.zallanix.fmp.model.serialization.Json
import ru.zallanix.fmp.model.Util

/**
 * Open, so a subclass can override any provide method. Construction alone already pushes the
 * context and scope bindings into di.
 */
internal open class Module(private val context: FMPContext, internal val di: Inject) {
    /**
     * Runs before the property initializers below. Only the two bindings in this block reach di
     * before a provide method is called.
     */
    init {
        di.provide(
            setOf(
                Inject.Single(FMPContext::class) { context },
                Inject.Factory(CoroutineScope::class) { CoroutineScope(Dispatchers.Default) },
            )
        )
    }

    /**
     * Holds the bindings for the services and low-level builders shared by both object sets. The
     * Random entry defers prepareSecureRandom, so its fallback or exception happens only when
     * Random is first resolved.
     */
    private val model =
        setOf(
            Inject.Single(Keystore::class) { PlatformKeystore() },
            Inject.Single(Key::class) { KeystoreWrappedKey(di.get()) },
            Inject.Single(Hash::class) { MessageDigestHash() },
            Inject.Single(Interpolation::class) { SaneInterpolation() },
            Inject.Single(Logger::class) { JournalLogger() },
            Inject.Single(Random::class) { prepareSecureRandom() },

            // builders are created anew on every request
            Inject.Factory(HTTP.Builder::class) { HttpURLConnectionHTTP.Builder(di.get()) },
            Inject.Factory(Database.Builder::class) { SQLiteDatabase.Builder(di.get()) },
            Inject.Factory(Encryption.Builder::class) { AESEncryption.Builder(di.get()) },
            Inject.Factory(Json.Builder::class) { KTXJson.Builder() },
            Inject.Factory(Encode.Builder::class) { Base64Encode.Builder() },
        )

    /**
     * Maps every public FMP builder interface to its V1 implementation.
     */
    private val objectsV1 =
        setOf(
            Inject.Factory(FMPDatabase.Builder::class) { FMPDatabaseV1.Builder(di.get()) },
            Inject.Factory(FMPFile.Builder::class) { FMPFileV1.Builder(di.get()) },
            Inject.Factory(FMPPush.Builder::class) { FMPPushV1.Builder(di.get()) },
            Inject.Factory(FMPQuery.Builder::class) { FMPQueryV1.Builder(di.get()) },
            Inject.Factory(FMPResource.Builder::class) { FMPResourceV1.Builder(di.get()) },
            Inject.Factory(FMPTable.Builder::class) { FMPTableV1.Builder(di.get()) },
            Inject.Factory(FMPTransaction.Builder::class) { FMPTransactionV1.Builder(di.get()) },
            Inject.Factory(FMPWeb.Builder::class) { FMPWebV1.Builder(di.get()) },
        )

    /**
     * Is identical to objectsV1 except for FMPWeb.Builder, which resolves to FMPWebV2.Builder.
     * Every other builder stays on V1.
     */
    private val objectsV2 =
        setOf(
            Inject.Factory(FMPDatabase.Builder::class) { FMPDatabaseV1.Builder(di.get()) },
            Inject.Factory(FMPFile.Builder::class) { FMPFileV1.Builder(di.get()) },
            Inject.Factory(FMPPush.Builder::class) { FMPPushV1.Builder(di.get()) },
            Inject.Factory(FMPQuery.Builder::class) { FMPQueryV1.Builder(di.get()) },
            Inject.Factory(FMPResource.Builder::class) { FMPResourceV1.Builder(di.get()) },
            Inject.Factory(FMPTable.Builder::class) { FMPTableV1.Builder(di.get()) },
            Inject.Factory(FMPTransaction.Builder::class) { FMPTransactionV1.Builder(di.get()) },
            Inject.Factory(FMPWeb.Builder::class) { FMPWebV2.Builder(di.get()) },
        )

    /**
     * Registers the model set. This must happen before a builder from either object set is
     * resolved if that builder's di.get() needs one of these services.
     */
    open fun provideModels() {
        Util.log(this, "provideModels()")

        di.provide(model)
    }

    /**
     * Registers the V1 builders. It and provideObjectsV2 bind the same eight builder types.
     */
    open fun provideObjectsV1() {
        Util.log(this, "provideObjectsV1()")

        di.provide(objectsV1)
    }

    /**
     * Registers the V2 variant, which swaps only the web builder.
     */
    open fun provideObjectsV2() {
        Util.log(this, "provideObjectsV2()")

        di.provide(objectsV2)
    }

    /**
     * Rebinds Encryption.Builder and Key, the same two types the model set binds, to debug
     * classes. It passes true as the second argument to provide.
     */
    open fun provideDebugNoEncryption() {
        Util.log(this, "provideDebugNoEncryption()")

        di.provide(
            setOf(
                Inject.Factory(Encryption.Builder::class) { noEncryptionBuilder() },
                Inject.Single(Key::class) { noEncryptionKey() }),
            true
        )
    }

    private fun noEncryptionBuilder(): Encryption.Builder = DebugNoEncryption.Builder()

    private fun noEncryptionKey(): Key = DebugNoKey()

    /**
     * Tries the platform SecureRandom first. If that throws NoSuchAlgorithmException, strict mode
     * rethrows the error wrapped in SecurityRequirementsException. Otherwise the method logs a
     * warning and returns a plain java.util.Random.
     */
    private fun prepareSecureRandom(): Random = try {
        SecureRandom()
    } catch (e: NoSuchAlgorithmException) {
        // With strictSecurityRequirements true, resolving Random fails instead of falling back.
        // The exception surfaces at whichever di.get() first resolves Random.
        if (context.strictSecurityRequirements)
            throw SecurityRequirementsException(e)

        context.log.warning("Не удалось получить безопасный SecureRandom. Запретите использование небезопасного через FMP.Builder.strictSecurityRequirements(true)")
        // This branch is reached only when strict mode is off, after the warning has been logged
        // through context.log.
        Random()
    }
}
