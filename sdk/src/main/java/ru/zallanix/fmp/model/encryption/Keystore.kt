/*
 * Declares creating a key under an alias and looking one up.
 */
package ru.zallanix.fmp.model.encryption

interface Keystore {

    fun createKey(alias: String): java.security.Key

    fun getKey(alias: String): java.security.Key?

}
