/*
 * Client error that takes its message from the caller, has no cause and has empty help text.
 */
package ru.zallanix.fmp.exception

class DataIntegrityException(override val message: String) :
    ClientException(message, null) {
    override val help: String = ""
}
