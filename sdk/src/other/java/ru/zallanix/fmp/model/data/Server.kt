/*
 * Groups the server address, API, environment and project; every field must be given.
 */
package ru.zallanix.fmp.model.data

import ru.zallanix.fmp.FMP

data class Server(
    var address: String,
    var api: FMP.API,
    var environment: String,
    var project: String
)
