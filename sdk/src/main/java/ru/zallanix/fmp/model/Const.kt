/*
 * Shared settings; DEBUG can change at runtime and decides whether Util.log prints anything.
 */
package ru.zallanix.fmp.model

object Const {

    var DEBUG = false

    const val INFO_SUPPORT = "портал https://support.vendor.example/ (для зарегестрированных пользователей) или почта mailto:support@vendor.example"

    const val TOKEN_EXP_OFFSET = 1000L

}
