package ru.zallanix.fmp.model

import ru.zallanix.fmp.BuildConfig

object Const {

    /**
     * Declared var, so it can change at runtime; it only starts from the build flag.
     */
    var DEBUG = BuildConfig.DEBUG
    const val TOKEN_EXP_OFFSET: Long = 1000
    const val INFO_SUPPORT =
        "портал https://support.vendor.example/ (для зарегестрированных пользователей) или почта mailto:support@vendor.example"
}
