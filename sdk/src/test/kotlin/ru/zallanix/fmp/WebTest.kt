/*
 * Sends FMPWeb requests to the Platform and checks the JSON echo it returns of the method, URI,
 * headers and body it received. A signed-in FMP builds a client bound to the goods resource. The
 * tests cover API v1, API v2, a client rebuilt from a built one, and v2 falling back to v1.
 */
package ru.zallanix.fmp

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebTest {

    /** The server's echo of what it received. */
    private fun FMPWeb.echo(): JsonObject = request().let { result ->
        assertTrue("${result.exception}", result.status)
        Json.parseToJsonElement(result.result.data.decodeToString()).jsonObject
    }

    /**
     * getValue throws on a missing key, and content gives the string without its JSON quotes.
     */
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun requestOnV1() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val result = fmp.web
            .resource(fmp.resource.name("goods").build())
            .method(FMPWeb.Method.POST)
            .headers(mapOf("X-Test" to "1"))
            .data("hello".toByteArray())
            .path("items?q=1")
            .build()
            .request()
        val response = result.result
        assertTrue("${result.exception}", result.status)
        assertEquals(200, response.status)
        // Header names come back with only their first letter capitalised, hence Content-type here
        // and X-test below for the X-Test that was sent.
        assertEquals("application/json", response.headers["Content-type"])
        assertEquals(5L, response.stats.uploadSize)
        val echo = Json.parseToJsonElement(response.data.decodeToString()).jsonObject
        assertEquals("POST", echo.text("method"))
        // The path is placed after /api/v1/web/<resource>/ with its query kept.
        assertEquals("/api/v1/web/goods/items?q=1", echo.text("uri"))
        assertEquals("1", echo.getValue("headers").jsonObject.text("X-test"))
        assertEquals("hello", echo.text("body"))
    }

    @Test
    fun requestOnV2AndItsRebuild() = Platform().use { platform ->
        val fmp = platform.signedIn(FMP.API.V2)
        val web = fmp.web.resource(fmp.resource.name("goods").build()).path("/items").build()
        // The leading slash of /items adds no second slash to the URI.
        assertEquals("/api/v2/web/goods/items", web.echo().text("uri"))
        assertEquals("/api/v2/web/goods/items", web.rebuild().build().echo().text("uri"))
    }

    /**
     * The copied data lists only v1. The replace only works if the file has that exact spelling,
     * and the relative path depends on the working directory.
     */
    @Test
    fun v2FallsBackToV1WhenServerAnswers404() =
        Platform(File("../stubs/data.json").readText().replace("[\"v1\", \"v2\"]", "[\"v1\"]")).use { platform ->
            val fmp = platform.signedIn(FMP.API.V2)
            val web = fmp.web.resource(fmp.resource.name("goods").build()).path("/items").build()
            assertEquals("/api/v1/web/goods/items", web.echo().text("uri"))
        }
}
