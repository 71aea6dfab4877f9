/*
 * Supplies a Key whose bytes and string both hold no content.
 */
package ru.zallanix.fmp.model.encryption

class DebugNoKey : Key {

    override val bytes: ByteArray = ByteArray(0)

    override val string: String = ""

}
