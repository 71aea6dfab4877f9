/*
 * Tests the local database through its builder: a full open, create, insert, select, close and
 * drop on one file, ATTACH of a second file with a join across both, and the FMPSync per-path lock
 * under eight threads.
 */
package ru.zallanix.fmp

import java.io.File
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.model.fmp.FMPSync

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Test
    fun openQuerySelectCloseDrop() = Platform().use { platform ->
        val database = platform.fmp().database.path("${platform.storage}/notes.db").build()
        assertTrue(database.open().result)
        assertTrue(database.query("CREATE TABLE notes (id INTEGER, text TEXT)").result)
        assertTrue(database.query("INSERT INTO notes VALUES (1, 'first')").result)
        // select returns every value as a string, so the integer 1 comes back as "1".
        assertEquals(listOf(mapOf("id" to "1", "text" to "first")), database.select("SELECT * FROM notes").result)
        assertTrue(database.close().result)
        assertTrue(database.drop().result)
        assertFalse(File(database.path).exists())
    }

    @Test
    fun attachAndSelectAcrossBoth() = Platform().use { platform ->
        val fmp = platform.fmp()
        val goods = fmp.database.path("${platform.storage}/goods.db").build()
        val stores = fmp.database.path("${platform.storage}/stores.db").build()
        // query opens a closed database itself, so no open() is called first.
        goods.query("CREATE TABLE goods (name TEXT, store_id INTEGER)")
        goods.query("INSERT INTO goods VALUES ('Milk', 1)")
        stores.query("CREATE TABLE stores (id INTEGER, city TEXT)")
        stores.query("INSERT INTO stores VALUES (1, 'Moscow')")
        assertTrue(goods.attach(listOf(stores)).result)
        // The attached database is addressed by its name, the file name from its path, as the
        // schema prefix.
        val rows = goods.select("SELECT g.name, s.city FROM goods g JOIN ${stores.name}.stores s ON s.id = g.store_id")
        assertTrue("${rows.exception}", rows.status)
        assertEquals(listOf(mapOf("name" to "Milk", "city" to "Moscow")), rows.result)
    }

    /** The path lock that every write takes: threads that ask for it at once hold it one by one. */
    @Test
    fun pathLockIsHeldByOneThreadAtATime() {
        val sync = FMPSync()
        // The barrier lines all eight threads up before each of the ten rounds, so they ask for
        // the lock together.
        val round = CyclicBarrier(8)
        val holders = AtomicInteger()
        val most = AtomicInteger()
        List(8) {
            thread {
                repeat(10) {
                    round.await()
                    sync.lock("notes.db")
                    // Keeps the highest count of threads inside the lock at once; the sleep holds
                    // each one there long enough for an overlap to show.
                    most.accumulateAndGet(holders.incrementAndGet(), ::maxOf)
                    Thread.sleep(1)
                    holders.decrementAndGet()
                    sync.unlock("notes.db")
                }
            }
        }.forEach { it.join() }
        // Any overlap would have pushed this above 1.
        assertEquals(1, most.get())
    }
}
