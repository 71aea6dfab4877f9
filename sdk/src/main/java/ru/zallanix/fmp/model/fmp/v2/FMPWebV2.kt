package ru.zallanix.fmp.model.fmp.v2

import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.exception.ResponseException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.api.V2
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.fmp.v1.FMPWebV1
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.mapper.FMPResponseMapper
import ru.zallanix.fmp.model.mapper.FMPWebResponseMapper

/**
 * Веб-запрос версии 2.
 * В случае отсутствия на сервере ресурса обращается к существующей первой версии API.
 *
 * @property context Контекст сессии FMP.
 * @property method HTTP-метод.
 * @property data Данные запроса.
 * @property path Относительный путь.
 * @property resource ZallaNix-ресурс.
 * @property headers Заголовки.
 */
internal class FMPWebV2(
    context: FMPContext,
    method: FMPWeb.Method,
    data: ByteArray,
    path: String,
    resource: FMPResource,
    headers: Map<String, String>
) : FMPWebV1(context, method, data, path, resource, headers) {

    /** Строковое представление. */
    override fun toString(): String {
        return "${method}@${resource}"
    }

    /** Проверяет эквивалентность c ```[other]```. */
    override fun equals(other: Any?): Boolean {
        // Context is compared by identity, so two requests with the same method and resource but
        // from different sessions are never equal.
        return other is FMPWebV2 && other.context === context && other.method == method && other.resource == resource
    }

    /** Хеш-код. */
    override fun hashCode(): Int {
        // Hash is taken from "method@resource", which uses only fields that equals also compares,
        // so equal requests always hash the same.
        return toString().hashCode()
    }

    /**
     * Выполняет веб-запрос.
     * В случае отсутствия на сервере ресурса обращается к существующей первой версии API.
     */
    override fun request(): FMPResult<FMPWeb.Response> {
        return try {
            val analytics = Analytics(this, context, "request", emptyMap())
            val http by context.di.inject<HTTP.Builder>()
            // The v1 method is mapped to the HTTP enum by name, so every FMPWeb.Method constant
            // needs a same-named HTTP.Method constant or valueOf throws, which lands in the
            // generic catch below.
            val response = http.method(HTTP.Method.valueOf(this.method.name))
                .headers(this.headers)
                .data(this.data)
                .address(context.address + V2.webRequest(resource.name, path))
                .build()
                .request()
                .exceptOnError()
            // An error carried in the response is logged but not thrown; it is still returned
            // inside the result.
            response.exception?.let { context.log.error("$this : request() : $it") }
            analytics.hadHttp(response.stats)
            analytics.finale()
            FMPResult(
                response.isOK,
                FMPWebResponseMapper.toWebResponse(response),
                FMPResponseMapper.toFmpResponse(response),
                response.exception
            )
        } catch (e: ResponseException) {
            // A 404 means the server lacks the v2 resource, so the same request is retried through
            // the v1 API; other error statuses are returned as a failed result with the server's
            // response mapped.
            if (e.response.status == 404) {
                super.request()
            } else {
                e.exceptResult(FMPWebResponseMapper.toWebResponse(e.response))
            }
        } catch (e: Exception) {
            // Any other failure yields an empty web response, since no server response exists to
            // map.
            context.log.error("$this : request() : $e")
            e.exceptResult(FMPWeb.Response())
        }
    }

    /** Пересборка остаётся на версии 2. */
    override fun newBuilder(): FMPWebV1.Builder = Builder(context)

    /** Создает новый FMP-запрос версии 2. */
    class Builder(override val context: FMPContext) : FMPWebV1.Builder(context) {

        /**
         * @throws [StateException] Если не задан ZallaNix-ресурс.
         *
         * @return Сконфигурированный FMP-запрос.
         */
        @Throws(StateException::class)
        override fun build(): FMPWeb {
            // Building without a resource fails here rather than at request time.
            val resource = this.resource ?: throw StateException("Ресурс не указан.")
            return FMPWebV2(context, method, data, path.withLeadingSlash(), resource, headers)
        }
    }

}
