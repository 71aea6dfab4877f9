/*
 * Implements push-messaging operations for one device token and its service name, talking to a
 * server over HTTP. Each operation builds a JSON body with a Json.Builder taken from context.di,
 * posts or fetches through an injected HTTP.Builder at context.address plus a V1 path, and passes
 * the response through exceptOnError. It then reports HTTP stats to an Analytics record and wraps
 * the response in an FMPResult. Any exception is logged through context.log and turned into a
 * result that carries a fallback value. Instances come only from the nested Builder, and rebuild
 * copies the current values back into a fresh Builder.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPPush
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.toFmpResult
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.serialization.Json

/**
 * The constructor is private, so the nested Builder (used directly or through rebuild) is the only
 * way to create an instance.
 */
class FMPPushV1 private constructor(
    internal val context: FMPContext,
    override val token: String,
    override val service: String
) : FMPPush {

    /**
     * Each call asks context.di for a Json.Builder; the methods below make separate calls for the
     * outer object and each nested object or array.
     */
    private fun parser(): Json.Builder {
        return context.di.get()
    }

    /**
     * Hashes the "token@service" string, which agrees with equals because equal instances share
     * both values; instances that differ only in context get the same hash but stay unequal.
     */
    override fun hashCode(): Int {
        return this.toString().hashCode()
    }

    override fun toString(): String {
        return "${token}@${service}"
    }

    override fun equals(other: Any?): Boolean {
        if (other !is FMPPushV1) {
            return false
        }
        // The context is compared by identity, so the same token and service bound to two
        // different FMPContext objects are not equal.
        return context === other.context && token == other.token && service == other.service
    }

    /**
     * Registers this token, sending a body shaped like
     * {"token":{"service":"firebase","platform":"android","value":"abc"}} for token "abc".
     */
    override fun submitToken(): FMPResult<Boolean> {
        try {
            val analytics = Analytics(this, context, "submitToken", emptyMap())
            val payload = parser().toObject()

            // This local shadows the token property, so the property is read below as this.token.
            val token = parser().toObject()
            token["service"] = this.service
            token["platform"] = "android"
            token["value"] = this.token

            payload["token"] = token
            val data = payload.toString()

            // The builder is resolved from context.di through a delegate when it is read in the
            // request chain below.
            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(
                        mapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json"
                        )
                    )
                    .address(context.address + V1.pushTokensAdd())
                    .method(HTTP.Method.POST)
                    .data(data.toByteArray())
                    .build()
            // If exceptOnError throws, control jumps to the catch block, so hadHttp and finale are
            // not called for a failed request.
            val response = request.request().exceptOnError()
            analytics.hadHttp(response.stats)
            analytics.finale()

            return response.toFmpResult()
        } catch (throwable: Exception) {
            context.log.error("${this} : addToken() : ${throwable}")
            // On any exception the result carries false as its value.
            return throwable.exceptResult(false)
        }
    }

    /**
     * Sends {"tokens":[...]} holding only this instance's token, so one call revokes exactly one
     * token.
     */
    override fun revokeToken(): FMPResult<Boolean> {
        try {
            val analytics = Analytics(this, context, "revokeToken", emptyMap())
            val payload = parser().toObject()
            val tokens = parser().toArray()
            tokens.put(this.token)
            payload["tokens"] = tokens
            val data = payload.toString().toByteArray()

            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(
                        mapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json"
                        )
                    )
                    .address(context.address + V1.pushTokensRemove())
                    .method(HTTP.Method.POST)
                    .data(data)
                    .build()
            val response = request.request().exceptOnError()
            analytics.hadHttp(response.stats)
            analytics.finale()

            return response.toFmpResult()
        } catch (throwable: Exception) {
            context.log.error("${this} : removeToken() : ${throwable}")
            return throwable.exceptResult(false)
        }
    }

    /**
     * Analytics receives only the topic count as text, for example "3" for three topics; an empty
     * list still sends {"topics":[]}.
     */
    override fun subscribe(topics: List<String>): FMPResult<Boolean> {
        try {
            val analytics =
                Analytics(this, context, "subscribe", mapOf("topics.size" to "${topics.size}"))
            val payload = parser().toObject()
            val array = parser().toArray()
            topics.forEach { array.put(it) }
            payload["topics"] = array
            val data = payload.toString().toByteArray()

            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(
                        mapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json"
                        )
                    )
                    .address(context.address + V1.pushTopicsSubscribe())
                    .method(HTTP.Method.POST)
                    .data(data)
                    .build()
            val response = request.request().exceptOnError()
            analytics.hadHttp(response.stats)
            analytics.finale()

            return response.toFmpResult()
        } catch (throwable: Exception) {
            // The log line joins every topic name, so long lists produce long messages.
            context.log.error("${this} : subscribe(topics = ${topics.joinToString()}) : ${throwable}")
            return throwable.exceptResult(false)
        }
    }

    /**
     * Same body shape as subscribe, posted to the unsubscribe path instead.
     */
    override fun unsubscribe(topics: List<String>): FMPResult<Boolean> {
        try {
            val analytics =
                Analytics(this, context, "unsubscribe", mapOf("topics.size" to "${topics.size}"))
            val payload = parser().toObject()
            val array = parser().toArray()
            topics.forEach { array.put(it) }
            payload["topics"] = array
            val data = payload.toString().toByteArray()

            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(
                        mapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json"
                        )
                    )
                    .address(context.address + V1.pushTopicsUnsubscribe())
                    .method(HTTP.Method.POST)
                    .data(data)
                    .build()
            val response = request.request().exceptOnError()
            analytics.hadHttp(response.stats)
            analytics.finale()

            return response.toFmpResult()
        } catch (throwable: Exception) {
            context.log.error("${this} : unsubscribe(topics = ${topics.joinToString()}) : ${throwable}")
            return throwable.exceptResult(false)
        }
    }

    /**
     * A computed property: every read makes a new request and parses a new list, with nothing
     * cached between reads. No method is set on the builder here, so its default applies.
     */
    override val topics: FMPResult<List<FMPPush.Topic>> get() {
        try {
            val analytics = Analytics(this, context, "getTopics", emptyMap())

            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(mapOf("Accept" to "application/json"))
                    .address(context.address + V1.pushTopics())
                    .build()
            val response = request.request().exceptOnError()

            val result = mutableListOf<FMPPush.Topic>()
            // The response must be a JSON array; each element is parsed again as an object, and
            // its name, description and subscribed fields become one Topic.
            parser().from(response.data.decodeToString()).toArray().forEach {
                val topic = parser().from(it).toObject()
                result.add(
                    FMPPush.Topic(
                        topic["name"], topic["description"], topic["subscribed"].toBoolean()
                    )
                )
            }

            // Analytics runs only after parsing succeeds, so a malformed response skips it and
            // falls through to the empty-list fallback.
            analytics.hadHttp(response.stats)
            analytics.finale()

            // Unlike the Boolean operations, this passes the parsed list into the result.
            return response.toFmpResult(result)
        } catch (throwable: Exception) {
            context.log.error("${this} : getTopics() : ${throwable}")
            // On any exception the result carries an empty list.
            return throwable.exceptResult(listOf())
        }
    }

    /**
     * Another computed property that performs a request on every read; each array entry must
     * contain a nested device object as well as its token fields.
     */
    override val tokens: FMPResult<List<FMPPush.Token>> get() {
        try {
            val analytics = Analytics(this, context, "getTokens", emptyMap())

            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(mapOf("Accept" to "application/json"))
                    .address(context.address + V1.pushTokens())
                    .build()
            val response = request.request().exceptOnError()

            val result = mutableListOf<FMPPush.Token>()

            parser().from(response.data.decodeToString()).toArray().forEach {
                val entry = parser().from(it).toObject()
                // getObject reads the nested device object, whose id_string, is_active and
                // os_version fields build the Token.Device.
                val device = entry.getObject("device")
                val tokenDevice = FMPPush.Token.Device(
                    device["id_string"], device["is_active"].toBoolean(), device["os_version"]
                )
                result.add(
                    FMPPush.Token(
                        entry["token"],
                        entry["received_date"],
                        entry["push_service"],
                        tokenDevice
                    )
                )
            }

            analytics.hadHttp(response.stats)
            analytics.finale()

            return response.toFmpResult(result)
        } catch (throwable: Exception) {
            context.log.error("${this} : getTokens() : ${throwable}")
            return throwable.exceptResult(listOf())
        }
    }

    /**
     * The data string is sent unchanged as the request body, so the caller must supply JSON text
     * to match the Content-Type header; template and user go into the path through
     * V1.pushSendUser.
     */
    override fun sendToUser(
        template: String, user: String, data: String
    ): FMPResult<Boolean> {
        try {
            // The full data string is handed to Analytics along with template and user.
            val analytics = Analytics(
                this, context, "sendToUser", mapOf(
                    "template" to template, "user" to user, "data" to data
                )
            )

            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(
                        mapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json"
                        )
                    )
                    .method(HTTP.Method.POST)
                    .address(context.address + V1.pushSendUser(template, user))
                    .data(data.toByteArray())
                    .build()
            val response = request.request().exceptOnError()
            analytics.hadHttp(response.stats)
            analytics.finale()

            return response.toFmpResult()
        } catch (throwable: Exception) {
            // The error log includes the whole data payload.
            context.log.error("${this} : sendToUser(template = ${template}, user = ${user}, data = ${data}) : ${throwable}")
            return throwable.exceptResult(false)
        }
    }

    /**
     * Mirrors sendToUser, with the topic placed in the path by V1.pushSendTopic instead of a user.
     */
    override fun sendToTopic(
        template: String, topic: String, data: String
    ): FMPResult<Boolean> {
        try {
            val analytics = Analytics(
                this, context, "sendToTopic", mapOf(
                    "template" to template, "topic" to topic, "data" to data
                )
            )
            val http: HTTP.Builder by context.di.inject()
            val request =
                http
                    .headers(
                        mapOf(
                            "Accept" to "application/json",
                            "Content-Type" to "application/json"
                        )
                    )
                    .method(HTTP.Method.POST)
                    .address(context.address + V1.pushSendTopic(template, topic))
                    .data(data.toByteArray())
                    .build()

            val response = request.request().exceptOnError()
            analytics.hadHttp(response.stats)
            analytics.finale()

            return response.toFmpResult()
        } catch (throwable: Exception) {
            context.log.error("${this} : sendToTopic(template = ${template}, topic = ${topic}, data = ${data}) : ${throwable}")
            return throwable.exceptResult(false)
        }
    }

    /**
     * Returns a new Builder preloaded with this token and service; since those are vals, building
     * from it makes a new instance and leaves this one unchanged.
     */
    override fun rebuild(): FMPPush.Builder {
        return Builder(context).token(token).service(service)
    }

    /**
     * Holds mutable token and service values and returns itself from each setter so calls can be
     * chained; build performs no validation, so an empty token passes through.
     */
    class Builder(val context: FMPContext) : FMPPush.Builder {

        /**
         * Starts empty and stays empty unless token() is called before build.
         */
        private var token = ""
        /**
         * Used whenever service() is not called, so a builder given only a token targets
         * "firebase".
         */
        private var service = "firebase"

        override fun token(token: String): FMPPush.Builder {
            this.token = token
            return this
        }

        override fun service(service: String): FMPPush.Builder {
            this.service = service
            return this
        }

        /**
         * Each call creates a separate instance from the current values, so later setter calls do
         * not affect instances already built.
         */
        override fun build(): FMPPush {
            return FMPPushV1(
                context = context, token = token, service = service
            )
        }
    }
}
