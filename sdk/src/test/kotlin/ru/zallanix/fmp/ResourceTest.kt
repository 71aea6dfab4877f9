/*
 * Tests resource metadata, downloads into the local cache, delta updates after an RPC,
 * transactions, filters and the parsing of server answers. Cached and server rows are both
 * rendered as "fmp_id:name" strings, so their lists compare directly. Two tests run once with the
 * plain download handler and once with the resumable one. Fault cases go through relay, a local
 * HTTP proxy. It forwards every request to the platform server and lets a test rewrite the headers
 * and body of successful /rpc/ answers before the SDK reads them.
 */
package ru.zallanix.fmp

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.exception.DataIntegrityException
import ru.zallanix.fmp.exception.OutdatedSchemaException

@RunWith(RobolectricTestRunner::class)
class ResourceTest {

    /** The goods rows of the cache as "fmp_id:name", by fmp_id. */
    private fun FMPResource.names(fmp: FMP): List<String> {
        // The table's string form is its SQL name, quoted with backticks in the query.
        val table = fmp.table.name("goods").resource(this).build()
        return database.select("SELECT fmp_id, name FROM `$table` ORDER BY fmp_id;").result.map { "${it["fmp_id"]}:${it["name"]}" }
    }

    /**
     * The server's rows for the goods table of resource goods, as the server returns them.
     */
    private fun Platform.names() = server.rows("goods", "goods").map { "${it["fmp_id"]}:${it["name"]}" }

    @Test
    fun metaAndTables() = Platform().use { platform ->
        val goods = platform.signedIn().resource.name("goods").build()
        val meta = goods.meta
        assertTrue("${meta.exception}", meta.status)
        assertEquals("86400", meta.result.lifetime)
        assertEquals(listOf("upsert_rows"), meta.result.input?.tabular?.map { it.name })
        assertEquals(listOf("id", "name", "price", "store_id"), meta.result.output?.single()?.columns?.map { it.name })
        // The third output column, price, keeps REAL as its source type.
        assertEquals(FMPResource.Meta.Source("price", "REAL"), meta.result.output?.single()?.columns?.get(2)?.source)
        assertEquals(listOf("goods_goods"), goods.tables.result.map { it.toString() })
    }

    @Test
    fun downloadFillsTheCache() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val goods = fmp.resource.name("goods").build()
        val progress = mutableListOf<Double>()
        val result = goods.download(onProgress = { progress += it })
        assertTrue("${result.exception}", result.status)
        assertEquals(platform.names(), goods.names(fmp))
        // Progress starts at 0.0 and ends at 1.0.
        assertEquals(listOf(0.0, 1.0), listOf(progress.first(), progress.last()))
        // Sorting changes nothing, so reported progress never goes back.
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun rpcChangesArriveInTheNextDeltaDownload() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val goods = fmp.resource.name("goods").delta(true).build()
        assertTrue(goods.download().status)
        // Nothing changed: the server answers 304 and the cache stays.
        val unchanged = fmp.transaction.resource(goods).build()
        assertTrue(goods.download(unchanged).status)
        assertEquals(304, unchanged.status.result)
        // fmp_id 2 gets a name with escaped quotes, id 106 adds a row and delete_ids [1] removes
        // fmp_id 1, so the next delta yields ids 2 to 6 with 6:Tea last.
        val rpc = goods.rebuild()
            .params("""{"upsert_rows":[{"fmp_id":"2","name":"Rye \"bread\""},{"id":"106","name":"Tea","price":"99","store_id":"3"}],"delete_ids":[1]}""")
            .build().rpc()
        assertTrue("${rpc.exception}", rpc.status)
        val changed = fmp.transaction.resource(goods).build()
        assertTrue(goods.download(changed).status)
        // The status is 200 this time, because the RPC changed the data.
        assertEquals(200, changed.status.result)
        assertEquals(listOf("2:Rye \"bread\"", "3:Cheese", "4:Apples", "5:Coffee", "6:Tea"), goods.names(fmp))
    }

    @Test
    fun transactionsAreListedAndDeleted() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val goods = fmp.resource.name("goods").build()
        val transaction = fmp.transaction.resource(goods).build()
        assertTrue(goods.download(transaction).status)
        assertEquals(listOf(transaction.uuid), goods.transactions.result.map { it.uuid })
        assertTrue(transaction.delete().status)
        // After delete, the transaction's status call reports failure.
        assertFalse(transaction.status.status)
        assertEquals(emptyList<String>(), goods.transactions.result)
    }

    @Test
    fun dropCacheEmptiesTheCache() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val goods = fmp.resource.name("goods").build()
        assertTrue(goods.download().status)
        assertTrue(goods.dropCache().status)
        assertEquals(emptyList<String>(), goods.names(fmp))
    }

    @Test
    fun iterateAsJsonGivesTheCachedRows() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val goods = fmp.resource.name("goods").build()
        assertTrue(goods.download().status)
        // iterateAsJson yields one JSON string per cached row; the test drains it into a list.
        val rows = goods.iterateAsJson(fmp.table.name("goods").resource(goods).build()).result.asSequence().toList()
        assertEquals(5, rows.size)
        assertTrue(rows[0], rows[0].contains("\"name\":\"Milk\""))
    }

    /** Both download handlers: the plain one and the resumable one, which keeps the answer in a file. */
    @Test
    fun filtersNarrowTheLoadAndAnotherFilterReloadsIt() = listOf(false, true).forEach { resume ->
        Platform().use { platform ->
            val fmp = platform.signedIn()
            // resumeDownload selects the handler under test; delta and filter are on for both
            // runs.
            val goods = fmp.resource.name("goods").delta(true).filter(true).resumeDownload(resume).build()
            // A filter list that selects goods rows with the given store_id.
            fun store(id: String) = listOf(FMPResource.FilterTable("goods"), FMPResource.FilterColumn("store_id", id))
            assertTrue(goods.download(filters = store("1")).status)
            assertEquals(listOf("1:Milk", "2:Bread"), goods.names(fmp))
            // The ETag of the other filter is unknown to the server (1013): the cache is loaded anew.
            val page = goods.download(filters = store("2") + FMPResource.FilterOrder("price") + FMPResource.FilterLimit(1))
            assertTrue("resume = $resume: ${page.exception}", page.status)
            // Only 4:Apples remains: the store 1 rows of the first load are gone, and store 2
            // gives the one row that the limit allows.
            assertEquals(listOf("4:Apples"), goods.names(fmp))
        }
    }

    @Test
    fun aWrongHashOrANewerSchemaFailsTheDownload() = Platform().use { platform ->
        var edit: (MutableMap<String, List<String>>, String) -> String = { headers, body ->
            headers["Cache-Hash-Value"] = listOf("goods-Hash%3A" + "0".repeat(32))
            body
        }
        relay(platform.server.address) { headers, body -> edit(headers, body) }.use { relay ->
            val fmp = platform.builder().address(relay.address).build()
            assertTrue(fmp.user.auth(Platform.PASSWORD).status)
            val goods = fmp.resource.name("goods").build()
            val wrongHash = goods.download()
            assertTrue("${wrongHash.exception}", wrongHash.exception is DataIntegrityException)
            // Rows with one value more than the cached schema has columns.
            edit = { _, body -> body.replace("\"row\":[", "\"row\":[\"0\",") }
            val newerSchema = goods.download()
            assertTrue("${newerSchema.exception}", newerSchema.exception is OutdatedSchemaException)
        }
    }

    /**
     * Both handlers: an answer whose last record lacks its separator, and a name whose two-byte
     * letter is cut by the resumable handler's 8 KB reads.
     */
    @Test
    fun lastRecordWithoutSeparatorAndLettersAcrossReads() = listOf(false, true).forEach { resume ->
        Platform().use { platform ->
            var name = ""
            // start is the body index of M. For example, start 100 gives 8091 a's at indexes 100
            // to 8190, so the first Ж (2 bytes in UTF-8) sits at 8191 and 8192, across the
            // 8192-byte read boundary. The name's bytes go in as ISO-8859-1 chars, so the relay's
            // conversion restores them unchanged. removeSuffix strips the final separator and line
            // end.
            val edit = { _: MutableMap<String, List<String>>, body: String ->
                val start = body.indexOf("\"Milk\"") + 1
                name = "a".repeat(8191 - start) + "Ж".repeat(4)
                body.replaceFirst("Milk", name.toByteArray().toString(Charsets.ISO_8859_1)).removeSuffix("\u00FF\r\n")
            }
            relay(platform.server.address, edit).use { relay ->
                val fmp = platform.builder().address(relay.address).build()
                assertTrue(fmp.user.auth(Platform.PASSWORD).status)
                val goods = fmp.resource.name("goods").resumeDownload(resume).build()
                val result = goods.download()
                assertTrue("resume = $resume: ${result.exception}", result.status)
                // The expected rows are the server's rows with Milk replaced by the long name, so
                // both the split letter and the unterminated last record must arrive intact.
                assertEquals(platform.names().map { it.replace("Milk", name) }, goods.names(fmp))
            }
        }
    }

    /** Relays every call to [address], letting [edit] change the headers and body of resource answers. */
    private fun relay(address: String, edit: (MutableMap<String, List<String>>, String) -> String) = object : AutoCloseable {
        // Port 0 lets the system pick a free port, which address reads back.
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val connection = URL(address + exchange.requestURI).openConnection() as HttpURLConnection
                connection.requestMethod = exchange.requestMethod
                // Only the first value of each request header is forwarded.
                exchange.requestHeaders.forEach { (key, values) -> connection.setRequestProperty(key, values.first()) }
                val data = exchange.requestBody.readBytes()
                // doOutput is set only when a body exists, because HttpURLConnection turns a GET
                // with doOutput into a POST.
                if (data.isNotEmpty()) connection.apply { doOutput = true }.outputStream.use { it.write(data) }
                // responseCode sends the request and waits for the status.
                val status = connection.responseCode
                // The null key holds the status line; transfer encoding and length are dropped
                // because the body may change size and sendResponseHeaders sets them again.
                val headers = connection.headerFields.filterKeys { it != null && !it.equals("Transfer-encoding", true) && !it.equals("Content-length", true) }.toMutableMap()
                // For statuses of 400 and up the body comes from errorStream, which may be null
                // and then gives an empty body.
                var body = ((if (status < 400) connection.inputStream else connection.errorStream)?.readBytes() ?: ByteArray(0))
                // ISO-8859-1 maps each byte to one char and back, so the edit sees byte offsets
                // and untouched bytes survive the round trip.
                if ("/rpc/" in exchange.requestURI.path && status == 200) body = edit(headers, body.toString(Charsets.ISO_8859_1)).toByteArray(Charsets.ISO_8859_1)
                headers.forEach { (key, values) -> exchange.responseHeaders[key] = values }
                // A length of -1 tells HttpServer there is no body; otherwise the fixed length is
                // sent.
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val address = "http://127.0.0.1:${server.address.port}"
        override fun close() = server.stop(0)
    }
}
