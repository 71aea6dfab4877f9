/*
 * Deprecated aliases map each old FMP-prefixed exception name to its renamed type, so code that
 * uses the old names still compiles with a warning; JvmName sets the name of the generated Java
 * class for this file.
 */
@file:JvmName("FMPExceptionKt")

package ru.zallanix.fmp.exception

@Deprecated("Переименовано", ReplaceWith("ServerException"))
typealias FMPServerException = ServerException

@Deprecated("Переименовано", ReplaceWith("ClientException"))
typealias FMPClientException = ClientException

@Deprecated("Переименовано", ReplaceWith("UnknownException"))
typealias FMPUnknownException = UnknownException
