package ru.zallanix.fmp.`object`.v1

import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPObject
import ru.zallanix.fmp.contract.fmp.FMPRequest
import ru.zallanix.fmp.contract.fmp.FMPResource
import ru.zallanix.fmp.contract.kernel.RequestKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult

/**
 * Default [FMPRequest] implementation
 *
 * @property context instance of [FMPContext]
 */
internal class FMPRequestV1 private constructor(builder: Builder) : FMPCommonObject(), FMPRequest {

    /** @see [FMPRequest.type] */
    override val type: FMPRequest.Type = builder.type!!

    /** @see [FMPRequest.resource] */
    override val resource: FMPResource = builder.resource!!

    private val context: FMPContext = builder.context
    /**
     * Resolved on first use, so a request can be built and compared before any RequestKernel
     * module is registered; the first get() throws when none is present, and that error is turned
     * into a failed FMPResult.
     */
    private val kernel: RequestKernel by lazy {
        Util.log(FMPInject, "get(type = ${RequestKernel::class})")
        // The first registered module whose type is RequestKernel wins; any later duplicates are
        // ignored.
        FMPInject.modules.firstOrNull { module ->
            module.type == RequestKernel::class
        }?.get() as? RequestKernel
            ?: throw IllegalStateException("Class ${RequestKernel::class} not specified")
    }

    /**
     * Primary constructor
     *
     * @property type           [Type]
     * @property resource       [FMPResource]
     * @param context           instance of [FMPContext]
     * @constructor
     */
    class Builder(val context: FMPContext) : FMPRequest.Builder {

        /**
         * Implementation must return [FMPObject] for reflection
         *
         * @param json correct json for builder
         */
        override fun fromJSON(json: String): FMPRequest {
            // Goes through the shared JSON path in FMPCommonObject, so the private constructor and
            // the null checks in build() are bypassed; type and resource come straight from the
            // JSON.
            return FMPCommonObject.fromJSON(json, FMPRequestV1::class.java)
        }

        var type: FMPRequest.Type? = null
        var resource: FMPResource? = null

        /**
         * @see [FMPRequest.Builder.type]
         */
        override fun type(type: FMPRequest.Type): FMPRequest.Builder {
            this.type = type
            return this
        }

        /**
         * @see [FMPRequest.Builder.resource]
         */
        override fun resource(resource: FMPResource): FMPRequest.Builder {
            this.resource = resource
            return this
        }

        /**
         * @see [FMPRequest.Builder.build]
         */
        override fun build(): FMPRequest {
            // These checks make the non-null assertions in the constructor safe for requests made
            // through the builder.
            if (type == null) throw IllegalStateException("Type not specified")
            if (resource == null) throw IllegalStateException("Resource not specified")
            return FMPRequestV1(this)
        }
    }


    /** Description as "$[type]@$[resource]" */
    override fun toString(): String = "$type@$resource"

    /**
     * Two requests is equals if has equals [type] and [resource]
     *
     * @param other the reference object with which to compare
     * @return true if this instance is the same as the [other] argument; false otherwise
     */
    override fun equals(other: Any?): Boolean {
        // Any FMPRequest with the same type and resource counts as equal, whatever its class or
        // context.
        return other is FMPRequest && other.type == type && other.resource == resource
    }

    /**
     * Returns a hash code value for the object
     *
     * @return a hash code value for this object
     */
    override fun hashCode(): Int {
        // Hashes the "type@resource" text, so equal requests whose resources also print alike get
        // the same hash.
        return toString().hashCode()
    }

    /**
     * Run request from [kernel] and return as [FMPResult]
     *
     * @return [FMPResult]
     */
    override fun get(): FMPResult<String> {
        return try {
            Util.log(this, "get()")
            // The when lists every Type, so it needs no else branch; a new Type value makes this
            // stop compiling until it is handled here.
            val rawResponse = when (type) {
                // Every verb passes the same arguments: resource name, an empty second string, the
                // params, the retry settings from the context, and -1L as the last value.
                FMPRequest.Type.GET -> kernel.webGet(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
                FMPRequest.Type.POST -> kernel.webPost(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
                FMPRequest.Type.PUT -> kernel.webPut(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
                FMPRequest.Type.DELETE -> kernel.webDel(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
                FMPRequest.Type.HEAD -> kernel.webHead(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
                FMPRequest.Type.OPTIONS -> kernel.webOptions(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
                FMPRequest.Type.PATCH -> kernel.webPatch(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
                FMPRequest.Type.TRACE -> kernel.webTrace(
                    resource.name,
                    "",
                    resource.params,
                    context.retryCount,
                    context.retryInterval,
                    -1L
                )
            }
            val result = parseResponse(rawResponse)
            // The raw body fills both the first and the last slot of the result, so callers read
            // the text through either one.
            FMPResult(result.raw, result.error, result.isOK, result.raw)
        } catch (ex: Exception) {
            Util.log(this, "get()", ex)
            // Every exception, the missing kernel included, becomes a failed result with empty
            // text and the exception text as the error; nothing is thrown to the caller.
            FMPResult("", ex.toString(), false, "")
        }
    }

    /**
     * Returns new instance of [Builder] for clone this [FMPRequest]
     *
     * @return new instance of [Builder]
     */
    override fun copy(): FMPObject.Builder {
        // The copy shares the same context and the same resource object instead of a copied
        // resource.
        return Builder(context).type(type).resource(resource)
    }
}
