package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.ServerException
import ru.zallanix.fmp.exception.UnauthorizedException

// region Проверка статуса операции
private fun resultStatus(result: FMPResult<*>) {
    // The status is checked on its own, without reading the typed result.
    if (result.status) {
        // Успешное выполнение
    }
}
// endregion

// region Получение результата операции
private fun resultResult(result: FMPResult<Boolean>) {
    if (result.result) {
        // Результат получен, работа с ним
    }
}
// endregion

// region Получение response
private fun resultResponse(result: FMPResult<*>) {
    // The safe calls skip the loop when there is no response or no headers.
    result.response?.headers?.forEach { (key, value) ->
        println("header: $key, value: $value")
    }
}
// endregion

// region Обработка ошибок
private fun resultException(result: FMPResult<*>) {
    // Any other exception type, or null, is silently ignored.
    when (result.exception) {
        is UnauthorizedException -> {
            // Логин недействительный, требуется повторить авторизацию
        }
        is ServerException -> {
            // Ошибка на стороне сервера, попробовать позже
        }
        else -> {}
    }
}
// endregion
