/*
 * Checks sign-in, tokens, password change, revocation, wiping and error reporting of the user
 * object against the in-process server. Each test starts its own Platform. Later SDK instances
 * built on the same storage show what the first instance stored. Failures are read from each
 * result's exception, never from a throw. Two cases use a stopped server or a separate local HTTP
 * server, to show offline and licence behaviour.
 */
package ru.zallanix.fmp

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.exception.LicenseException
import ru.zallanix.fmp.exception.NoCredentialsException
import ru.zallanix.fmp.exception.UnauthorizedException
import ru.zallanix.fmp.exception.UserDisabledException

@RunWith(RobolectricTestRunner::class)
class UserTest {

    /**
     * Sorting makes the comparison independent of the order the server returns.
     */
    private fun FMP.resourceNames() = user.getResources().result.map { it.name }.sorted()

    @Test
    fun authWithPassword() = Platform().use { platform ->
        val fmp = platform.fmp()
        // Before sign-in there is no policy, and the level reads NONE.
        assertEquals(FMPLog.Level.NONE, fmp.log.level)
        val auth = fmp.user.auth(Platform.PASSWORD)
        assertTrue("${auth.exception}", auth.status)
        assertEquals(listOf("goods", "stores"), fmp.resourceNames())
        // AUTH: служба политики загружает политику журнала
        repeat(50) { if (fmp.log.level == FMPLog.Level.NONE) Thread.sleep(100) }
        assertEquals(FMPLog.Level.DEBUG, fmp.log.level)
    }

    @Test
    fun authFromStoredTokenInNewInstance() = Platform().use { platform ->
        val first = platform.signedIn()
        val fmp = platform.fmp()
        // A second instance on the same storage signs in without a password, from the credentials
        // the first instance stored, and must get a token of its own.
        val auth = fmp.user.auth()
        assertTrue("${auth.exception}", auth.status)
        assertTrue(fmp.user.token.isNotEmpty())
        assertNotEquals(first.user.token, fmp.user.token)
    }

    @Test
    fun nearExpiryTokenIsRefreshedInsideDownload() = Platform().use { platform ->
        // клиент считает токен истёкшим за 1000 с до exp: этот проживёт у него не дольше 2 с
        platform.server.tokenLifetime = 1002
        val fmp = platform.signedIn()
        // Tokens issued after this point live an hour again, so the refreshed token stays valid
        // for the rest of the test.
        platform.server.tokenLifetime = 3600
        val old = fmp.user.token
        // 2.1 s passes the 2 s that the first token lasts for the client.
        Thread.sleep(2100)
        // запрос схемы сам обновляет токен, а обновление снова загружает схему: без взаимной блокировки
        val download = fmp.user.downloadResources()
        assertTrue("${download.exception}", download.status)
        assertNotEquals(old, fmp.user.token)
        assertEquals(listOf("goods", "stores"), fmp.resourceNames())
    }

    @Test
    fun tokenExpirationIsThatOfRefreshToken() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val now = System.currentTimeMillis() / 1000
        val exp = fmp.user.getTokenExpiration().result
        // Accepts 29 to 31 days from now; now is in seconds, matching the expiration.
        assertTrue("$exp", exp in now + 29 * 24 * 3600..now + 31 * 24 * 3600)
    }

    @Test
    fun changePassword() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val change = fmp.user.changePassword(Platform.PASSWORD, "N3w-pass")
        assertTrue("${change.exception}", change.status)
        // Fresh instances show that the new password works and the old one is rejected.
        assertTrue(platform.fmp().user.auth("N3w-pass").status)
        assertTrue(platform.fmp().user.auth(Platform.PASSWORD).exception is UnauthorizedException)
    }

    @Test
    fun revokeDropsTokens() = Platform().use { platform ->
        val fmp = platform.signedIn()
        assertTrue(fmp.user.revoke().status)
        assertEquals("", fmp.user.token)
        // After revoke, auth() without a password fails with NoCredentialsException both here and
        // in a fresh instance, so the stored credentials are gone too.
        assertTrue(fmp.user.auth().exception is NoCredentialsException)
        assertTrue(platform.fmp().user.auth().exception is NoCredentialsException)
    }

    @Test
    fun wipeRemovesTokenCacheAndStorage() = Platform().use { platform ->
        val fmp = platform.signedIn()
        File(fmp.user.cache, "c.txt").writeText("c")
        File(fmp.user.storage, "s.txt").writeText("s")
        assertTrue(fmp.user.wipe().status)
        assertEquals("", fmp.user.token)
        // wipe removes both directories, not just their content.
        assertFalse(File(fmp.user.cache).exists() || File(fmp.user.storage).exists())
        assertTrue(platform.fmp().user.auth().exception is NoCredentialsException)
    }

    @Test
    fun wipeCacheAndWipeStorageEmptyOnlyTheirOwnDirectory() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val cached = File(fmp.user.cache, "c.txt").apply { writeText("c") }
        val stored = File(fmp.user.storage, "dir/s.txt").apply { parentFile.mkdirs(); writeText("s") }
        assertTrue(fmp.user.wipeCache().status)
        assertFalse(cached.exists())
        assertTrue(stored.exists())
        assertTrue(fmp.user.wipeStorage().status)
        assertFalse(File(fmp.user.storage, "dir").exists())
        // wipeStorage empties the storage directory but keeps the directory itself.
        assertTrue(File(fmp.user.storage).exists())
        // auth() still succeeds after both wipes, so the stored credentials survive them.
        assertTrue(fmp.user.auth().status)
    }

    @Test
    fun resourcesAreListedOffline() = Platform().use { platform ->
        platform.signedIn()
        // The builder is taken before the server stops; the instance it builds later relies only
        // on the storage that sign-in filled.
        val offline = platform.builder()
        platform.server.stop()
        assertEquals(listOf("goods", "stores"), offline.build().resourceNames())
    }

    @Test
    fun errorsComeInTheResult() = Platform().use { platform ->
        assertTrue(platform.fmp().user.auth("wrong").exception is UnauthorizedException)
        // The stub data is expected to mark petrov as disabled.
        assertTrue(platform.fmp("petrov").user.auth(Platform.PASSWORD).exception is UserDisabledException)
        // A fresh Platform storage holds no credentials, so auth() without a password fails.
        assertTrue(platform.fmp().user.auth().exception is NoCredentialsException)
        // This server answers every request with 402 and a licence error body, and auth must
        // report LicenseException.
        val licence = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = """{"code":402,"description":"Licence expired."}""".toByteArray()
                exchange.sendResponseHeaders(402, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val fmp = platform.builder().address("http://127.0.0.1:${licence.address.port}").build()
            assertTrue(fmp.user.auth(Platform.PASSWORD).exception is LicenseException)
        } finally {
            licence.stop(0)
        }
    }
}
