/*
 * Declares a JSON abstraction. A Builder parses a string into an array or object view. Those views
 * read values through String getters and getArray/getObject, and their set/put overloads return
 * the receiver so calls can be chained.
 */
package ru.zallanix.fmp.model.serialization

interface Json {

    interface JsonObject {

        val size: Int

        /**
         * Returns a non-null String, so has is how a caller tests for a key.
         */
        operator fun get(key: String): String

        operator fun set(key: String, value: String): JsonObject

        operator fun set(key: String, value: JsonObject): JsonObject

        operator fun set(key: String, value: JsonArray): JsonObject

        fun getArray(key: String): JsonArray

        fun getObject(key: String): JsonObject

        fun forEach(action: (key: String, value: String) -> Unit)

        fun has(key: String): Boolean
    }

    interface JsonArray {

        val size: Int

        fun forEach(action: (value: String) -> Unit)

        fun put(value: String): JsonArray

        fun put(value: JsonObject): JsonArray

        fun put(value: JsonArray): JsonArray

        operator fun get(index: Int): String

        fun getArray(index: Int): JsonArray

        fun getObject(index: Int): JsonObject
    }

    interface Builder {

        /**
         * From json string
         */
        fun from(json: String): Builder

        fun toArray(): JsonArray

        fun toObject(): JsonObject
    }
}
