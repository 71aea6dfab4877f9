/*
 * Builds one analytics record per method call and writes it in the background. An instance is
 * created when the measured block starts, which stamps the start time. Optional HTTP stats,
 * processing time and resource are then attached through chained setters, and finale is called
 * once at the end. finale checks the log policy, assembles a JSON object from the call arguments,
 * device, user and collected values, and passes one line to the AnalyticsWriter.
 */
package ru.zallanix.fmp.model.log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPPolicy
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.model.data.Device
import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.platform.PlatformInfo
import ru.zallanix.fmp.model.serialization.Json

/** Analytics module. Appends supplementary information to execution logs. */
class Analytics
/** Primary constructor. */
constructor(
    private val caller: Any,
    private val instance: Instance,
    private val method: String,
    private val args: Map<String, String>
) {

    companion object {

        /**
         * Determines whether analytics is enabled.
         *
         * @return True if analytics is enabled, false otherwise.
         */
        fun isEnabled(instance: Instance): Boolean {
            // The policy is resolved from the instance each time this is called, so a policy
            // change affects records not yet written.
            val policy: FMPPolicy by instance
            val log = policy.log
            // A missing log configuration counts as NONE, which disables analytics.
            val level = log?.level?.value ?: FMPLog.Level.NONE.value
            return level <= FMPLog.Level.INFO.value && level != FMPLog.Level.NONE.value
        }

        /**
         * This scope is shared by every Analytics object, so finale never blocks its caller on
         * JSON building or writing.
         */
        private val scope = CoroutineScope(Dispatchers.IO)
    }

    // Captured at construction, so runtime in finale covers the span from creating this object to
    // the moment the coroutine runs.
    private val timestamp = System.currentTimeMillis()

    /** HTTP statistics. */
    private var httpStats: HTTP.Stats? = null

    /** Message processing time. In milliseconds. */
    private var processingTime: Long? = null

    /** Resource throughout message processing. */
    private var resource: FMPResource? = null

    /**
     * Sets HTTP statistics.
     *
     * @param stats Stats.
     */
    fun hadHttp(stats: HTTP.Stats): Analytics {
        httpStats = stats
        return this
    }

    /**
     * Sets message processing time.
     *
     * @param time Time in milliseconds.
     */
    fun hadProcessing(time: Long): Analytics {
        processingTime = time
        return this
    }

    /**
     * Sets processable resource.
     *
     * @param resource Processable resource.
     */
    fun hadResource(resource: FMPResource): Analytics {
        this.resource = resource
        return this
    }

    /** Method block execution end. Writes the collected analytics in the background. */
    fun finale() {
        // The optional fields are read inside this coroutine, not when it is launched, so setters
        // should be called before finale.
        scope.launch {
            if (!isEnabled(instance)) return@launch
            val runtime = System.currentTimeMillis() - timestamp
            // Call arguments go into a nested params object rather than the top level, so an
            // argument key cannot overwrite a fixed field.
            val params = parser.toObject()
            for ((key, value) in args) {
                params.set(key, value)
            }
            val analytics = parser.toObject()
            analytics.set("device", PlatformInfo.getDevice())
            analytics.set("device_id", device.id)
            analytics.set("fmp_ver", "DEV-SNAPSHOT")
            analytics.set("level", "info")
            analytics.set("login", user.username)
            analytics.set("method", caller::class.java.simpleName + "." + method)
            analytics.set("os_ver", PlatformInfo.getVersion())
            analytics.set("params", params)
            analytics.set("runtime", runtime.toString())
            analytics.set("timestamp", timestamp.toString())

            // These six keys appear only if hadHttp was called; otherwise the record has no HTTP
            // fields at all.
            if (httpStats != null) {
                analytics.set("await_time", httpStats!!.responseTime.toString())
                analytics.set("download_time", httpStats!!.downloadTime.toString())
                analytics.set("download_vol", httpStats!!.downloadSize.toString())
                analytics.set("measured_time", httpStats!!.connectionTime.toString())
                analytics.set("upload_time", httpStats!!.uploadTime.toString())
                analytics.set("upload_vol", httpStats!!.uploadSize.toString())
            }

            if (processingTime != null) {
                analytics.set("handle_time", processingTime.toString())
            }

            if (resource != null) {
                analytics.set("resource_name", resource!!.name)
            }

            // The trailing newline keeps each record on its own line in the writer's output.
            writer.writeAnalytics("$analytics\n")
        }
    }

    // Resolved from the instance module on every access, and used twice per record.
    private val parser: Json.Builder
        get() = instance.module.get()

    private val device: Device by instance

    private val user: FMPUser by instance

    private val writer: AnalyticsWriter by instance
}
