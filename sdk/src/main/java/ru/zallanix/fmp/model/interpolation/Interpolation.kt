package ru.zallanix.fmp.model.interpolation

/**
 * Interpolation methods
 */
interface Interpolation {

    /**
     * Returns a final value without normalization
     */
    fun value(value: Double): Double

    /**
     * Returns a final value normalized to the range 0..1
     */
    fun normalize(value: Double): Double
}
