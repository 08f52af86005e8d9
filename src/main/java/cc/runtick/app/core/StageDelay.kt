/*
 * Holds one stage's delay setting, checked by valid, repaired by normalized() and turned into a
 * concrete delay by sample(). All fields are mutable, so valid can change after any edit.
 * normalized() always yields a copy that passes valid.
 */
package cc.runtick.app.core

import kotlin.math.round
import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * One stage's delay setting: either a fixed delay or a random delay between min and max
 * (whole values in 0-10).
 */
@Serializable
data class StageDelay(
    /** Whether this stage's delay is random between min and max (false: fixed at min). */
    var random: Boolean,
    /** Minimum delay. */
    var min: Double,
    /** Maximum delay (equal to [min] for a fixed delay). */
    var max: Double,
    /** Whether this stage's delay is enabled. */
    var enabled: Boolean = true,
    /** Whether the reaction delay is enabled for this stage (default off). */
    var reactionEnabled: Boolean = false,
) {
    /** True when both values are finite whole numbers in 0-10 (min ≤ max when random). */
    val valid: Boolean
        get() = min.isFinite() && max.isFinite() && min == round(min) && max == round(max) &&
            min in 0.0..10.0 && max in 0.0..10.0 && (!random || max >= min)

    /**
     * Rounds both values to whole numbers clamped to 0-10 (a non-finite min becomes 5, a non-finite max becomes min);
     * a fixed delay collapses to max = min.
     */
    fun normalized(): StageDelay {
        // Rounding comes before clamping, and kotlin.math.round sends ties to the even value, so
        // 2.5 becomes 2 and -0.6 becomes 0.
        val newMin = if (min.isFinite()) round(min).coerceIn(0.0, 10.0) else 5.0
        // The lower bound is newMin, so a random delay with min 7 and max 3 ends with max 7.
        val newMax =
            if (max.isFinite()) round(max).coerceIn(newMin, 10.0)
            else newMin
        // A fixed delay drops its max entirely; for example, min 3 and max 8 yields max 3.
        return copy(min = newMin, max = if (random) newMax else newMin)
    }

    /** Samples the delay: a fixed delay returns [min], a random delay picks a value between min and max. */
    fun sample(): Double =
        if (!random) min else if (max <= min) min else Random.nextDouble(min, max)

    /**
     * defaults() builds fresh instances on every call, so editing one returned list's var fields
     * never changes another list.
     */
    companion object {
        /** The default delays: two fixed delays of 5 and one random delay between 5 and 10. */
        fun defaults(): List<StageDelay> =
            listOf(
                StageDelay(random = false, min = 5.0, max = 5.0),
                StageDelay(random = false, min = 5.0, max = 5.0),
                StageDelay(random = true, min = 5.0, max = 10.0),
            )
    }
}
