/*
 * Exercises the SDK's log service against the in-process platform server. Each test rewrites
 * policy fields of stubs/data.json, signs an SDK in and waits until the log is enabled. It then
 * checks which lines reach the server's logs, the Robolectric log shadow and the analytics
 * directory in storage. Every SDK that passes through ready, or that a test builds directly, is
 * recorded in started so that the @After hook revokes it. Timing relies on the one-second sending
 * period set by data's defaults: tests sleep 1.5 s or poll with eventually for up to 10 s.
 */
package ru.zallanix.fmp

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.zallanix.fmp.model.encryption.EncryptedInputStream
import ru.zallanix.fmp.model.encryption.EncryptedOutputStream
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.stub.server.Server

@RunWith(RobolectricTestRunner::class)
class LogTest {

    /** stubs/data.json with the given policy fields; by default stored lines are sent every second (by size). */
    private fun data(vararg policy: Pair<String, String>): String =
        (listOf("send_logs_schedule_enable" to "false", "weight_send_mb" to "0") + policy).fold(File("../stubs/data.json").readText()) { text, (key, value) ->
            text.replace(Regex("\"$key\": [^,\n\\[{]+"), "\"$key\": $value")
        }

    /**
     * Polls the condition every 100 ms and fails the test once 10 s pass without it holding; a
     * condition already true returns at once, before any sleep.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("not in 10 s", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    /**
     * Counts the server's log records whose data equals the message exactly, so a line sent twice
     * counts 2 and duplicates show up in the assertions.
     */
    private fun Platform.sent(message: String) = server.logs.count { it.data == message }

    /**
     * Holds each SDK made ready here or built directly by a test, in creation order, for revokeAll
     * to revoke after the test.
     */
    private val started = mutableListOf<FMP>()

    /** An SDK signed in and with the policy in force. */
    private fun Platform.ready(): FMP = signedIn().also { fmp -> started += fmp; eventually { fmp.log.isEnabled } }

    /** Stops the log services, which would go on sending after the test. */
    @After
    fun revokeAll() = started.forEach { it.user.revoke() }

    @Test
    fun linesFollowThePolicy() {
        // data applies its pairs after the two defaults and pastes each value raw over the scalar
        // following the key, so string values must bring their own quotes; with log_level 3 the
        // test expects info to be dropped and warning to pass.
        Platform(data("log_level" to "3")).use { platform ->
            val fmp = platform.ready()
            fmp.log.info("below the level")
            // An error with true as second argument must reach neither the server nor the journal,
            // although its level is above the threshold.
            fmp.log.error("sensitive", true)
            fmp.log.warning("written")
            // The lines logged earlier have had at least as long to be sent once the warning
            // arrives, so the zero count on the next line is not just a race.
            eventually { platform.sent("written") == 1 }
            assertEquals(0, platform.sent("below the level") + platform.sent("sensitive"))
            // ShadowLog captures what went through android.util.Log under the tag FMP; it stands
            // for the system journal in these checks.
            val journal = ShadowLog.getLogsForTag("FMP").map { it.msg }
            assertTrue(journal.contains("written") && !journal.contains("below the level") && !journal.contains("sensitive"))
        }
        // только системный журнал: в базу и на сервер строка не идёт
        Platform(data("output" to "\"2\"")).use { platform ->
            val fmp = platform.ready()
            fmp.log.info("journal only")
            // 1.5 s is longer than the one-second sending period set by data, so a line bound for
            // the server would have been sent by now.
            Thread.sleep(1500)
            assertEquals(0, platform.sent("journal only"))
            assertTrue(ShadowLog.getLogsForTag("FMP").any { it.msg == "journal only" })
        }
    }

    @Test
    fun storedLinesAreSentBySizeAndBySchedule() {
        // расписание "*/0": отправка сразу по готовности
        val bySchedule = data("send_logs_schedule_enable" to "true", "send_logs_schedule" to "\"*/0 * *\"", "weight_send_mb" to "1")
        // Runs the same body under the default size trigger with weight 0 and under a schedule
        // with weight 1; the later weight_send_mb pair overrides the default because data applies
        // pairs in order.
        for (policy in listOf(data(), bySchedule)) Platform(policy).use { platform ->
            val fmp = platform.ready()
            fmp.log.info("line")
            eventually { platform.sent("line") == 1 }
            // отправленная строка удалена: следующая отправка её не повторяет
            Thread.sleep(1500)
            // One more sending period later the count is still 1, so the line was removed from
            // storage once sent.
            assertEquals(1, platform.sent("line"))
            // REVOKE останавливает отправку: файлы аналитики больше не сменяются
            fmp.user.revoke()
            // Walks the storage tree for the first directory named analytics, wherever it sits
            // below storage.
            val analytics = File(platform.storage).walk().first { it.name == "analytics" && it.isDirectory }
            // The snapshot is taken 300 ms after revoke returns, so only changes later than that
            // break the comparison over the following second.
            Thread.sleep(300)
            val files = analytics.list()!!.toSet()
            Thread.sleep(1000)
            assertEquals(files, analytics.list()!!.toSet())
        }
    }

    @Test
    fun failedUploadIsKeptForTheNextTry() = Platform(data()).use { platform ->
        val fmp = platform.ready()
        // The port is kept so that the restarted server listens at the address the SDK was built
        // with.
        val port = URL(platform.server.address).port
        platform.server.stop()
        fmp.log.info("kept")
        // 2.5 s covers more than two sending periods with the server down, so the line meets
        // failed uploads before the restart.
        Thread.sleep(2500)
        platform.server.start(port)
        // Exactly one copy must arrive: the failed attempts neither lose the line nor send it
        // twice.
        eventually { platform.sent("kept") == 1 }
    }

    @Test
    fun policyIsCachedAndKeptWhenFetchFails() = Platform(data()).use { platform ->
        platform.ready()
        // The builder is taken while the first server runs; later builds reuse its address and its
        // storage, where the first SDK cached the policy.
        val builder = platform.builder()
        val port = URL(platform.server.address).port
        platform.server.stop()
        // тот же адрес, но политика не приходит
        val noPolicy = Server(data().replace("\"policy\"", "\"no_policy\""), Files.createTempDirectory("server").toFile()).start(port)
        try {
            val fmp = builder.build().also { started += it }
            // DEBUG shows before auth, so it comes from the cache written by the earlier SDK and
            // not from this server.
            assertEquals(FMPLog.Level.DEBUG, fmp.log.level)
            assertTrue(fmp.user.auth(Platform.PASSWORD).status)
            // READY приходит и с прежней политикой: журнал работает
            fmp.log.info("after a failed fetch")
            eventually { noPolicy.logs.any { it.data == "after a failed fetch" } }
            // A fresh instance still reads DEBUG, so the failed fetch left the cached policy in
            // place.
            assertEquals(FMPLog.Level.DEBUG, builder.build().log.level)
        } finally {
            // Only noPolicy is stopped here; Platform.close stops the first server.
            noPolicy.stop()
        }
    }

    @Test
    fun analyticsAreEncryptedSentAndDeleted() = Platform(data()).use { platform ->
        val fmp = platform.ready()
        val local = File(platform.storage).walk().first { it.name == "analytics" && it.isDirectory }
        // журнал остановлен: запись остаётся в файле, зашифрованной
        fmp.user.revoke()
        // The call is expected to add an analytics record naming FMPUserV1.getResources, written
        // while the log is stopped.
        fmp.user.getResources()
        val live = File(local, "analytics.txt")
        eventually { live.length() > 0 }
        // The raw file has no "method" key in plain text, which the test takes as the record being
        // encrypted.
        assertFalse(live.readText().contains("\"method\""))
        // снова READY: файл отправлен в local_storage и удалён
        fmp.user.auth(Platform.PASSWORD)
        val remote = fmp.file.mount("local_storage").remote("analytics").directory(true).build()
        // Downloads every file in the remote directory into memory with encryption(false) and
        // joins their texts, so the checks below see all uploads together.
        fun sent() = remote.ls().result.joinToString("") { file ->
            val out = ByteArrayOutputStream()
            fmp.file.mount("local_storage").remote(file.remote).encryption(false).output(out).build().download()
            out.toString()
        }
        eventually { sent().contains("\"method\":\"FMPUserV1.getResources\"") }
        // The uploaded record also carries the SDK's build version.
        assertTrue(sent().contains("\"fmp_ver\":\"${FMPBuildConfig.VERSION}\""))
        Thread.sleep(1500)
        // Sent files are deleted locally: after another 1.5 s at most one analytics_ file may
        // remain.
        assertTrue(local.list()!!.count { it.startsWith("analytics_") } <= 1)
    }

    @Test
    fun runningServicesFollowTheEvents() = Platform(data()).use { platform ->
        val context = FMPContext()
        // Built with its own FMPContext so the test can read the service registry that the SDK
        // updates.
        val fmp = platform.builder().build(context).also { started += it }
        assertEquals(emptyList<Any>(), context.services.running)
        assertTrue(fmp.user.auth(Platform.PASSWORD).status)
        // After a successful auth the running list must equal the full list within the 10 s of
        // eventually.
        eventually { context.services.running == context.services.all }
    }

    /** An analytics file cut short is an error, not a shorter file; closing reaches the file. */
    @Test
    fun analyticsReaderReportsCutDataAndClosesTheFile() {
        // Encrypts "line" into memory; use closes the encrypting stream before toByteArray, so the
        // bytes are complete.
        val whole = ByteArrayOutputStream().also { EncryptedOutputStream(null, it).use { out -> out.write("line".toByteArray()) } }.toByteArray()
        var closed = false
        // Drops the last 4 bytes and records close instead of performing it, so the test can see
        // whether the reader passes close on.
        val file = object : ByteArrayInputStream(whole.copyOf(whole.size - 4)) {
            override fun close() { closed = true }
        }
        // Reading the cut data must throw IOException rather than return fewer bytes, and use then
        // closes the reader and through it the file.
        EncryptedInputStream(null, file).use { input -> assertThrows(IOException::class.java) { input.readBytes() } }
        assertTrue(closed)
    }
}
