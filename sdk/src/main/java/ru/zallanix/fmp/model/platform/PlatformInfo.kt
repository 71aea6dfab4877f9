package ru.zallanix.fmp.model.platform

import android.os.Build

/**
 * Android platform info, values read once at init.
 */
internal object PlatformInfo {
    /**
     * Manufacturer and model joined by a space.
     */
    val device: String = "${Build.MANUFACTURER} ${Build.MODEL}"

    val type: Platform = Platform.ANDROID

    val version: String = "Android ${Build.VERSION.RELEASE}"
}
