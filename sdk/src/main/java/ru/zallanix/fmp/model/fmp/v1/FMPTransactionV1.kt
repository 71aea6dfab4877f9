/*
 * Represents one transaction on a resource, identified by a uuid, and talks to the server through
 * services taken from the context's DI container. The Builder collects the uuid and the resource,
 * and rebuild copies both back into a new Builder. delete and status each build an HTTP request to
 * a V1 path, record the response stats in Analytics, and return a result instead of throwing, with
 * a fallback value on failure.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.util.UUID

import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.toFmpResult
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.serialization.Json

internal class FMPTransactionV1 private constructor(
    internal val context: FMPContext,
    override val uuid: String,
    override val resource: FMPResource
) : FMPTransaction {

    class Builder(val context: FMPContext) : FMPTransaction.Builder {

        internal var resource: FMPResource? = null
        internal var uuid: String? = null

        override fun uuid(uuid: String): FMPTransaction.Builder {
            this.uuid = uuid
            return this
        }

        override fun resource(resource: FMPResource): FMPTransaction.Builder {
            this.resource = resource
            return this
        }

        /**
         * Throws StateException when no resource was set; a missing uuid becomes a fresh random
         * UUID string.
         */
        override fun build(): FMPTransaction {
            return FMPTransactionV1(
                context,
                this.uuid ?: UUID.randomUUID().toString(),
                this.resource ?: throw StateException("Ресурс не указан.")
            )
        }
    }

    /**
     * Fetched from the DI container on every access rather than stored in a field.
     */
    private val parser: Json.Builder
        get() = context.di.get()

    override fun toString() = "$uuid@$resource"
    /**
     * Contexts are compared by identity, so the same uuid and resource under another context
     * object are not equal.
     */
    override fun equals(other: Any?) = other is FMPTransactionV1 && other.context === this.context && other.uuid == this.uuid && other.resource == this.resource
    /**
     * The hash comes from the "uuid@resource" string and ignores the context.
     */
    override fun hashCode() = this.toString().hashCode()

    override fun delete(): FMPResult<Boolean> {
        return try {
            val analytics = Analytics(this, context, "delete", mapOf())
            // This is a lazy delegate, so the builder is resolved when first read in the next
            // statement.
            val http by context.di.inject<HTTP.Builder>()
            val response = http
                .address(context.address + V1.transactionDelete(resource.name, uuid))
                .method(HTTP.Method.DELETE)
                .build()
                .request()
                .exceptOnError()
            analytics.hadHttp(response.stats)
            analytics.finale()
            response.toFmpResult()
        } catch (e: Exception) {
            context.log.error("$this : delete() : $e")
            // Any exception from the request or analytics is logged and wrapped with false as the
            // fallback value.
            e.exceptResult(false)
        }
    }

    override val status: FMPResult<Int> get() {
        return try {
            val analytics = Analytics(this, context, "getStatus", mapOf())
            val http by context.di.inject<HTTP.Builder>()
            val response = http
                .address(context.address + V1.transactionInfo(resource.name, uuid))
                .method(HTTP.Method.GET)
                .build()
                .request()
                .exceptOnError()
            // The body must be a JSON array whose first object has response_status as an integer;
            // any failure in this chain ends in the catch, which returns -1.
            val status = parser.from(response.data.decodeToString())
                .toArray()
                .getObject(0)
                .get("response_status")
                .toInt()
            analytics.hadHttp(response.stats)
            analytics.finale()
            response.toFmpResult(status)
        } catch (e: Exception) {
            context.log.error("$this : getStatus() : $e")
            e.exceptResult(-1)
        }
    }

    /**
     * With the same context, resource and uuid, build() on this builder yields a transaction equal
     * to this one.
     */
    override fun rebuild(): FMPTransaction.Builder {
        return Builder(context)
            .resource(resource)
            .uuid(uuid)
    }
}
