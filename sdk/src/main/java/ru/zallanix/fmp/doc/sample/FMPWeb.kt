/*
 * Shows building a web handle from fmp.web for a resource and reading the response body from its
 * result, cast to FMPWeb.Response.
 */
package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.exception.StateException

@Throws(StateException::class)
private fun webCreate(fmp: FMP, resource: FMPResource) {
    fmp.web
        .resource(resource)
        .build()
}

private fun webRequest(web: FMPWeb) {
    val response = web.request()
        .result as FMPWeb.Response

    val data = response.data // тело ответа
}
