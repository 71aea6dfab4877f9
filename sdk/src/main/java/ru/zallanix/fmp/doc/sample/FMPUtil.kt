/*
 * Sample calls that check the connection to the server and read server info: the platform version
 * and the version of each listed API.
 */
package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMPUtil

private fun utilCheckConnection(util: FMPUtil) {
    util.checkConnection().result as Boolean
}

private fun utilGetServerInfo(util: FMPUtil) {
    val info = util.getServerInfo().result as FMPUtil.ServerInfo
    info.platform.version
    val serverApis = info.api.map { it.version }
}
