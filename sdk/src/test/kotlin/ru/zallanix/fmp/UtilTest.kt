package ru.zallanix.fmp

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
        assertFalse(offline.status)
        assertTrue("${offline.exception}", offline.exception is NetworkIOException)

        val fmp = platform.fmp()
        val database = fmp.database.path("${platform.storage}/bad.db").build()
        val bad = database.query("CREATE TABLE")
        assertFalse(bad.status)
        assertTrue("${bad.exception}", bad.exception is SQLException)

        assertThrows(StateException::class.java) { fmp.web.build() }
    }
}
