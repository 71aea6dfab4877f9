/*
 * Provides two server calls that send no authorization: a status probe and a server information
 * query. Each call gets an HTTP builder from the context's dependency container and adds a V1 path
 * to the context address. On any exception it logs the error and returns a result built from a
 * default value.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPUtil
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.toFmpResult
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.serialization.Json

/**
 * Релиз: 25.03.001<br>
 * Служебные функции
 */
internal class FMPUtilV1(
    internal val context: FMPContext
) : FMPUtil {
    override val version: String = ru.zallanix.fmp.FMPBuildConfig.VERSION

    override fun toString(): String = version

    /**
     * Two instances are equal only when they hold the very same context object. hashCode uses the
     * version string, which every instance shares, so equal objects always hash alike.
     */
    override fun equals(other: Any?): Boolean = other is FMPUtilV1 && other.context === context

    override fun hashCode(): Int = toString().hashCode()

    override fun checkConnection(): FMPResult<Boolean> {
        return try {
            context.log.info("$this : checkConnection()")
            // The builder is resolved inside each call rather than kept in a field, so no HTTP
            // builder state is carried from one call to the next.
            val builder: HTTP.Builder by context.di.inject()
            builder
                .address(context.address + V1.utilStatus())
                .authorization(false)
                .build()
                .request()
                .exceptOnError()
                .toFmpResult()
        } catch (e: Exception) {
            // Any exception from building, sending or exceptOnError ends up here, and the result
            // carries false as its value.
            context.log.error("$this : checkConnection() : $e")
            e.exceptResult(false)
        }
    }

    override fun getServerInfo(): FMPResult<FMPUtil.ServerInfo> {
        return try {
            context.log.info("$this : getServerInfo()")
            val builderHTTP: HTTP.Builder by context.di.inject()
            val builderJson: Json.Builder by context.di.inject()

            val httpResponse = builderHTTP
                .address(context.address + V1.utilInfo())
                .authorization(false)
                .build()
                .request()
                .exceptOnError()
            // The response body bytes are decoded as a string that must parse to a JSON object; a
            // parse failure falls into the catch below.
            val jsonResponse = builderJson
                .from(httpResponse.data.decodeToString())
                .toObject()

            val platform = jsonResponse.getObject("platform")
            // The api array is copied into a list of objects by index. For an array of two entries
            // this reads indices 0 and 1, and the mapping below then yields two Api items, each
            // holding its entry's version field.
            val apis = jsonResponse
                .getArray("api")
                .let { list ->
                    List(list.size) { index ->
                        list.getObject(index)
                    }
                }
            val result = FMPUtil.ServerInfo(
                platform = FMPUtil.ServerInfo.Platform(
                    platform["version"]
                ),
                api = apis.map {
                    FMPUtil.ServerInfo.Api(it["version"])
                }
            )
            // The parsed ServerInfo is attached to the HTTP response's result. If anything above
            // throws, an empty ServerInfo is returned instead.
            httpResponse.toFmpResult(result)
        } catch (e: Exception) {
            context.log.error("$this : getServerInfo() : $e")
            e.exceptResult(FMPUtil.ServerInfo())
        }
    }
}
