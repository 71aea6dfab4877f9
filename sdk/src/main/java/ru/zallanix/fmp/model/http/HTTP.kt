package ru.zallanix.fmp.model.http

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import ru.zallanix.fmp.exception.FMPException

/**
 * Функциональность HTTP-запроса.
 *
 * @property url HTTP-адрес.
 * @property data Данные HTTP-запроса.
 * @property headers Заголовки.
 * @property method HTTP-метод.
 */
interface HTTP {

    /**
     * Создает новый HTTP-запрос.
     */
    interface Builder {

        /**
         * @param address Адрес запроса.
         * @return Сконфигурированный HTTP-запрос.
         */
        fun address(address: String): Builder

        /**
         * @param method HTTP-метод запроса.
         * @return Сконфигурированный HTTP-запрос.
         */
        fun method(method: Method): Builder

        /**
         * @param data Тело запроса.
         * @return Сконфигурированный HTTP-запрос.
         */
        fun data(data: ByteArray): Builder

        /**
         * @param headers Заголовки запроса.
         * @return Сконфигурированный HTTP-запрос.
         */
        fun headers(headers: Map<String, String>): Builder

        /**
         * @param authorization Добавить авторизационные заголовки в запрос
         * @return Сконфигурированный HTTP-запрос.
         */
        fun authorization(authorization: Boolean): Builder

        /**
         * @return Сконфигурированный HTTP-запрос.
         */
        fun build(): HTTP
    }

    /**
     * Параметры запроса.
     */
    data class Request(
        val url: String,
        val method: Method,
        val data: ByteArray,
        val headers: Map<String, String>
    )

    /**
     * Результат HTTP-запроса.
     *
     * @property request Запрос.
     * @property status HTTP-статус ответа.
     * @property data Тело ответа.
     * @property headers Заголовки ответа.
     * @property exception FMP-исключение.
     * @property stats Статистика запроса.
     */
    data class Response(
        val request: Request,
        val status: Int,
        val data: ByteArray,
        val headers: Map<String, String>,
        val exception: FMPException?,
        var stats: Stats
    ) {
        /** Признак подтвержденного успешного результата. */
        val isOK: Boolean = checkCanContinue(status) && exception == null
    }

    /**
     * Устанавливает связь с целевым ресурсом.
     */
    interface Connection {

        /** Заголовки ответа. */
        val headers: Map<String, List<String>>

        /** HTTP-код ответа. */
        @get:Throws(IOException::class)
        val code: Int

        /** Сообщение об ошибке. */
        val error: String

        /** Входящий поток. */
        val input: InputStream

        /** Исходящий поток. */
        val output: OutputStream
    }

    /**
     * Статистика выполнения запроса.
     */
    data class Stats(
        var connectionTime: Long = 0L,
        var downloadSize: Long = 0L,
        var downloadTime: Long = 0L,
        var responseTime: Long = 0L,
        var uploadSize: Long = 0L,
        var uploadTime: Long = 0L
    ){
        /**
         * Добавляет статистику [other] к текущей.
         */
        fun add(other: Stats){
            // Every field is summed, so stats from a retried or chained request accumulate into
            // one total; adding the same object twice doubles all of it.
            connectionTime += other.connectionTime
            downloadSize += other.downloadSize
            downloadTime += other.downloadTime
            responseTime += other.responseTime
            uploadSize += other.uploadSize
            uploadTime += other.uploadTime
        }
    }

    /** HTTP-метод. */
    enum class Method { GET, POST, TRACE, HEAD, PUT, DELETE, PATCH, OPTIONS }

    /** Адрес запроса */
    val url: String

    /** Данные для передачи. */
    val data: ByteArray

    /** Заголовки для передачи. */
    val headers: Map<String, String>

    /** HTTP-метод. */
    val method: Method

    /**
     * Иницирует HTTP-соединение и вызывает передаваемую лямбда-функцию [process].
     *
     * @return Результат выполнения полученный при закрытии соединения.
     */
    fun request(process: (Connection) -> ByteArray = { it.input.readBytes() }): Response

    companion object {
        /**
         * Success is judged by the first character of the decimal status, not by a numeric range.
         */
        private val SUCCESS_CODES_FIRST_DIGIT = listOf('1', '2', '3')

        /** Проверяет, что HTTP-код [code] относится к классам 1xx-3xx. */
        fun checkCanContinue(code: Int) = code.toString().first() in SUCCESS_CODES_FIRST_DIGIT
    }

}
