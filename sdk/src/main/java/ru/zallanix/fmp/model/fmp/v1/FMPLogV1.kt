/*
 * Buffers log messages and analytics records locally and uploads them to the server. Log calls are
 * filtered by the policy's level and sensitivity rules, then queued on an unbounded channel that
 * one coroutine drains into a local log table under dbMutex. Analytics strings follow a second
 * channel into an encrypted file guarded by analyticsMutex. After start(), a one-second size check
 * and a cron-driven loop call upload(), which sends log rows in chunks and uploads rotated
 * analytics files concurrently, deleting whatever the server accepted.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.analytics.AnalyticsStorage
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.cron.Cron
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.encryption.EncryptedInputStream
import ru.zallanix.fmp.model.encryption.EncryptedOutputStream
import ru.zallanix.fmp.model.encryption.Encryption
import ru.zallanix.fmp.model.event.Event
import ru.zallanix.fmp.model.event.PolicyEvent
import ru.zallanix.fmp.model.event.UserEvent
import ru.zallanix.fmp.model.ext.safe
import ru.zallanix.fmp.model.ext.safeClose
import ru.zallanix.fmp.model.ext.safeOpen
import ru.zallanix.fmp.model.ext.serverErrorCode
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.log.Logger
import ru.zallanix.fmp.model.serialization.Json
import ru.zallanix.fmp.model.service.Service

internal class FMPLogV1(internal val context: FMPContext, private val scope: CoroutineScope) :
    FMPLog,
    Service,
    AnalyticsStorage {

    override val startedBy: List<Event> = listOf(PolicyEvent.READY)
    override val stoppedBy: List<Event> = listOf(UserEvent.REVOKE)
    /**
     * Only stops start() and stop() from repeating their work; it is set after the upload triggers
     * are launched.
     */
    override var isRunning = false

    /**
     * Unbounded, so send() never suspends and the coroutines launched by sendLog and store finish
     * at once; items wait here until the drain loop takes them.
     */
    private val channelLog = Channel<Log>(Channel.UNLIMITED)
    private val channelAnalytics = Channel<String>(Channel.UNLIMITED)
    /**
     * Initialized during construction, before the init block runs, so the drain loop always has an
     * open, migrated database.
     */
    internal val database = prepareDatabase()
    private val dbMutex = Mutex()
    private val analyticsMutex = Mutex()
    /**
     * Resolved once at construction; the !! throws there if no Logger is registered.
     */
    private val logger: Logger = context.di.get()!!
    private val analyticsPath = "${context.storage}/fmp/analytics/analytics.txt"
    /**
     * Replaced both by rotation and by the error path in writeAnalytics, and read by store() from
     * the caller's thread.
     */
    @Volatile
    private var analyticsWriter: EncryptedOutputStream? = null
    /**
     * Looked up again on every access rather than cached.
     */
    private val parser: Json.Builder
        get() = context.di.get()!!
    private var jobProcess: Job? = null
    private var jobSizeCheck: Job? = null
    private var jobUpload: Job? = null
    private var jobAnalytics: Job? = null

    /**
     * The order matters: the log drain starts first, and analytics rotation runs before the
     * analytics drain so the first record goes to a writer that already exists.
     */
    init {
        try {
            scope.launch {
                startJobProcess()
                moveAnalyticsFile()
                startJobAnalytics()
            }
        } catch (e: Exception) {
            Util.log(this, "FMPLogV1: init failed $e")
        }
    }

    /**
     * Read from the policy on each access, so policy changes take effect without a restart.
     */
    override val level: FMPLog.Level
        get() = context.policy.log?.level ?: FMPLog.Level.NONE
    override val isLogSensitive: Boolean
        get() = context.policy.log?.isLogSensitive ?: false
    override val output: List<FMPLog.Output>
        get() = context.policy.log?.output ?: listOf()
    override val isEnabled: Boolean
        get() = level != FMPLog.Level.NONE

    /**
     * Starts only the two upload triggers; the drain loops were started by init and keep running
     * regardless of start() and stop().
     */
    override fun start() {
        Util.log(this, "start()")
        if (isRunning) {
            return
        }

        startJobSizeCheck()
        startUploadScheduler()
        isRunning = true
    }

    /**
     * Cancels only the upload triggers; queued logs and analytics are still written locally
     * afterwards.
     */
    override fun stop() {
        Util.log(this, "stop()")
        if (!isRunning) {
            return
        }

        jobSizeCheck?.cancel()
        jobUpload?.cancel()
        isRunning = false
    }

    /**
     * Two instances are equal when they share the same context.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is FMPLogV1) return false

        return other.context == context
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun toString(): String {
        return super.toString()
    }

    override fun info(message: String, isSensitive: Boolean) {
        sendLog(message, FMPLog.Level.INFO, isSensitive)
    }

    override fun debug(message: String, isSensitive: Boolean) {
        sendLog(message, FMPLog.Level.DEBUG, isSensitive)
    }

    override fun warning(message: String, isSensitive: Boolean) {
        sendLog(message, FMPLog.Level.WARNING, isSensitive)
    }

    override fun error(message: String, isSensitive: Boolean) {
        sendLog(message, FMPLog.Level.ERROR, isSensitive)
    }

    /**
     * Returns at once; the record is written later by the analytics drain loop.
     */
    override fun store(string: String) {
        Util.log(this, "${this}: store(string.length = ${string.length}, analyticsWriter.isNull = ${analyticsWriter == null})")
        scope.launch { channelAnalytics.send(string) }
    }

    /**
     * Renames analytics.txt to analytics_<millis>.txt and opens a fresh writer. Holding
     * analyticsMutex keeps writeAnalytics from writing to the closed stream partway through. On
     * first run there is no file to rename, so only the writer is created.
     */
    private suspend fun moveAnalyticsFile() {
        Util.log(this, "${this}: moveAnalyticsFile()")
        val now = System.currentTimeMillis()
        val analytics = File(analyticsPath)
        val rotated = File(analyticsPath.replace(".txt", "_$now.txt"))

        analyticsMutex.withLock {
            analyticsWriter?.close()
            analytics.renameTo(rotated)
            analyticsWriter = prepareAnalyticsWriter()
        }
    }

    /**
     * Creates the analytics directory if needed, then opens the file without append mode.
     */
    private fun prepareAnalyticsWriter(): EncryptedOutputStream {
        File(analyticsPath.substringBeforeLast('/')).mkdirs()
        val file = File(analyticsPath)
        val encryption: Encryption.Builder = context.di.get()!!
        return EncryptedOutputStream(encryption, file.outputStream())
    }

    /**
     * A message passes when its level value is at least the policy level value; a policy level of
     * NONE blocks every message.
     */
    private fun canLog(level: FMPLog.Level): Boolean {
        val allowed = this.level.value
        val current = level.value

        if (allowed == FMPLog.Level.NONE.value) {
            return false
        }

        return current >= allowed
    }

    /**
     * Sensitive messages are dropped unless the policy allows them. The database copy is
     * truncated, but the journal copy keeps the full text. NONE and any other level reach the
     * journal branch only to fall into else.
     */
    private fun sendLog(message: String, level: FMPLog.Level, isSensitive: Boolean) {
        if (isSensitive && !isLogSensitive) {
            return
        }
        if (!canLog(level)) {
            return
        }

        if (output.contains(FMPLog.Output.DATABASE)) {
            // The timestamp is taken at the call, not when the row is written. Only the time,
            // level and message are filled; id, source and tag stay empty.
            scope.launch { channelLog.send(Log("", Instant.now().toString(), "", level.name.lowercase(), "", limitLogSize(message))) }
        }

        if (output.contains(FMPLog.Output.JOURNAL)) {
            when (level) {
                FMPLog.Level.DEBUG -> logger.debug(message)
                FMPLog.Level.INFO -> logger.info(message)
                FMPLog.Level.WARNING -> logger.warning(message)
                FMPLog.Level.ERROR -> logger.error(message)
                else -> Unit
            }
        }
    }

    /**
     * Closing before opening starts from a known state. The migration then creates the tables if
     * they are missing.
     */
    private fun prepareDatabase(): Database {
        Util.log(this, "prepareDatabase()")
        val builder: Database.Builder by context.di.inject<Database.Builder>()
        val database = builder.path("${context.storage}/fmp/log.db").build()
        database.safeClose()
        database.safeOpen()
        safe { LogMigration(database).migrate() }

        return database
    }

    /**
     * Called after failures in writeLog, uploadLogs and the scheduler, so later operations use a
     * fresh connection.
     */
    private fun reOpenDatabase() {
        database.safeClose()
        database.safeOpen()
    }

    /**
     * The for loop suspends until an element arrives and ends only when the job is cancelled.
     * dbMutex stops an insert from interleaving with the select and delete calls of an upload.
     */
    private fun startJobProcess() {
        Util.log(this, "startJobProcess()")
        jobProcess?.cancel()
        jobProcess = scope.launch(context.dispatcher) {
            for (element in channelLog) {
                if (!isActive) {
                    return@launch
                }

                dbMutex.withLock {
                    writeLog(element)
                }
            }
        }
    }

    /**
     * Mirrors the log drain; analyticsMutex serializes writes with file rotation.
     */
    private fun startJobAnalytics() {
        Util.log(this, "startJobAnalytics()")
        jobAnalytics?.cancel()
        jobAnalytics = scope.launch(context.dispatcher) {
            for (element in channelAnalytics) {
                if (!isActive) {
                    return@launch
                }

                analyticsMutex.withLock {
                    writeAnalytics(element)
                }
            }
        }
    }

    /**
     * Checks the database file size once per CHECK_INTERVAL. Because || short-circuits, the
     * max-size check runs only if the send-size check failed. Holding dbMutex pauses the log drain
     * for the whole upload.
     */
    private fun startJobSizeCheck() {
        Util.log(this, "startJobSizeCheck()")
        jobSizeCheck?.cancel()
        jobSizeCheck = scope.launch(context.dispatcher) {
            while (true) {
                if (!isActive) {
                    return@launch
                }

                if (checkUploadSize() || checkMaxSize()) {
                    dbMutex.withLock {
                        upload()
                    }
                }
                delay(CHECK_INTERVAL)
            }
        }
    }

    /**
     * The next upload time survives restarts: it is stored in context.database's meta table
     * together with the schedule it came from, and it is reused only while the policy schedule is
     * unchanged.
     */
    private fun startUploadScheduler() {
        // если не был указан cron, то выхожу из метода
        Util.log(this, "startUploadScheduler()")
        jobUpload?.cancel()
        jobUpload = scope.launch(context.dispatcher) {
            try {
                if (context.policy.log?.isSendSchedule != true) {
                    return@launch
                }
                val schedule = context.policy.log?.sendSchedule ?: return@launch

                var nextUpload: Long? = when {
                    context.database.select("SELECT value FROM meta WHERE key = 'log_schedule';").firstOrNull()?.get(
                        "value",
                    ) == schedule -> context.database.select("SELECT value FROM meta WHERE key = 'log_next_upload';").firstOrNull()
                        ?.get("value")?.toLongOrNull()
                            ?: Cron.parse(schedule)
                    else -> Cron.parse(schedule)
                }

                if (nextUpload == null) {
                    // Reached when Cron.parse yields null for the schedule.
                    throw IllegalStateException("Не удалось получить время отправки логов")
                }

                // The meta key is not unique, so each row is deleted before being reinserted,
                // leaving one row per key.
                context.database.query("DELETE FROM meta WHERE key = 'log_next_upload';")
                context.database.query("DELETE FROM meta WHERE key = 'log_schedule';")
                context.database.query("INSERT INTO meta (key, value) VALUES ('log_next_upload', '$nextUpload');")
                context.database.query("INSERT INTO meta (key, value) VALUES ('log_schedule', '${schedule.replace("'", "''")}');")

                while (true) {
                    if (!isActive) {
                        return@launch
                    }

                    // The !! holds because nextUpload was checked for null above; a var gets no
                    // smart cast here.
                    if (System.currentTimeMillis() > nextUpload!!) {
                        // Removing the stored time makes the recursive call compute a new one from
                        // Cron.parse. That call replaces jobUpload and cancels this coroutine,
                        // which then returns.
                        context.database.query("DELETE FROM meta WHERE key = 'log_next_upload';")
                        dbMutex.withLock {
                            upload()
                        }
                        startUploadScheduler()
                        return@launch
                    }

                    delay(CHECK_INTERVAL)
                }
            } catch (e: Exception) {
                Util.log(this, "startUploadScheduler()", e)
                // Cancelled by stop(): no failure, so the scheduler is not restarted.
                if (!isActive) return@launch
                // error() goes through sendLog, so it is recorded only if the policy allows ERROR.
                // The scheduler is then restarted at once, with no delay.
                error("$this : startUploadScheduler() : $e")
                reOpenDatabase()
                startUploadScheduler()
            }
        }
    }

    /**
     * Only the message is quote-escaped; the other fields come from sendLog. On failure the row is
     * dropped and the connection reopened.
     */
    private fun writeLog(log: Log) {
        try {
            database.query(
                "INSERT INTO `log` " +
                    "(time, source, level, tag, message) " +
                    "VALUES ('${log.timestamp}','${log.source}','${log.level}','${log.tag}','${log.message.replace("'", "''")}');",
            )
        } catch (e: Exception) {
            Util.log(this, "writeLog(): $e")
            reOpenDatabase()
        }
    }

    /**
     * Records are written as given, with no separator, and flushed one by one. A failing record is
     * not retried; the writer is replaced for the records that follow.
     */
    private fun writeAnalytics(record: String) {
        try {
            analyticsWriter?.let {
                if (!it.isClosed) {
                    it.write(record.toByteArray())
                    it.flush()
                }
            }
        } catch (e: Exception) {
            Util.log(this, "writeAnalytics(): $e")
            analyticsWriter = prepareAnalyticsWriter()
        }
    }

    private fun checkUploadSize(): Boolean {
        val log = context.policy.log ?: return false
        // Sizes are in decimal megabytes, e.g. a sizeSend of 5 gives 5,000,000 bytes.
        return checkDatabaseSize(log.sizeSend * 1000 * 1000)
    }

    private fun checkMaxSize(): Boolean {
        val log = context.policy.log ?: return false
        return checkDatabaseSize(log.sizeMax * 1000 * 1000)
    }

    /**
     * File.length() returns 0 for a missing file, so a limit of 0 makes the check true on every
     * pass.
     */
    private fun checkDatabaseSize(max: Int): Boolean {
        val file = File(database.path)
        return file.length() >= max
    }

    /**
     * A 300-character message keeps its first 256 characters plus a marker naming the original
     * length of 300.
     */
    private fun limitLogSize(input: String): String {
        return if (input.length > 256) {
            "${input.substring(0, 256)}<ЗАПИСАНО 255/${input.length} СИМВОЛОВ>"
        } else {
            input
        }
    }

    /**
     * Runs the log and analytics uploads concurrently and waits for both, so callers keep holding
     * dbMutex until both finish.
     */
    private suspend fun upload() {
        withContext(context.dispatcher) {
            Util.log(this, "upload()")
            val logs = async { uploadLogs() }
            val analytics = async { uploadAnalytics() }

            logs.await()
            analytics.await()
        }
    }

    /**
     * With max(id) 25 and a chunk of 10, cycles is 3. Cycle 1 sends ids below 10, then deletes
     * them. Cycle 2 selects ids below 20, which now means ids 10 to 19, and cycle 3 sends ids 20
     * to 25. A failed response stops the loop and leaves the remaining rows for the next upload.
     */
    internal suspend fun uploadLogs() {
        withContext(context.dispatcher) {
            Util.log(this, "uploadLogs()")

            try {
                val count = database.select("SELECT max(id) AS count FROM log;").firstOrNull()?.get("count")?.toLongOrNull()
                    ?: 0
                val cycles = count / UPLOAD_CHUNK + 1
                var cycle = 1L

                while (cycle <= cycles) {
                    val json = parser.toArray()
                    val offset = cycle * UPLOAD_CHUNK

                    database.select("SELECT message,level,time FROM log WHERE id < $offset;").forEach {
                        json.put(
                            parser.toObject().set("data", it["message"] ?: "")
                                .set("level", it["level"] ?: "")
                                .set("time", it["time"] ?: ""),
                        )
                    }

                    if (json.size == 0) {
                        // если логов нет, то удалять и проверять нечего
                        cycle++
                        continue
                    }

                    val builder: HTTP.Builder by context.di.inject<HTTP.Builder>()
                    val http = builder
                        .address("${context.address}${V1.logPush()}")
                        .data(json.toString().toByteArray())
                        .headers(mapOf("Content-Type" to "application/json"))
                        .method(HTTP.Method.POST)
                        .build()

                    // Checked before the request so a cancelled upload makes no network call.
                    if (!isActive) {
                        break
                    }

                    val result = http.request()

                    if (!result.isOK) {
                        break
                    }

                    database.query("DELETE FROM log WHERE id < $offset;")
                    cycle++
                }

                // Clears the AUTOINCREMENT counter for log, then VACUUM shrinks the file so the
                // size checks see the freed space. Both run even when the loop stopped early.
                database.query("DELETE FROM sqlite_sequence WHERE name='log';")
                database.query("VACUUM")
            } catch (e: Exception) {
                Util.log(this, "uploadLogs(): $e")
                reOpenDatabase()
            }
        }
    }

    /**
     * Rotates first so the current file is included and new records go to a fresh file. Only files
     * named analytics_* are picked up, which excludes the active analytics.txt.
     */
    internal suspend fun uploadAnalytics() {
        withContext(context.dispatcher) {
            Util.log(this, "uploadAnalytics()")
            moveAnalyticsFile()

            val files = File(analyticsPath.substringBeforeLast('/'))
                .listFiles()
                ?.filter { it.name.startsWith("analytics_") }
                ?: emptyList()

            Util.log(this, "uploadAnalytics(): found ${files.size} files.")

            files.forEach { file ->
                try {
                    Util.log(this, "uploadAnalytics(): uploading ${file.name}..")
                    val encryption: Encryption.Builder = context.di.get()!!
                    val input = EncryptedInputStream(encryption, FileInputStream(file))
                    val fileBuilder: FMPFile.Builder = context.di.get()!!
                    val result = fileBuilder
                        .encryption(false)
                        .input(input)
                        .remote("./analytics/${file.name.replaceFirst("analytics_", "analytics_${context.user.username.toFileName()}_${context.deviceID.toFileName()}_")}")
                        .mount("local_storage")
                        .build()
                        .upload()

                    // A file the server already has is also deleted, so a repeated upload does not
                    // keep it around.
                    if (result.result || result.serverErrorCode() == V1.Error.FILE_ALREADY_EXISTS) {
                        file.delete()
                    }
                } catch (e: IOException) {
                    file.delete()
                } catch (e: Exception) {
                    Util.log(this, "uploadAnalytics(): $e")
                }
            }
        }
    }

    /**
     * Replaces each character outside the regex class with an underscore, e.g. "user@host" becomes
     * "user_host".
     */
    private fun String.toFileName(): String {
        return this.replace(Regex("[^a-zA-Z0-9-_.]"), "_")
    }

    /**
     * writeLog never reads id; the table assigns row ids itself.
     */
    private data class Log(
        val id: String,
        val timestamp: String,
        val source: String,
        val level: String,
        val tag: String,
        val message: String,
    )

    /**
     * Runs step i for each version from the stored one up to VERSION_LATEST, and step i upgrades
     * version i to i + 1. A new schema change needs another when branch and a higher
     * VERSION_LATEST.
     */
    private class LogMigration(private val database: Database) {

        fun migrate() {
            for (i in getVersion() until VERSION_LATEST) {
                when (i) {
                    0 -> migrate0to1()
                }
            }
        }

        /**
         * IF NOT EXISTS makes a rerun harmless. The version is written last, so a failure partway
         * leaves version 0 and the step runs again on the next start.
         */
        private fun migrate0to1() {
            database.query(
                "CREATE TABLE IF NOT EXISTS meta (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "key VARCHAR(255)," +
                    "value TEXT);",
            )
            database.query(
                "CREATE TABLE IF NOT EXISTS log (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "time VARCHAR(255)," +
                    "source VARCHAR(255)," +
                    "level VARCHAR(255)," +
                    "tag TEXT," +
                    "message TEXT);",
            )
            setVersion(1)
        }

        private fun getVersion(): Int {
            // Returns 0 when the meta table does not exist yet, because the select throws, so a
            // fresh database runs every step.
            return try {
                database
                    .select("SELECT * FROM meta WHERE key = 'version'")
                    .firstOrNull()
                    ?.get("value")
                    ?.toIntOrNull()
                    ?: 0
            } catch (e: Exception) {
                0
            }
        }

        private fun setVersion(version: Int) {
            database.query("DELETE FROM meta WHERE key = 'version';")
            database.query("INSERT INTO meta (key, value) VALUES ('version', '$version');")
        }

        companion object {
            private const val VERSION_LATEST = 1
        }
    }

    companion object {
        /**
         * UPLOAD_CHUNK is the number of log ids per request; CHECK_INTERVAL is the polling period
         * in milliseconds for both upload loops.
         */
        private const val UPLOAD_CHUNK = 10L
        private const val CHECK_INTERVAL = 1000L
    }
}
