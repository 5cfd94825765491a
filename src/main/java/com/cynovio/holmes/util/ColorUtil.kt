/*
 * Picks a stable display color for a string from a fixed table of ARGB values, and derives a more
 * transparent variant of a color.
 */
package com.cynovio.holmes.util

/**
 * Utility object for handling color calculations
 */
object ColorUtil {
    private val COLORS = intArrayOf(-769226, -1499549, -6543440, -10011977,
            -12627531, -14575885, -16537100, -16728876, -16738680, -11751600, -7617718,
            -3285959, -5317, -16121, -26624, -10752, -21760, -37632, -43230, -8825528, -6381922,
            -10453621, -13070788, -9920712, -5262293, -16739862, -16729900, -16728155, -10354454,
            -13611010, -14064897)
    private val COLORS_NUMBER = COLORS.size

    /**
     * A null or blank seed maps to the first entry, and equal strings always give the same color.
     */
    fun getColorBySeed(seed: String?): Int {
        if (seed == null || seed.isBlank()) {
            return COLORS[0]
        } else {
            // Taking abs after the remainder keeps the index within 0..30 even for negative
            // hashes: a hash of -35 gives -35 % 31 = -4, then index 4.
            return COLORS[Math.abs(seed.hashCode() % COLORS_NUMBER)]
        }
    }

    /**
     * Apply a transparency factor to a color
     */
    fun applyColorTransparency(color: Int) = color - 0xE5000000.toInt()
}
