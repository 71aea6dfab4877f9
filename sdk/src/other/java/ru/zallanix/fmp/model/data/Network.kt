/*
 * Every field has a default, so Network() gives zero timeouts and retries with certificate
 * checking on.
 */
package ru.zallanix.fmp.model.data

data class Network(
    var cert: ByteArray? = null,
    var certCheck: Boolean = true,
    var connectTimeout: Long = 0L,
    var headers: Map<String, String> = mapOf(),
    var readTimeout: Long = 0L,
    var retryCount: Int = 0,
    var retryInterval: Long = 0L
)
