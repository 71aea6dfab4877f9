/*
 * Sample that writes one info and one error message through the FMP instance's log.
 */
package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP

/**
 * [FMPLog.info]
 * [FMPLog.error]
 */
private fun logWrite(fmp: FMP) {
    val log = fmp.log
    log.info("info message")
    log.error("error message")
}
