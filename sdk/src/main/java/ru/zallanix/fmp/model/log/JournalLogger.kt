package ru.zallanix.fmp.model.log

import android.util.Log

/** Journal logger. */
class JournalLogger : Logger {
    /**
     * Writes debug log.
     *
     * @param message Debug message.
     */
    override fun debug(message: String) {
        // Every level uses the same "FMP" tag, so filtering by that tag shows all of the library's
        // logs.
        Log.d("FMP", message)
    }

    /**
     * Writes informational log.
     *
     * @param message Informational message.
     */
    override fun info(message: String) {
        Log.i("FMP", message)
    }

    /**
     * Writes warning log.
     *
     * @param message Warning message.
     */
    override fun warning(message: String) {
        Log.w("FMP", message)
    }

    /**
     * Writes error log.
     *
     * @param message Error message.
     */
    override fun error(message: String) {
        // Only the message is passed, with no throwable, so no stack trace is logged.
        Log.e("FMP", message)
    }
}
