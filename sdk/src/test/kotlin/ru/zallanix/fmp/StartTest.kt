/*
 * Checks that building an SDK without signing in gives every API object, for each API version. It
 * also checks that an empty required setting fails the build with that setting's own exception.
 */
package ru.zallanix.fmp

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.exception.AddressRequiredException
import ru.zallanix.fmp.exception.UsernameRequiredException
import ru.zallanix.fmp.stub.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun builder(api: FMP.API = FMP.API.V2): FMP.Builder {
        // The keystore stub is installed before each build, as Platform does.
        AndroidKeyStoreProvider.install()
        return FMP.Builder()
            .api(api)
            .address("http://127.0.0.1:1")
            .environment("TEST")
            .project("prj")
            .username("user")
            .deviceID("device-1")
            .storage(Files.createTempDirectory("fmp").toString())
    }

    @Test
    fun buildGivesEveryObject() {
        // The checks repeat for every value of FMP.API.
        for (api in FMP.API.values()) {
            val fmp = builder(api).build()
            listOf(fmp.file, fmp.log, fmp.push, fmp.query, fmp.resource, fmp.table, fmp.transaction,
                fmp.user, fmp.util, fmp.web, fmp.database).forEach { assertNotNull(it) }
            // The user object keeps the username given to the builder.
            assertEquals("user", fmp.user.username)
        }
    }

    @Test
    fun emptySettingGivesItsException() {
        assertThrows(UsernameRequiredException::class.java) { builder().username("").build() }
        // An address of a single space counts as empty too.
        assertThrows(AddressRequiredException::class.java) { builder().address(" ").build() }
    }
}
