/*
 * Wraps FMPLogV1.uploadLogs as a no-argument suspend block, which FMPLogV1UploadLogs passes to
 * safeSus.
 */
package ru.zallanix.fmp.model.fmp.v1

internal class FMPLogV1UploadLogsBlock(
    private val log: FMPLogV1
) : suspend () -> Unit {
    override suspend fun invoke() {
        log.uploadLogs()
    }
}
