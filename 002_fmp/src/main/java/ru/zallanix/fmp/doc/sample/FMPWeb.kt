package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPWeb

/**
 * The web object is bound to a resource, like tables and transactions.
 */
private fun webCreate(fmp: FMP, resource: FMPResource) {
    fmp.web.resource(resource)
            .build()
}

private fun webRequest(web: FMPWeb) {
    // The result must be an FMPWeb.Response, or the cast throws.
    val response = web.request().result as FMPWeb.Response
    response.data
}
