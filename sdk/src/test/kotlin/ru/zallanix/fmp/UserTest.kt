package ru.zallanix.fmp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserTest {

    @Test
    fun authWithPassword() = Platform().use { platform ->
        val fmp = platform.fmp()
        val auth = fmp.user.auth(Platform.PASSWORD)
        assertTrue("${auth.exception}", auth.status)
        assertEquals(listOf("goods", "stores"), fmp.user.getResources().result.map { it.name }.sorted())
    }
}
