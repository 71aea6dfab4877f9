package ru.zallanix.fmp

import ru.zallanix.fmp.exception.FMPException
import kotlin.ReplaceWith

/** HTTP Web-запросы */
interface FMPWeb : FMPObject {
    /**
     * Выполняет HTTP-запрос на сервер.
     *
     * @return Объект ответа.
     */
    fun request(): FMPResult<Response>

    /**
     * Пересборка объекта: создайте копию с некоторыми изменениями.
     *
     * @return Возвращает построитель [Builder]. Новый объект можно получить
     * с помощью [Builder.build].
     */
    override fun rebuild(): Builder

    /** HTTP-метод */
    val method: Method

    /** Тело HTTP-запроса */
    val data: ByteArray

    /** HTTP-ресурс */
    val resource: FMPResource

    /** HTTP-заголовки */
    val headers: Map<String, String>

    /** URI-раздел до ресурса */
    val path: String

    /** HTTP-метод */
    enum class Method {
        GET, POST, TRACE, HEAD, PUT, DELETE, PATCH,
        OPTIONS
    }

    /**
     * Данные HTTP-запроса.
     *
     * @property url URL для запроса.
     * @property method HTTP-метод запроса.
     * @property data Тело HTTP-запроса.
     * @property headers HTTP-заголовки запроса (ключ-значение).
     */
    data class Request(
        val url: String = "",
        val method: Method = Method.GET,
        val data: ByteArray = byteArrayOf(),
        val headers: Map<String, String> = mapOf(),
    )

    /**
     * Данные HTTP-ответа.
     *
     * @property request Данные отправленного на сервер запроса [Request].
     * @property status HTTP статус ответа; может быть -1, если ответ клиенту не пришёл.
     * @property data Тело HTTP-ответа.
     * @property headers HTTP-заголовки ответа (ключ-значение).
     * @property exception Содержит информацию об ошибке запроса, если она возникла.
     */
    data class Response(
        val request: Request = Request(),
        val status: Int = -1,
        val data: ByteArray = byteArrayOf(),
        val headers: Map<String, String> = mapOf(),
        val exception: FMPException? = null,
        @Deprecated(
            "Поглощено exception.",
            ReplaceWith("exception?.message.orEmpty()")
        )
        val error: String = exception?.message.orEmpty(),
        var stats: Stats = Stats(),
    ) {
        /**
         * Success is decided by the first character of the decimal status, so any status from 100
         * to 399 counts as OK.
         */
        companion object {
            // первые цифры HTTP-статусов (1xx, 2xx, 3xx), считающихся успешными
            private val SUCCESS_CODES_FIRST_DIGIT: List<Char> = listOf('1', '2', '3')
        }
        /**
         * With the default status of -1 the first character is '-', so a response that never
         * arrived is never OK, even when exception is null.
         */
        fun isOK(): Boolean = (
            SUCCESS_CODES_FIRST_DIGIT.contains(status.toString().first()) &&
            exception == null
        )
    }

    /** Статистика выполнения запроса */
    data class Stats(
        var connectionTime: Long = 0,
        var downloadSize: Long = 0,
        var downloadTime: Long = 0,
        var responseTime: Long = 0,
        var uploadSize: Long = 0,
        var uploadTime: Long = 0
    )

    /** Построитель FMPWeb */
    interface Builder : FMPObject.Builder {
        /**
         * @param method HTTP метод запроса.
         * @return Возвращает [Builder] для объединения вызовов.
         */
        fun method(method: Method): Builder
        /**
         * @param resource HTTP-ресурс запроса.
         * @return Возвращает [Builder] для объединения вызовов.
         */
        fun resource(resource: FMPResource): Builder
        /**
         * @param data Тело запроса.
         * @return Возвращает [Builder] для объединения вызовов.
         */
        fun data(data: ByteArray): Builder
        /**
         * @param headers HTTP заголовки запроса.
         * @return Возвращает [Builder] для объединения вызовов.
         */
        fun headers(headers: Map<String, String>): Builder
        /**
         * @param path HTTP раздел URI.
         * @return Возвращает [Builder] для объединения вызовов.
         */
        fun path(path: String): Builder

        /**
         * Собирает финальный экземпляр FMPWeb.
         *
         * @return Собранный объект FMPWeb.
         */
        override fun build(): FMPWeb
    }
}
