package ru.zallanix.fmp.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Class for Response
 */
open class Response() {

    var raw = ""

    /**
     * Operation result status
     */
    enum class Status {

        /**
         * OK
         */
        @SerializedName("ok")
        OK,

        /**
         * Cancel
         */
        @SerializedName("cancel")
        CANCEL,

        /**
         * Error
         */
        @SerializedName("error")
        ERROR
    }

    /**
     * Info about errors
     *
     * @property code error code
     * @property source source of error
     * @property description description of error
     */
    class Error {

        /**
         * Error code
         */
        @SerializedName("code")
        var code: Int? = null

        /**
         * Source of error
         */
        @SerializedName("source")
        var source: String? = null

        /**
         * Error description
         */
        @SerializedName("description")
        var description: String? = null

        /**
         * (Optional) description array
         */
        @SerializedName("descriptions")
        var descriptions: List<String>? = null
    }

    /**
     * Info about HTTP
     *
     * @property status HTTP status
     * @property bytesDownloaded count of downloaded bytes
     * @property bytesUploaded count of uploaded bytes
     * @property headers map with headers
     */
    class Http {

        /**
         * HTTP status
         */
        @SerializedName("status")
        var status: Int? = null

        /**
         * Count of downloaded bytes
         */
        @SerializedName("bytesDownloaded")
        var bytesDownloaded: Int? = null

        /**
         * Count of uploaded bytes
         */
        @SerializedName("bytesUploaded")
        var bytesUploaded: Int? = null

        /**
         * Map of headers
         */
        @SerializedName("headers")
        var headers: Map<String, String>? = null
    }

    /**
     * Operation result status
     */
    @Expose
    @SerializedName("status")
    var status: Status? = null

    /**
     * Info about HTTP
     */
    @Expose
    @SerializedName("http")
    var http: Http? = null

    /**
     * Info about errors
     */
    @Expose
    @SerializedName("errors")
    var errors: List<Error>? = null

    /**
     * Stringify
     */
    override fun toString(): String = raw ?: ""

    /**
     * Is response OK?
     */
    fun isOK(): Boolean = status == Status.OK

    /**
     * Error information
     */
    fun getError(): String = errors?.firstOrNull()?.descriptions?.firstOrNull() ?: ""
}
