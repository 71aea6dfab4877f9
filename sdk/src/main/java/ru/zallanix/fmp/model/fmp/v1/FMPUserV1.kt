/*
 * Keeps one user's session with the v1 server: password login, token refresh, password change,
 * revoke, a cached resource list and wiping of local files. The access token lives only in memory
 * in token, while the refresh token and the raw resource JSON are rows of the meta table, under
 * the keys token_refresh and resources. auth() first checks the in-memory token and otherwise
 * refreshes it; both auth paths then download resources and notify listeners with AUTH. Code that
 * changes tokens holds the named lock LOCK_AUTH and the resource download holds LOCK_RESOURCES;
 * getTokenExpiration and getResources wait on those names before reading.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.exception.FileIOException
import ru.zallanix.fmp.exception.NoCredentialsException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.event.Eventful
import ru.zallanix.fmp.model.event.UserEvent
import ru.zallanix.fmp.model.event.notifyEvent
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.toFmpResult
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.serialization.Encode
import ru.zallanix.fmp.model.serialization.Json

/**
 * Реализация интерфейса FMPUser для апи FMP сервера
 *
 * version: v1
 */
internal class FMPUserV1(
        internal val context: FMPContext,
        override var username: String
) : FMPUser, Eventful<UserEvent> {

    /**
     * Both folders sit inside context.storage, so wipe(), which deletes context.storage itself,
     * removes them along with everything else there.
     */
    override val cache: String = context.storage + "/cache"
    override val storage: String = context.storage + "/storage"
    /**
     * An empty string means there is no session: checkTokenValidity returns false for it, and
     * revoke() resets it to this value.
     */
    override var token: String = ""

    /**
     * Listeners are keyed by tag, so subscribing again with a tag that is already present replaces
     * the earlier listener. A ConcurrentHashMap accepts puts and removes from other threads while
     * events are being sent.
     */
    private val eventListeners: MutableMap<String, (UserEvent) -> Unit> = ConcurrentHashMap()

    /**
     * A getter, so the Json.Builder is fetched from context.di on every access and is never held
     * in a field.
     */
    private val parser get() = context.di.get<Json.Builder>()

    override fun toString(): String {
        return username
    }

    override fun equals(other: Any?): Boolean {
        // Context is compared by identity, so the same username in two different contexts gives
        // two unequal users.
        return (other is FMPUserV1) && (other.context === context) && (other.username == username)
    }

    override fun hashCode(): Int {
        // Only the username is hashed, which agrees with equals: users that are equal always share
        // a username.
        return toString().hashCode()
    }

    override fun subscribe(tag: String, onEvent: (UserEvent) -> Unit) {
        context.log.info("subscribe(tag = $tag, onEvent = $onEvent)")
        eventListeners[tag] = onEvent
    }

    override fun unsubscribe(tag: String) {
        context.log.info("unsubscribe(tag = $tag)")
        eventListeners.remove(tag)
    }

    /**
     * If the in-memory token is still valid, this returns true with no network call. Otherwise it
     * refreshes through the stored refresh token. A missing refresh row raises
     * NoCredentialsException, which the catch turns into a false result.
     */
    override fun auth(): FMPResult<Boolean> {
        return try {
            val analytics = Analytics(this, context, "auth", emptyMap())
            val result = if (checkTokenValidity(token)) {
                FMPResult(true, true)
            } else {
                val requestResult = refreshToken()
                // downloadResources catches its own errors and its result is ignored here, so a
                // failed download does not fail the login. An exception thrown by a listener in
                // sendAuthEvent does reach the catch, and auth then reports failure even though
                // new tokens were already saved.
                downloadResources()
                sendAuthEvent()
                analytics.hadHttp(requestResult.stats)
                requestResult.toFmpResult()
            }
            analytics.finale()
            result
        } catch (e: Exception) {
            context.log.error("$this : auth() : $e", true)
            e.exceptResult(false)
        }
    }

    override fun auth(password: String): FMPResult<Boolean> {
        return try {
            // Only the key is given to analytics; its value is left empty, so the password itself
            // is not recorded.
            val analytics = Analytics(this, context, "auth", mapOf("password" to ""))
            // Throws on an empty password or an HTTP error, which skips the resource download and
            // the AUTH event.
            val requestResult = passwordAuth(password)
            downloadResources()
            sendAuthEvent()
            analytics.hadHttp(requestResult.stats)
            analytics.finale()
            requestResult.toFmpResult()
        } catch (e: Exception) {
            context.log.error("$this : auth(password) : $e", true)
            e.exceptResult(false)
        }
    }

    /**
     * No HTTP method is set, so the request uses the builder's default. The raw body is stored
     * unparsed; getResources parses it later.
     */
    override fun downloadResources(): FMPResult<Boolean> {
        return try {
            val analytics = Analytics(this, context, "downloadResources", emptyMap())
            val http by context.di.inject<HTTP.Builder>()
            val response = http
                    .address(context.address + V1.resourceSchema())
                    .build()
                    .request()
                    .exceptOnError()
            val resources = String(response.data, Charsets.UTF_8)
            // Блокировка берётся после запроса: запрос сам вызывает auth(), а тот при обновлении
            // токена снова вызывает downloadResources()
            context.sync.lock(LOCK_RESOURCES)
            // Deleting and then inserting leaves a single resources row, which getResources reads
            // with firstOrNull.
            context.database.query("DELETE FROM meta WHERE key = 'resources';")
            // одинарные кавычки экранируются удвоением
            context.database.query("INSERT INTO meta (key, value) VALUES ('resources', '${resources.replace("'", "''")}');")
            analytics.hadHttp(response.stats)
            analytics.finale()
            response.toFmpResult()
        } catch (e: Exception) {
            context.log.error("$this : downloadResources() : $e", true)
            e.exceptResult(false)
        } finally {
            context.sync.unlock(LOCK_RESOURCES)
        }
    }

    override fun changePassword(old: String, new: String): FMPResult<Boolean> {
        return try {
            context.sync.lock(LOCK_AUTH)
            val analytics = Analytics(this, context, "changePassword", emptyMap())
            // The new password goes into both new_password and confirm_password, so the
            // confirmation can never differ from it.
            val data = parser.toObject().apply {
                set("confirm_password", new)
                set("environment", context.environment)
                set("new_password", new)
                set("password", old)
                set("project", context.project)
                set("username", username)
            }.toString().toByteArray()
            val http by context.di.inject<HTTP.Builder>()
            val response = http
                    .address(context.address + V1.userChangePassword())
                    .method(HTTP.Method.POST)
                    .headers(mapOf("Accept" to "application/json", "Content-Type" to "application/json"))
                    .data(data)
                    .authorization(false)
                    .build()
                    .request()
                    .exceptOnError()
            // The response is read like a login response, and its token and refresh_token replace
            // the current ones.
            saveTokensFromResponse(response)
            analytics.hadHttp(response.stats)
            analytics.finale()
            response.toFmpResult()
        } catch (e: Exception) {
            context.log.error("$this : changePassword(old, new) : $e", true)
            e.exceptResult(false)
        } finally {
            context.sync.unlock(LOCK_AUTH)
        }
    }

    /**
     * Only local state changes and no request is made to the server. After this, auth() without a
     * password fails, because the token is empty and there is no refresh row left.
     */
    override fun revoke(): FMPResult<Boolean> {
        return try {
            context.sync.lock(LOCK_AUTH)
            val analytics = Analytics(this, context, "revoke", emptyMap())
            context.database.query("DELETE FROM meta WHERE key = 'token_refresh';")
            token = ""
            sendRevokeEvent()
            analytics.finale()
            FMPResult(true, true)
        } catch (e: Exception) {
            context.log.error("$this : revoke() : $e", true)
            e.exceptResult(false)
        } finally {
            context.sync.unlock(LOCK_AUTH)
        }
    }

    override fun wipe(): FMPResult<Boolean> {
        return try {
            val analytics = Analytics(this, context, "wipe", emptyMap())
            // The result of revoke() is ignored; deleting the files goes ahead even if revoke
            // failed.
            revoke()
            // deleteRecursively returns false if any entry could not be removed, and that becomes
            // both the success flag and the value.
            val result = File(context.storage).deleteRecursively()
            analytics.finale()
            FMPResult(result, result)
        } catch (e: SecurityException) {
            context.log.error("$this : wipe() : $e", true)
            FileIOException(e).exceptResult(false)
        } catch (e: IOException) {
            context.log.error("$this : wipe() : $e", true)
            FileIOException(e).exceptResult(false)
        } catch (e: Exception) {
            context.log.error("$this : wipe() : $e", true)
            e.exceptResult(false)
        }
    }

    override fun wipeCache(): FMPResult<Boolean> {
        return try {
            val analytics = Analytics(this, context, "wipeCache", emptyMap())
            // Returns null when the cache is not a directory or cannot be listed; that case
            // becomes true. Every child is deleted before any failure is looked for, because map
            // is not lazy. For the results [true, false, true], firstOrNull finds false; for [] it
            // finds nothing, and the result is true. The cache folder itself is kept.
            val result = File(cache)
                    .listFiles()
                    ?.map { it.deleteRecursively() }
                    ?.firstOrNull { !it }
                    ?: true
            analytics.finale()
            FMPResult(result, result)
        } catch (e: SecurityException) {
            context.log.error("$this : wipeCache() : $e", true)
            FileIOException(e).exceptResult(false)
        } catch (e: IOException) {
            context.log.error("$this : wipeCache() : $e", true)
            FileIOException(e).exceptResult(false)
        } catch (e: Exception) {
            context.log.error("$this : wipeCache() : $e", true)
            e.exceptResult(false)
        }
    }

    override fun wipeStorage(): FMPResult<Boolean> {
        return try {
            val analytics = Analytics(this, context, "wipeStorage", emptyMap())
            // Works the same way as wipeCache, but on the storage folder: its contents are deleted
            // and the folder stays.
            val result = File(storage)
                    .listFiles()
                    ?.map { it.deleteRecursively() }
                    ?.firstOrNull { !it }
                    ?: true
            analytics.finale()
            FMPResult(result, result)
        } catch (e: SecurityException) {
            context.log.error("$this : wipeStorage() : $e", true)
            FileIOException(e).exceptResult(false)
        } catch (e: IOException) {
            context.log.error("$this : wipeStorage() : $e", true)
            FileIOException(e).exceptResult(false)
        } catch (e: Exception) {
            context.log.error("$this : wipeStorage() : $e", true)
            e.exceptResult(false)
        }
    }

    override fun getResources(): FMPResult<List<FMPResource>> {
        return try {
            // Blocks while a download holds LOCK_RESOURCES, so a half-replaced resources row is
            // not read.
            context.sync.wait(LOCK_RESOURCES)
            val analytics = Analytics(this, context, "getResources", emptyMap())
            val raw = context.database.select("SELECT value FROM meta WHERE key = 'resources';")
                    .firstOrNull()?.get("value")
            if (raw != null) {
                val json = parser.from(raw).toObject()
                val result = mutableListOf<FMPResource>()
                val resourceBuilder by context.di.inject<FMPResource.Builder>()
                // Each top-level key of the stored JSON becomes one resource holding only its
                // name; the values are ignored.
                json.forEach { k, _ -> result.add(resourceBuilder.name(k).build()) }
                analytics.finale()
                FMPResult(true, result)
            } else {
                // A missing row turns into a failed result carrying an empty list.
                throw StateException("Ошибка чтения списка ресурсов.")
            }
        } catch (e: Exception) {
            context.log.error("$this : getResources() : $e", true)
            e.exceptResult(listOf())
        }
    }

    override fun getTokenExpiration(): FMPResult<Long> {
        return try {
            // Waits for any login, refresh, change or revoke to finish, so the stored refresh
            // token is read in a settled state.
            context.sync.wait(LOCK_AUTH)
            val analytics = Analytics(this, context, "getTokenExpiration", emptyMap())
            val raw = context.database.select("SELECT value FROM meta WHERE key = 'token_refresh';")
                    .firstOrNull()?.get("value") as String?
            if (raw != null) {
                val encoder = context.di.get<Encode.Builder>().mode(Encode.Mode.UrlSafe(false)).build()
                // The token is taken to have dot-separated parts, and the second part is kept: for
                // "aaa.bbb.ccc" this gives "bbb". That part is base64url-decoded into a JSON
                // payload, and its exp field is returned as stored.
                val base64 = raw.substringAfter('.').substringBefore('.')
                val decoded = encoder.decode(base64)
                val json = parser.from(decoded.decodeToString()).toObject()
                val result = json.get("exp").toLong()
                analytics.finale()
                FMPResult(true, result)
            } else {
                // No stored refresh token turns into a failed result with the value 0.
                throw NoCredentialsException()
            }
        } catch (e: Exception) {
            context.log.error("$this : getTokenExpiration() : $e")
            e.exceptResult(0L)
        }
    }

    /** Событие успешной авторизации */
    private fun sendAuthEvent() {
        try {
            context.sync.lock("FMPUser.sendAuthEvent()")
            context.log.info("$this : sendAuthEvent()")
            eventListeners.notifyEvent(UserEvent.AUTH)
        } catch (e: Exception) {
            context.log.debug("$this : sendAuthEvent() : $e", true)
            throw e
        } finally {
            context.sync.unlock("FMPUser.sendAuthEvent()")
        }
    }

    /** Событие закрытия сессии */
    private fun sendRevokeEvent() {
        try {
            context.sync.lock("FMPUser.sendRevokeEvent()")
            context.log.info("$this : sendRevokeEvent()")
            eventListeners.notifyEvent(UserEvent.REVOKE)
        } catch (e: Exception) {
            context.log.debug("$this : sendRevokeEvent() : $e", true)
            throw e
        } finally {
            context.sync.unlock("FMPUser.sendRevokeEvent()")
        }
    }

    /** Сохранение токенов из ответа авторизации */
    private fun saveTokensFromResponse(response: HTTP.Response) {
        context.log.debug("$this : saveTokensFromResponse(response = $response)", true)
        // The response must be a JSON object with the fields token and refresh_token; the first is
        // kept in memory and the second is written to the database.
        val json = parser.from(response.data.decodeToString()).toObject()
        this.token = json.get("token")
        this.setTokenRefresh(json.get("refresh_token"))
    }

    /** Проверка действительности токена */
    private fun checkTokenValidity(token: String): Boolean {
        context.log.debug("$this : checkTokenValidity(token)", true)
        if (token.isEmpty()) return false
        val encoder = context.di.get<Encode.Builder>().mode(Encode.Mode.UrlSafe(false)).build()
        val base64 = token.substringAfter('.').substringBefore('.')
        val decoded = encoder.decode(base64)
        val json = parser.from(decoded.decodeToString()).toObject()
        val exp = json.get("exp").toLong()
        // A token counts as expired 1000 seconds early. For example, with exp = 5000 and now =
        // 3900, 4000 > 3900, so the token is valid; with now = 4000 it is not.
        return (exp - 1000) > (System.currentTimeMillis() / 1000)
    }

    /** Получение refresh токена */
    private fun getRefreshToken(): String? {
        context.log.debug("$this : getRefreshToken()", true)
        // Returns null when no row exists, and refreshToken turns that into
        // NoCredentialsException.
        return context.database.select("SELECT value FROM meta WHERE key = 'token_refresh';")
                .firstOrNull()?.get("value")
    }

    /** Логин по паролю */
    private fun passwordAuth(password: String): HTTP.Response {
        return try {
            context.log.debug("$this : passwordAuth(password)", true)
            // The lock is held across the request and the saving of tokens, so readers never see a
            // half-finished login.
            context.sync.lock(LOCK_AUTH)
            if (password.isEmpty()) {
                throw NoCredentialsException()
            } else {
                // mapOf keeps insertion order, so the form fields are sent in this order.
                val data = mapOf(
                        "device_id" to context.deviceID,
                        "environment" to context.environment,
                        "password" to password,
                        "project" to context.project,
                        "username" to username
                )
                val http by context.di.inject<HTTP.Builder>()
                val result = http
                        .address(context.address + V1.userAuth())
                        .authorization(false)
                        .data(data.toLoginData().toByteArray())
                        .method(HTTP.Method.POST)
                        .build()
                        .request()
                        .exceptOnError()
                saveTokensFromResponse(result)
                result
            }
        } catch (e: Exception) {
            context.log.error("$this : passwordAuth(password) : $e", true)
            throw e
        } finally {
            context.sync.unlock(LOCK_AUTH)
        }
    }

    /** Выполнение обновления токена */
    private fun refreshToken(): HTTP.Response {
        return try {
            context.log.debug("$this : refreshToken()", true)
            context.sync.lock(LOCK_AUTH)
            // Without a stored refresh token no request is sent.
            val refreshToken = getRefreshToken() ?: throw NoCredentialsException()
            val http by context.di.inject<HTTP.Builder>()
            val response = http.address(context.address + V1.userRefreshToken())
                    .authorization(false)
                    .data(
                            parser
                                    .toObject()
                                    .set("refresh_token", refreshToken)
                                    .toString().toByteArray()
                    )
                    .headers(mapOf("Content-Type" to "application/json"))
                    .method(HTTP.Method.POST)
                    .build()
                    .request()
                    .exceptOnError()
            // A successful refresh replaces both the access token and the refresh token.
            this.saveTokensFromResponse(response)
            response
        } catch (e: Exception) {
            context.log.error("$this : refreshToken() : $e", true)
            throw e
        } finally {
            context.sync.unlock(LOCK_AUTH)
        }
    }

    /** Сохранение токена обновления */
    private fun setTokenRefresh(token: String) {
        context.log.debug("$this : setTokenRefresh(token)", true)
        // Deleting and then inserting leaves one token_refresh row, which getRefreshToken and
        // getTokenExpiration read with firstOrNull.
        context.database.query("DELETE FROM meta WHERE key = 'token_refresh';")
        // одинарные кавычки экранируются удвоением
        context.database.query("INSERT INTO meta (key,value) VALUES ('token_refresh','${token.replace("'", "''")}');")
    }

    /**
     * Both keys and values are URL-encoded as UTF-8. For {"a" to "x y", "b" to "1"}, the builder
     * holds "&a=x+y&b=1" before the first '&' is removed, giving "a=x+y&b=1".
     */
    private fun Map<String, String>.toLoginData(): String {
        // Returning early also keeps deleteCharAt(0) from running on an empty builder, which would
        // throw.
        if (this.isEmpty()) return ""
        val result = StringBuilder()
        this.forEach { (k, v) ->
            result.append('&')
            result.append("${URLEncoder.encode(k, Charsets.UTF_8.name())}=${URLEncoder.encode(v, Charsets.UTF_8.name())}")
        }
        result.deleteCharAt(0)
        return result.toString()
    }

    /**
     * These names are shared between writers and readers: getResources waits on LOCK_RESOURCES and
     * getTokenExpiration waits on LOCK_AUTH.
     */
    private companion object {
        /** Блокировачный токен для операций авторизации */
        const val LOCK_AUTH = "FMPUser.auth()"
        /** Блокировачный токен для операций получения ресурсов */
        const val LOCK_RESOURCES = "FMPUser.downloadResources()"
    }

}
