package ru.zallanix.fmp

import java.io.File
import java.nio.file.Files
import ru.zallanix.fmp.stub.keystore.AndroidKeyStoreProvider
import ru.zallanix.fmp.stub.server.Server

/**
 * The host's part for the tests: the in-process platform server on stubs/data.json (or [data]),
 * the keystore stand-in, and an SDK built against them.
 */
class Platform(data: String = File("../stubs/data.json").readText()) : AutoCloseable {

    /**
     * Each Platform starts its own server on a fresh temporary directory, so no state carries over
     * between tests.
     */
    val server = Server(data, Files.createTempDirectory("server").toFile()).start()

    /**
     * Every SDK built from one Platform shares this storage, so a second instance can find what
     * the first one stored, such as its token.
     */
    val storage: String = Files.createTempDirectory("fmp").toString()

    init {
        // Installed before any SDK can be built from this Platform.
        AndroidKeyStoreProvider.install()
    }

    fun builder(username: String = USER, api: FMP.API = FMP.API.V1): FMP.Builder = FMP.Builder()
        .api(api)
        .address(server.address)
        .environment("test")
        .project("demo")
        .username(username)
        .deviceID("device-1")
        .storage(storage)

    fun fmp(username: String = USER, api: FMP.API = FMP.API.V1): FMP = builder(username, api).build()

    /** An SDK signed in as [USER]. */
    fun signedIn(api: FMP.API = FMP.API.V1): FMP = fmp(api = api).also {
        val auth = it.user.auth(PASSWORD)
        check(auth.status) { "auth failed: ${auth.exception}" }
    }

    /**
     * Only the server is stopped; the temporary directories are left in place.
     */
    override fun close() = server.stop()

    companion object {
        const val USER = "ivanov"
        const val PASSWORD = "Passw0rd!"
    }
}
