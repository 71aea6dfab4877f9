/*
 * Wraps FMPLogV1.uploadAnalytics as a no-argument suspend block, which FMPLogV1UploadAnalytics
 * passes to safeSus.
 */
package ru.zallanix.fmp.model.fmp.v1

internal class FMPLogV1UploadAnalyticsBlock(
    private val log: FMPLogV1
) : suspend () -> Unit {
    override suspend fun invoke() {
        log.uploadAnalytics()
    }
}
