/*
 * A suspend function that takes a CoroutineScope and hands the analytics upload, wrapped as
 * FMPLogV1UploadAnalyticsBlock, to safeSus.
 */
package ru.zallanix.fmp.model.fmp.v1

import kotlinx.coroutines.CoroutineScope
import ru.zallanix.fmp.model.ext.safeSus

internal class FMPLogV1UploadAnalytics(
    private val log: FMPLogV1
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        safeSus(FMPLogV1UploadAnalyticsBlock(log))
    }
}
