/*
 * Holds one fixed platform value, ANDROID, which is set once when the object is first loaded.
 */
package ru.zallanix.fmp.model.platform

object PlatformDetect {
    val current: Platform = Platform.ANDROID
}
