/*
 * Turns the current shift value into a horizontal pixel offset, rounded to the nearest whole
 * pixel, with no vertical movement.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

internal class ShiftOffset(
    private val shift: MutableFloatState,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(x = shift.floatValue.roundToInt(), y = 0)
}
