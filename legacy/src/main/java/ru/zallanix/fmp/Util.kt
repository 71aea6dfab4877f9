/*
 * Writes debug and error logs to Android Log only while Const.DEBUG is true. Both helpers use the
 * object's class name as the tag and choose error level when an exception is given.
 */
package ru.zallanix.fmp

import android.util.Log

/**
 * Вспомогательные функции фреймворка
 */
object Util {

    // ЛОГИРОВАНИЕ

    /**
     * Отладка
     */
    fun log(tag: Any, message: String, exception: Throwable? = null) {
        if (Const.DEBUG) {
            if (exception == null) {
                // The tag object itself is also appended to the message after " : ".
                Log.d(tag::class.java.simpleName, "$message : $tag")
            } else {
                Log.e(tag::class.java.simpleName, "$message : $tag", exception)
            }
        }
    }

    /**
     * Логгирование
     */
    internal fun Any.log(message: String, exception: Throwable? = null) {
        if (Const.DEBUG) {
            if (exception == null) {
                // Unlike log above, the receiver is not added to the message text.
                Log.d(this::class.java.simpleName, message)
            } else {
                Log.e(this::class.java.simpleName, message, exception)
            }
        }
    }

}
