/*
 * Implements the Json interfaces on top of kotlinx.serialization JSON trees. Builder keeps the
 * text from from() and parses it only in toObject() or toArray(), where empty text becomes an
 * empty object or array. Object and Array each hold an immutable kotlinx tree in json and swap in
 * a rebuilt copy on every write, returning themselves for chaining. Nested values are read by
 * casting to these two classes, so only wrappers from this file can be stored.
 */
package ru.zallanix.fmp.model.serialization

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class KTXJson private constructor() : Json {
    class Object(raw : String) : Json.JsonObject {
        var json : kotlinx.serialization.json.JsonObject = kotlinx.serialization.json.Json.Default.parseToJsonElement(if (raw.isEmpty()) "{}" else raw).jsonObject
        override val size: Int get() = json.size
        /**
         * Copies every entry into a new object, then puts the key, so an existing key takes the
         * new value and each write costs time in proportion to size.
         */
        override operator fun set(key: String, value: String): Json.JsonObject {
            json = buildJsonObject {
                json.forEach { (k, v) -> put(k, v) }
                put(key, value)
            }
            return this;
        }
        override operator fun set(key: String, value : Json.JsonObject): Json.JsonObject {
            json = buildJsonObject {
                json.forEach { (k, v) -> put(k, v) }
                // value must be a KTXJson.Object; any other Json.JsonObject throws
                // ClassCastException.
                put(key, (value as Object).json)
            }
            return this;
        }
        override operator fun set(key: String, value: Json.JsonArray): Json.JsonObject {
            json = buildJsonObject {
                json.forEach { (k, v) -> put(k, v) }
                put(key, (value as Array).json)
            }
            return this;
        }
        /**
         * A missing key gives an empty string, while an object or array value makes jsonPrimitive
         * throw.
         */
        override fun get(key: String): String = json[key]?.jsonPrimitive?.content ?: ""
        override fun getArray(key: String): Json.JsonArray = Array(json[key]?.toString() ?: "")
        /**
         * Returns a reparsed copy, so setting keys on it leaves this object unchanged; a missing
         * key yields an empty object.
         */
        override fun getObject(key: String): Json.JsonObject = Object((json[key] ?: "").toString())

        override fun has(key: String): Boolean = json.containsKey(key)

        override fun forEach(action: (String, String) -> Unit) {
            // Values go through toString, so for {"a":"x"} the action gets "x" with its quotes,
            // unlike Array.forEach.
            json.forEach { (key, value) -> action(key, value.toString()) }
        }
        override fun toString(): String = json.toString()
    }

    class Array(raw : String) : Json.JsonArray {
        var json : kotlinx.serialization.json.JsonArray = kotlinx.serialization.json.Json.Default.parseToJsonElement(if (raw.isEmpty()) "[]" else raw).jsonArray
        override val size: Int get() = json.size
        override fun forEach(action: (String) -> Unit) {
            json.forEach {
                // Strings and other primitives are passed as their value, with escapes undone.
                // Objects and arrays are passed as JSON text.
                action(if (it is JsonPrimitive) it.content else it.toString())
            }
        }

        override fun put(value: String): Json.JsonArray {
            json = buildJsonArray {
                json.forEach { element -> add(element) }
                add(value)
            }
            return this
        }
        override fun put(value: Json.JsonObject): Json.JsonArray {
            json = buildJsonArray {
                json.forEach { element -> add(element) }
                add((value as Object).json)
            }
            return this
        }
        override fun put(value: Json.JsonArray): Json.JsonArray {
            json = buildJsonArray {
                json.forEach { element -> add(element) }
                add((value as Array).json)
            }
            return this
        }

        /**
         * Throws for an index outside 0 until size or for a nested object or array.
         */
        override fun get(index: Int): String  = json[index].jsonPrimitive.content
        override fun getArray(index: Int): Json.JsonArray = Array(json[index].toString())
        override fun getObject(index: Int): Json.JsonObject = Object(json[index].toString())

        override fun toString(): String = json.toString()
    }

    class Builder : Json.Builder {
        /**
         * Stays empty until from() is called, so toObject() alone yields {}.
         */
        private var raw: String = ""
        override fun from(json: String): Json.Builder {
            raw = json
            return this
        }

        override fun toArray(): Json.JsonArray = Array(raw)
        override fun toObject(): Json.JsonObject = Object(raw)
    }
}
