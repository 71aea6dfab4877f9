package ru.zallanix.fmp.doc.sample

import android.content.Context

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.exception.NetworkIOException
import ru.zallanix.fmp.exception.NoCredentialsException
import ru.zallanix.fmp.exception.ServerException
import ru.zallanix.fmp.exception.UnauthorizedException

/**
 * One builder is reused. Each build() takes the username set just before it, so two separate
 * instances are produced.
 */
private fun userMultipleParallel(context: Context) {
    val builder = FMP.Builder()
            .api(FMP.API.V2)
            .address("https://example.com")
            .environment("env1")
            .project("proj1")
            .deviceID(/*Android ID*/"test")
            .storage(context.filesDir.absolutePath)

    // Можно создать два инстанса параллельно
    builder.username("user1").build()
    builder.username("user2").build()
}

private fun userAuthPassword(user: FMPUser) {
    val authPassword = user.auth()
    // The exception is inspected only when auth reports false. The cast throws if the result is
    // null.
    if (!(authPassword.result as Boolean)) {
        when (authPassword.exception) {
            is UnauthorizedException -> {
                // Проблемы с данными для авторизации
            }
            is NetworkIOException -> {
                // Проблемы с подключением к сети, повторить авторизацию позже
            }
            is ServerException -> {
                // Ошибка на стороне сервера, попробовать повторить авторизацию позже
            }
            else -> {}
        }
    }
}

private fun userAuthToken(user: FMPUser) {
    val authToken = user.auth()
    if (!(authToken.result as Boolean)) {
        // NoCredentialsException is told apart from UnauthorizedException: it means a fresh
        // password login is needed.
        when (authToken.exception) {
            is UnauthorizedException -> {
                // Проблемы с данными токена
            }
            is NoCredentialsException -> {
                // Проблемы с данными токена, требуется авторизация с паролем
            }
            is NetworkIOException -> {
                // Проблемы с подключением к сети, повторить авторизацию позже
            }
            is ServerException -> {
                // Ошибка на стороне сервера, попробовать повторить авторизацию позже
            }
            else -> {}
        }
    }
}

private fun userChangePassword(user: FMPUser) {
    // The old password comes first, then the new one.
    val change = user.changePassword(/*old*/"old", /*new*/"new")
    change.result as Boolean
    // The exception is nullable and is expected to be null when the change succeeds.
    val error: Exception? = change.exception
}

private fun userAuthRevoke(user: FMPUser) {
    // Revoke reports success only through a Boolean result.
    user.revoke().result as Boolean
}
