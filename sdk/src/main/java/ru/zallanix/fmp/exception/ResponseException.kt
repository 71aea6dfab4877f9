/*
 * Carries an HTTP.Response inside a plain Exception for callers to inspect.
 */
package ru.zallanix.fmp.exception

import ru.zallanix.fmp.model.http.HTTP

class ResponseException(val response: HTTP.Response) : Exception()
