/*
 * Maps a signed input to the square root of its magnitude, or to |x|/(|x|+1) within 0..1.
 */
package ru.zallanix.fmp.model.interpolation

import kotlin.math.abs
import kotlin.math.sqrt

class SaneInterpolation : Interpolation {

    override fun value(value: Double): Double {
        return sqrt(abs(value))
    }

    override fun normalize(value: Double): Double {
        return abs(value / (abs(value) + 1))
    }
}
