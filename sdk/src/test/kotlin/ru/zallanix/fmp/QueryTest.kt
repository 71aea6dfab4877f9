/*
 * Checks the query builder in two ways: the SQL text it composes from resource tables, and a join
 * that is downloaded and then read through transactions. A table is named after its resource and
 * its own name, so the goods table of resource goods appears as goods_goods in SQL.
 */
package ru.zallanix.fmp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.exception.NotFoundException

@RunWith(RobolectricTestRunner::class)
class QueryTest {

    /**
     * Builds the table named like the resource, so resource goods gives goods_goods.
     */
    private fun FMP.table(resource: FMPResource) = table.name(resource.name).resource(resource).build()

    @Test
    fun composesSql() = Platform().use { platform ->
        val fmp = platform.fmp()
        val goods = fmp.table(fmp.resource.name("goods").build())
        val stores = fmp.table(fmp.resource.name("stores").build())
        // mapOf keeps insertion order, so ORDER BY lists n before city; limit(10, 5) gives LIMIT
        // 10 OFFSET 5, and join with no type gives INNER JOIN.
        val query = fmp.query.select("city, count(*) AS n").from(goods)
            .join(stores).on("goods_goods.store_id = stores_stores.id").where("price > 50")
            .group("city").having("n > 0").order(mapOf("n" to FMPQuery.Order.DESC, "city" to FMPQuery.Order.ASC))
            .limit(10, 5).build()
        assertEquals("SELECT city, count(*) AS n FROM goods_goods INNER JOIN stores_stores ON goods_goods.store_id = stores_stores.id" +
                " WHERE price > 50 GROUP BY city HAVING n > 0 ORDER BY n DESC, city ASC LIMIT 10 OFFSET 5", query.query)
        // A LEFT join with using("id") writes the column in parentheses after USING.
        val using = fmp.query.select("*").from(goods).join(stores, FMPQuery.Join.LEFT).using("id").build()
        assertEquals("SELECT * FROM goods_goods LEFT JOIN stores_stores USING (id)", using.query)
    }

    @Test
    fun downloadsAndReadsAJoinTwice() = Platform().use { platform ->
        val fmp = platform.signedIn()
        // filter(true) lets the query's WHERE term on goods become a filter for the download.
        val goods = fmp.resource.name("goods").filter(true).build()
        val stores = fmp.resource.name("stores").build()
        val transaction = fmp.transaction.resource(goods).build()
        val query = fmp.query.select("goods_goods.name AS good, stores_stores.name AS store")
            .from(fmp.table(goods)).join(fmp.table(stores)).on("goods_goods.store_id = stores_stores.id")
            .where("goods_goods.store_id = 1").order(mapOf("good" to FMPQuery.Order.ASC))
            .transactions(listOf(transaction)).build()
        val download = query.download()
        assertTrue("${download.exception}", download.status)
        // The transaction given through transactions records the HTTP status of the goods
        // download.
        assertEquals(200, transaction.status.result)
        // Only the goods of store 1 were fetched: the WHERE term became the filter.
        assertEquals(2, goods.database.select("SELECT * FROM goods_goods;").result.size)
        // The second read returns the same rows as the first, so reading leaves the cache as it
        // was.
        repeat(2) {
            val read = query.read()
            assertTrue("${read.exception}", read.status)
            assertEquals(listOf(mapOf("good" to "Bread", "store" to "Central"), mapOf("good" to "Milk", "store" to "Central")), read.result)
        }
    }

    @Test
    fun aFailedDownloadFailsTheQuery() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val missing = fmp.resource.name("missing").build()
        val query = fmp.query.select("*").from(fmp.table(fmp.resource.name("stores").build())).join(fmp.table(missing)).using("id").build()
        val download = query.download()
        assertFalse(download.status)
        // The missing resource's error becomes the exception of the whole query's download result.
        assertTrue("${download.exception}", download.exception is NotFoundException)
    }
}
