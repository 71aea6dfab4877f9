package ru.zallanix.fmp

import ru.zallanix.fmp.exception.FMPException

/**
 * Результат выполнения запроса к серверу.
 *
 * @property status статус.
 * @property result результат.
 * @property response см. [FMPResponse].
 * @property exception исключение.
 * @property error ошибка.
 */
data class FMPResult<out T>(
    val status: Boolean,
    val result: T,
    val response: FMPResponse? = null,
    val exception: FMPException? = null,
    @Deprecated(
        message = "Появился полноценный exception!",
        replaceWith = ReplaceWith("exception?.message.orEmpty()")
    )
    val error: String = exception?.message.orEmpty()
)
