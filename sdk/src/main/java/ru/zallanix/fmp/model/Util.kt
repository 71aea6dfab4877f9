/*
 * Offers an Android 9 (Pie) or newer check and stdout debug logging that prints only while
 * Const.DEBUG is true.
 */
package ru.zallanix.fmp.model

import android.os.Build

object Util {

    fun isPie() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    fun log(obj : Any, message : String, exception : Throwable? = null) {
        if(Const.DEBUG)
            // Prints the class name, toString, the message and, if given, the exception.
            println("FMPDEBUG : ${obj::class.simpleName} : $obj : $message${exception?.let { " : $it" } ?: ""}")
    }

    /**
     * Логгирование от имени получателя.
     */
    @JvmName("logReceiver")
    fun Any.log(message: String, exception: Throwable? = null) = log(this, message, exception)

}
