/*
 * Wraps one token string and runs kernel calls for it: add or remove the token, subscribe or
 * unsubscribe topics, and list topics or tokens. Each call passes the kernel's reply through
 * parseResponse and turns it into an FMPResult. Builder gathers a context and a token, and build()
 * freezes them into an instance. copy() starts a new Builder with the same values. Each operation
 * catches any Exception and returns a failed result instead of throwing.
 */
package ru.zallanix.fmp.`object`.v1

import com.google.gson.annotations.SerializedName

import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPPush
import ru.zallanix.fmp.contract.kernel.PushKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult

/**
 * The constructor is private, so instances come only from Builder. Token and context are read once
 * at construction, so changing the Builder afterwards does not affect a built object.
 */
internal class FMPPushV1 private constructor(builder: Builder) : FMPCommonObject(), FMPPush {

    /**
     * Gson reads the token-list reply into this shape: {"result":{"raw":[{"token":"..."}]}}. Any
     * missing level becomes null, and getTokens handles that.
     */
    private class Tokens {
        class Raw {
            @SerializedName("raw") var tokens: List<Result>? = null
        }

        class Result {
            @SerializedName("token") var token: String? = null
        }

        @SerializedName("result") var result: Raw? = null
    }

    /**
     * Same nesting as Tokens, but each entry holds a topic under "name".
     */
    private class Topics {
        class Raw {
            @SerializedName("raw") var topics: List<Result>? = null
        }

        class Result {
            @SerializedName("name") var name: String? = null
        }

        @SerializedName("result") var result: Raw? = null
    }

    internal class Builder(val context: FMPContext) : FMPPush.Builder {

        /**
         * Stays an empty string if token() is never called, and build() still succeeds with that
         * empty token.
         */
        var token: String = ""

        override fun token(token: String): FMPPush.Builder {
            this.token = token
            return this
        }

        override fun build(): FMPPush {
            return FMPPushV1(this)
        }

        /**
         * Delegates to the inherited fromJSON with this class. The Builder's context and token are
         * not passed to it.
         */
        override fun fromJSON(json: String): FMPPush {
            return fromJSON(json, FMPPushV1::class.java)
        }
    }

    override val token: String = builder.token

    private val context = builder.context

    override fun toString(): String {
        return token
    }

    /**
     * Equality compares only the token, against any FMPPush implementation; context is ignored.
     * hashCode hashes toString(), which is the token, so it agrees with equals.
     */
    override fun equals(other: Any?): Boolean {
        return other is FMPPush && other.token == token
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * The kernel comes from the FMPInject delegate rather than from the Builder.
     */
    private val kernel: PushKernel by FMPInject.inject()

    /**
     * result just copies isOK. When an exception is caught, raw is empty and error holds the
     * exception's toString().
     */
    override fun addToken(): FMPResult<Boolean> {
        return try {
            Util.log(this, "addToken()")
            parseResponse(
                kernel.pushNativeTokenAdd(token, -1)
            ).let {
                FMPResult(
                    raw = it.raw,
                    error = it.error,
                    isOK = it.isOK,
                    result = it.isOK
                )
            }
        } catch (e: Exception) {
            Util.log(this, "addToken()", e)
            FMPResult(raw = "", error = "$e", isOK = false, result = false)
        }
    }

    override fun removeToken(): FMPResult<Boolean> {
        return try {
            Util.log(this, "removeToken()")
            // The single token is wrapped in a list and serialized, so "abc" is sent as ["abc"].
            parseResponse(
                kernel.pushNativeTokensRemove(gson.toJson(listOf(token)), -1)
            ).let {
                FMPResult(
                    raw = it.raw,
                    error = it.error,
                    isOK = it.isOK,
                    result = it.isOK
                )
            }
        } catch (e: Exception) {
            Util.log(this, "removeToken()", e)
            FMPResult(raw = "", error = "$e", isOK = false, result = false)
        }
    }

    override fun subscribe(topics: List<String>): FMPResult<Boolean> {
        return try {
            Util.log(this, "subscribe(topics = $topics)")
            // The topic list is serialized as a JSON array, so listOf("news","sport") becomes
            // ["news","sport"].
            parseResponse(
                kernel.subscribeTopicsNative(gson.toJson(topics), -1)
            ).let {
                FMPResult(
                    raw = it.raw,
                    error = it.error,
                    isOK = it.isOK,
                    result = it.isOK
                )
            }
        } catch (e: Exception) {
            Util.log(this, "subscribe()", e)
            FMPResult(raw = "", error = "$e", isOK = false, result = false)
        }
    }

    override fun unsubscribe(topics: List<String>): FMPResult<Boolean> {
        return try {
            Util.log(this, "unsubscribe(topics = $topics)")
            val response = kernel.unsubscribeTopicsNative(gson.toJson(topics), -1)
            parseResponse(response).let {
                FMPResult(
                    raw = it.raw,
                    error = it.error,
                    isOK = it.isOK,
                    result = it.isOK
                )
            }
        } catch (e: Exception) {
            Util.log(this, "unsubscribe()", e)
            FMPResult(raw = "", error = "$e", isOK = false, result = false)
        }
    }

    override fun getTopics(): FMPResult<List<String>> {
        return try {
            Util.log(this, "topics()")
            val response = parseResponse(
                kernel.pushNativeTopics(-1)
            )
            // raw is decoded whether or not isOK is set. An error reply with no "result" gives an
            // empty list, not an exception.
            val topics = gson.fromJson(response.raw, Topics::class.java)
            // mapNotNull drops entries that have no name, so [{"name":"a"},{}] yields ["a"].
            FMPResult(
                raw = response.raw,
                error = response.error,
                isOK = response.isOK,
                result = topics.result?.topics?.mapNotNull { t -> t.name }
                    ?: listOf() // TODO: Сделать вывод полной информации о топике
            )
        } catch (e: Exception) {
            Util.log(this, "topics()", e)
            FMPResult(raw = "", error = "$e", isOK = false, result = listOf())
        }
    }

    override fun getTokens(): FMPResult<List<String>> {
        return try {
            Util.log(this, "tokens()")
            val response = parseResponse(
                kernel.pushNativeTokens(-1)
            )
            // Decoded the same way as topics, with null tokens dropped and a missing "result"
            // giving an empty list.
            val tokens = gson.fromJson(response.raw, Tokens::class.java)
            FMPResult(
                raw = response.raw,
                error = response.error,
                isOK = response.isOK,
                result = tokens.result?.tokens?.mapNotNull { t -> t.token }
                    ?: listOf() // TODO: Сделать вывод полной информации о токене
            )
        } catch (e: Exception) {
            Util.log(this, "tokens()", e)
            FMPResult(raw = "", error = "$e", isOK = false, result = listOf())
        }
    }

    /**
     * Returns a Builder rather than an FMPPush, so the caller must call build(). The token can be
     * changed before that.
     */
    override fun copy(): FMPPush.Builder {
        return Builder(
            context = context
        ).token(token = token)
    }
}
