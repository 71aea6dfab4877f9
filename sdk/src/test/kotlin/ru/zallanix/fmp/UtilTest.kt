/*
 * Checks the SDK's utility calls against the Platform test fixture: the connection check and
 * server info, the reported version, failed results for an unreachable address, invalid SQL and a
 * web builder without a resource, and certificate checking over https. Each test opens its
 * Platform in use so it is closed afterwards, and reaches the SDK through fmp() or builder(). Most
 * failures come back as a result whose status is false and whose exception holds the cause; only
 * the web builder throws.
 */
package ru.zallanix.fmp

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.exception.NetworkIOException
import ru.zallanix.fmp.exception.SQLException
import ru.zallanix.fmp.exception.StateException

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    fun connectionAndServerInfo() = Platform().use { platform ->
        val util = platform.fmp().util
        assertTrue(util.checkConnection().result)
        val info = util.getServerInfo().result
        assertEquals("2.4.0", info.platform.version)
        assertEquals(listOf("v1", "v2"), info.api.map { it.version })
    }

    @Test
    fun versionIsTheBuildVersion() = Platform().use { platform ->
        assertEquals(FMPBuildConfig.VERSION, platform.fmp().util.version)
    }

    /** An unreachable server, bad SQL and a web request without a resource. */
    @Test
    fun errorPaths(): Unit = Platform().use { platform ->
        val offline = platform.builder().address("http://127.0.0.1:1").build().util.checkConnection()
        // Nothing normally listens on port 1 of the loopback address, so the connection fails and
        // the check reports this through status and exception instead of throwing.
        assertFalse(offline.status)
        assertTrue("${offline.exception}", offline.exception is NetworkIOException)

        val fmp = platform.fmp()
        val database = fmp.database.path("${platform.storage}/bad.db").build()
        // The incomplete statement fails inside query, which returns a failed result rather than
        // throwing.
        val bad = database.query("CREATE TABLE")
        assertFalse(bad.status)
        assertTrue("${bad.exception}", bad.exception is SQLException)

        assertThrows(StateException::class.java) { fmp.web.build() }
    }

    /** Over https the server certificate is checked, against the given one or, with certCheck(false), the system's. */
    @Test
    fun httpsChecksTheServerCertificate() = Platform().use { platform ->
        val dir = Files.createTempDirectory("tls").toFile()
        fun keytool(vararg args: String) = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args,
            "-keystore", "$dir/server.p12", "-storepass", "secret", "-alias", "server").start().waitFor()
        keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
        keytool("-exportcert", "-rfc", "-file", "$dir/server.pem")
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, "secret".toCharArray()) } }, "secret".toCharArray())
        }
        // Port 0 lets the system pick a free port, which is read back later through
        // server.address.port.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            // Each path answers 200 with no body, as -1 means, so only the TLS handshake decides
            // whether the check succeeds.
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        try {
            fun check(builder: FMP.Builder) = builder.address("https://127.0.0.1:${server.address.port}").build().util.checkConnection()
            assertTrue(check(platform.builder().cert(File(dir, "server.pem").readBytes())).result)
            // The system trust store doesn't hold this self-signed certificate, so the handshake
            // fails.
            assertFalse(check(platform.builder().certCheck(false)).result)
        } finally {
            // This is in finally so the server stops even when an assertion fails; 0 means there
            // is no wait for open exchanges.
            server.stop(0)
        }
    }
}
