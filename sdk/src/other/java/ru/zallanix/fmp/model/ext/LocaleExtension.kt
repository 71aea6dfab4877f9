/*
 * Fetches localized strings from a Locale obtained by delegating to the Instance.
 */
package ru.zallanix.fmp.model.ext

import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.locale.Locale

fun Instance.withLocale(key: String, vararg vars: String): String {
    val locale: Locale by this
    // The vars fill the text's format placeholders in order.
    return locale.get(key).format(*vars)
}

fun Instance.supportInfo(): String {
    val locale: Locale by this
    return locale.get("I0003-info-support")
}
