/*
 * Keeps a logging policy that is fetched from a server and cached in the meta table, and refreshes
 * it on a cron schedule while running. At construction the cached policy is read. start launches
 * an IO coroutine that fetches a fresh policy and notifies subscribers with READY. If scheduled
 * fetching is enabled, the coroutine stores the next update time and schedule in meta, checks
 * every ten seconds, and relaunches itself once that time passes. stop cancels the coroutine, and
 * subscribers are keyed by tag, so reusing a tag replaces the earlier callback.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.cron.Cron
import ru.zallanix.fmp.model.event.Event
import ru.zallanix.fmp.model.event.Eventful
import ru.zallanix.fmp.model.event.PolicyEvent
import ru.zallanix.fmp.model.event.UserEvent
import ru.zallanix.fmp.model.event.notifyEvent
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.fmp.FMPPolicy
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.serialization.Json

class FMPPolicyV1(private val context: FMPContext): FMPPolicy, Eventful<PolicyEvent> {

    companion object {
        /**
         * Polling period in milliseconds, so a refresh can start up to ten seconds after its
         * scheduled time.
         */
        private const val CHECK_INTERVAL = 10_000L
    }

    /**
     * Filled from the cached policy before any fetch, so callers see the last known policy at
     * once; it is null when nothing is stored or the stored text fails to parse.
     */
    override var log: FMPPolicy.LogPolicy? = readLogPolicy()
    override var isRunning: Boolean = false
    override val startedBy: List<Event> = listOf(
        UserEvent.AUTH
    )
    override val stoppedBy: List<Event> = listOf(
        UserEvent.REVOKE
    )

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * A concurrent map lets callbacks be added or removed from other threads while the IO
     * coroutine notifies them.
     */
    private val eventListeners = ConcurrentHashMap<String, (PolicyEvent) -> Unit>()
    private var jobUpdate: Job? = null

    private val parser: Json.Builder
        get() = context.di.get()

    override fun start() {
        Util.log(this, "start()")
        // The guard keeps a second start from relaunching the job.
        if (isRunning) return
        startUpdateJob()
        this.isRunning = true
    }

    override fun stop() {
        Util.log(this, "stop()")
        if (isRunning.not()) return
        // The job ends at its next delay or isActive check rather than at once.
        jobUpdate?.cancel()
        this.isRunning = false
    }

    override fun subscribe(
            tag: String,
            onEvent: (PolicyEvent) -> Unit,
    ) {
        Util.log(this, "subscribe(tag = $tag, onEvent = $onEvent)")
        eventListeners[tag] = onEvent
    }

    override fun unsubscribe(tag: String) {
        Util.log(this, "unsubscribe(tag = $tag)")
        eventListeners.remove(tag)
    }

    private fun startUpdateJob() {
        Util.log(this, "startUpdateJob()")
        // When this is called from inside the running job, this cancels that same coroutine, which
        // is why the caller returns right after relaunching.
        jobUpdate?.cancel()
        jobUpdate = scope.launch {
            try {
                log = updateLogPolicy()
                notifyEvent(eventListeners, PolicyEvent.READY)
                // The job stops after READY when there is no policy or scheduled fetching is off,
                // so no refresh loop runs.
                if (log?.isFetchSchedule?.not() ?: true) return@launch
                val schedule = log?.fetchSchedule ?: throw StateException("fetch_policy_schedule не получен от сервера.")
                val scheduleDb = context.database.select("SELECT value FROM meta WHERE key = 'policy_schedule';").firstOrNull()?.get("value")
                // The stored time is reused only while the schedule is unchanged, so a restart
                // keeps the pending refresh. A changed schedule or a missing time takes a new
                // value from Cron.parse.
                val nextUpdate = if (scheduleDb == schedule) {
                    context.database.select("SELECT value FROM meta WHERE key = 'policy_next_update';").firstOrNull()?.get("value")?.toLongOrNull() ?: Cron.parse(schedule)
                } else {
                    Cron.parse(schedule)
                } ?: throw StateException("Не удалось получить время обновления политик.")
                // Both rows are replaced by a delete followed by an insert. The schedule has its
                // single quotes doubled because it is spliced into the SQL text.
                context.database.query("DELETE FROM meta WHERE key = 'policy_next_update';")
                context.database.query("DELETE FROM meta WHERE key = 'policy_schedule';")
                context.database.query("INSERT INTO meta (key, value) VALUES ('policy_next_update', '$nextUpdate');")
                context.database.query("INSERT INTO meta (key, value) VALUES ('policy_schedule', '${schedule.replace("'", "''")}');")
                while (true) {
                    if (isActive.not()) return@launch
                    // For example, if nextUpdate is 1000 ms ahead, this check fails and the loop
                    // sleeps 10 s. The next check then sees the time has passed and triggers the
                    // refresh.
                    if (System.currentTimeMillis() > nextUpdate) {
                        // Dropping the stored time makes the relaunched job take a new time from
                        // Cron.parse instead of reusing the one that has just passed.
                        context.database.query("DELETE FROM meta WHERE key = 'policy_next_update';")
                        startUpdateJob()
                        return@launch
                    }
                    delay(CHECK_INTERVAL)
                }
            } catch (e: Exception) {
                Util.log(this, "startUpdateJob()", e)
                context.log.error("$this : startUpdateJob() : $e")
            }
        }
    }

    /**
     * Any failure in the request, parsing or storing returns the current log, so a failed refresh
     * leaves the policy as it was.
     */
    private fun updateLogPolicy(): FMPPolicy.LogPolicy? {
        return try {
            Util.log(this, "updateLogPolicy()")
            val builder: HTTP.Builder by context.di.inject()
            val response = builder
                .address(context.address + V1.logSchedule())
                .headers(mapOf("Accept" to "application/json"))
                .build()
                .request()
            val json = parser.from(response.data.decodeToString()).toObject()
            // Parsed before storing, so an answer without a policy keeps the stored one.
            val result = toLogPolicy(json)

            context.database.query("DELETE FROM meta WHERE key = 'policy';")
            context.database.query("INSERT INTO meta (key, value) VALUES ('policy', '${json.toString().replace("'", "''")}');")

            result
        } catch (e: Exception) {
            Util.log(this, "updateLogPolicy()", e)
            log
        }
    }

    private fun readLogPolicy(): FMPPolicy.LogPolicy? {
        return try {
            Util.log(this, "readLogPolicy()")
            // A missing row becomes an empty string, which yields null below.
            val json = context.database.select("SELECT value FROM meta WHERE key = 'policy';").firstOrNull()?.get("value") ?: ""
            if (json.isEmpty()) return null
            toLogPolicy(parser.from(json).toObject())
        } catch (e: Exception) {
            Util.log(this, "readLogPolicy()", e)
            null
        }
    }

    /**
     * The level falls back to NONE when no Level value matches. Output codes 1, 2 and 3 map to
     * database, journal, or both, and any other code gives an empty list.
     */
    private fun toLogPolicy(json: Json.JsonObject): FMPPolicy.LogPolicy {
        return FMPPolicy.LogPolicy(
            fetchSchedule = json.get("fetch_policy_schedule"),
            isFetchSchedule = json.get("fetch_policy_schedule_enable").toBoolean(),
            isLogSensitive = json.get("log_sensitive_data").toBoolean(),
            isSendSchedule = json.get("send_logs_schedule_enable").toBoolean(),
            level = FMPLog.Level.values().firstOrNull { it.value == json.get("log_level").toInt() } ?: FMPLog.Level.NONE,
            sendSchedule = json.get("send_logs_schedule"),
            sizeMax = json.get("weight_max_mb").toInt(),
            sizeSend = json.get("weight_send_mb").toInt(),
            output = when (json.get("output")) {
                "1" -> listOf(FMPLog.Output.DATABASE)
                "2" -> listOf(FMPLog.Output.JOURNAL)
                "3" -> listOf(FMPLog.Output.DATABASE, FMPLog.Output.JOURNAL)
                else -> emptyList()
            },
        )
    }
}
