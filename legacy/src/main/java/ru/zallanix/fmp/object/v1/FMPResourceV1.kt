package ru.zallanix.fmp.`object`.v1

import com.google.gson.annotations.SerializedName
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPResource
import ru.zallanix.fmp.contract.fmp.FMPTransaction
import ru.zallanix.fmp.contract.kernel.TransactionKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult
import ru.zallanix.fmp.model.json.Response

/**
 * Default [FMPResource] implementation
 *
 * @property context instance of [FMPContext]
 */
internal class FMPResourceV1 private constructor(builder: Builder) : FMPCommonObject(),
    FMPResource {

    /**
     * Primary constructor
     *
     * @property name       name of datasource
     * @property params     params into url path
     * @property isLocalCached   extract all data from datasource and store to local cache
     * @property isDelta    use only delta meta-data
     * @property isFiltered use only filtered meta-data
     * @property meta       [FMPResource.Meta] data for request to wrapper. Wrapper can make params by [meta]
     * @property context    Instance of [FMPContext]
     * @constructor
     */
    class Builder(val context: FMPContext) : FMPResource.Builder {

        /**
         * Implementation must return [FMPObject] for reflection
         *
         * @param json correct json for builder
         */
        override fun fromJSON(json: String): FMPResource {
            // Goes through the shared JSON path, so the empty-name check in build() is not applied
            // here.
            return FMPCommonObject.fromJSON(json, FMPResourceV1::class.java)
        }

        /**
         * An empty name means not set yet; build() refuses it, while params may stay empty.
         */
        var name = ""
        var params = ""
        var isLocalCached = false
        var isDelta = false
        var isFiltered = false
        /**
         * Only settable inside the module, and copy() does not carry it over, so a copied resource
         * starts with no meta.
         */
        internal var meta: FMPResource.Meta? = null

        /**
         * @see [FMPResource.Builder.name]
         */
        override fun name(name: String): FMPResource.Builder = apply { this.name = name }

        /**
         * @see [FMPResource.Builder.params]
         */
        override fun params(params: String): FMPResource.Builder = apply { this.params = params }

        /**
         * @see [FMPResource.Builder.isLocalCached]
         */
        override fun isLocalCached(isLocalCached: Boolean): FMPResource.Builder = apply { this.isLocalCached = isLocalCached }

        /**
         * @see [FMPResource.Builder.isDelta]
         */
        override fun isDelta(isDelta: Boolean): FMPResource.Builder = apply { this.isDelta = isDelta }

        /**
         * @see [FMPResource.Builder.isFiltered]
         */
        override fun isFiltered(isFiltered: Boolean): FMPResource.Builder = apply { this.isFiltered = isFiltered }

        /**
         * @see [FMPResource.Builder.build]
         */
        override fun build(): FMPResource {
            if (name.isEmpty()) throw IllegalStateException("Name not specified")
            return FMPResourceV1(this)
        }
    }

    /** @see [FMPResource.name] */
    override val name: String = builder.name

    /** @see [FMPResource.isDelta] */
    override val isDelta = builder.isDelta

    /** @see [FMPResource.params] */
    override val params: String = builder.params

    /** @see [FMPResource.isLocalCached] */
    override val isLocalCached = builder.isLocalCached

    /** @see [FMPResource.isFiltered] */
    override val isFiltered = builder.isFiltered

    /** @see [FMPResource.meta] */
    override val meta: FMPResource.Meta? = builder.meta


    private val context: FMPContext = builder.context
    /**
     * Resolved on first use, so building a resource needs no TransactionKernel; a missing module
     * fails getTransactions() with an error result rather than an exception.
     */
    private val kernelTransaction: TransactionKernel by lazy {
        Util.log(FMPInject, "get(type = ${TransactionKernel::class})")
        FMPInject.modules.firstOrNull { module ->
            module.type == TransactionKernel::class
        }?.get() as? TransactionKernel
            ?: throw IllegalStateException("Class ${TransactionKernel::class} not specified")
    }

    /** Description as "[$[params]]@$[name]" */
    override fun toString(): String = "[$params]@$name"

    /**
     * Two resources is equals for name and params
     *
     * @param other the reference object with which to compare
     * @return true if this instance is the same as the [other] argument; false otherwise
     */
    override fun equals(other: Any?): Boolean {
        // Only name and params count; resources that differ in the flags or in meta are equal.
        return other is FMPResource && other.name == name && other.params == params
    }

    /**
     * Returns a hash code value for the object
     *
     * @return a hash code value for this object
     */
    override fun hashCode(): Int {
        // Hashes "[params]@name", which is built from the same two fields that equals compares.
        return toString().hashCode()
    }

    /**
     * @see [FMPResource.transactions]
     */
    override fun getTransactions(): FMPResult<List<FMPTransaction>> {
        return try {
            Util.log(this, "getTransactions()")
            // -1L is passed as the last argument, the same value the request calls use.
            val response = parseResponse(kernelTransaction.getAllTransactions(name, -1L))
            // Gson leaves the defaults in place for missing fields, so a body with no "result"
            // gives an empty list instead of failing.
            val data = gson.fromJson(response.raw, GSONTransactions::class.java)

            val result = mutableListOf<FMPTransaction>()
            // Each entry becomes a transaction bound to this resource, with its status copied from
            // "response_status" (0 when absent).
            data.result.raw.forEach { item ->
                result.add(
                    FMPTransactionV1.Builder(context)
                        .resource(this).uuid(item.uuid).build()
                        .also { (it as FMPTransactionV1).status = item.responseStatus })
            }
            // The raw text, error and OK flag come from the kernel response, so a non-OK response
            // can still carry any transactions that were parsed.
            FMPResult(response.raw, response.error, response.isOK, result)

        } catch (ex: Exception) {
            Util.log(this, "getTransactions()", ex)
            // Any failure, a parse error included, gives an empty list and the exception text as
            // the error.
            FMPResult("", ex.toString(), false, listOf())
        }
    }

    /**
     * Returns new instance of [Builder] for clone this [FMPResource]
     *
     * @return new instance of [Builder]
     */
    override fun copy(): FMPResource.Builder {
        return Builder(context)
            .isDelta(isDelta)
            .isFiltered(isFiltered)
            .isLocalCached(isLocalCached)
            .name(name)
            .params(params)
    }


    /**
     * Describes the expected body: {"result": {"raw": [{"uuid": "...", "response_status": n}]}} on
     * top of the fields of Response.
     */
    private class GSONTransactions: Response() {
        class Result {
            @SerializedName("raw")
            var raw = listOf<Raw>()
        }
        class Raw {
            @SerializedName("uuid")
            var uuid = ""
            @SerializedName("response_status")
            var responseStatus = 0
        }

        @SerializedName("result")
        var result = Result()
    }
}
