package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP

/**
 * [FMPLog.info]
 * [FMPLog.error]
 */
private fun logWrite(fmp: FMP) {
    val log = fmp.log
    // With asynchronous = true, info returns without waiting for the record to be written.
    log.info("info message", asynchronous = true)
    log.error("error message")
}
