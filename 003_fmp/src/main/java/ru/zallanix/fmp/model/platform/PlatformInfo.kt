package ru.zallanix.fmp.model.platform

import android.os.Build

/**
 * Android side of the expect/actual PlatformInfo, values read once at init.
 */
internal actual object PlatformInfo {
    /**
     * Manufacturer and model joined by a space.
     */
    actual val device: String = "${Build.MANUFACTURER} ${Build.MODEL}"

    actual val type: Platform = Platform.ANDROID

    actual val version: String = "Android ${Build.VERSION.RELEASE}"
}
