/*
 * Draws the history filters: an optional athlete chip row, a distance slider over the options list
 * and a sort chip row. Each control writes directly into shared state holders. The slider position
 * lives in distanceIndex while the user drags, and distance is committed only when the drag ends.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cc.runtick.app.core.User
import kotlin.math.max
import kotlin.math.roundToInt

class FilterCardContent(
    private val options: List<Int>,
    private val historyData: MutableState<HistoryData?>,
    private val user: User,
    private val athleteId: MutableState<Long>,
    private val distanceIndex: MutableFloatState,
    private val distance: MutableState<Int>,
    private val sort: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The athlete row is only offered when there is more than one athlete to choose from.
        if ((historyData.value?.athletes?.size ?: 0) > 1) {
            // Chips are keyed by the athlete id as text, and the chosen key is parsed back to
            // Long. The current user's chip gets a fixed label instead of their loginId.
            FilterChipRow(
                historyData.value!!.athletes.map { athlete ->
                    FilterOption(athlete.id.toString(), if (athlete.id == user.id) "我" else athlete.loginId)
                },
                athleteId.value.toString()
            ) { athleteId.value = it.toLong() }
        }
        // Rounding and clamping keep any slider value on a valid option, and an option of 0 means
        // all distances. For example, options [0, 400, 800] with index 1.6 round to 2, which gives
        // 800 meters.
        val selectedDistance = options[distanceIndex.floatValue.roundToInt().coerceIn(0, options.lastIndex)]
        Text(
            if (selectedDistance == 0) "距离：全部距离" else "距离：" + selectedDistance + " 米",
            color = RT.ink
        )
        // With a single option, max(1, lastIndex) keeps the range 0..1 non-empty, and the slider
        // is disabled. steps is size minus 2, so each stop is one option: 4 options give the range
        // 0..3 with 2 inner steps.
        Slider(
            value = distanceIndex.floatValue.coerceIn(0f, max(1, options.lastIndex).toFloat()),
            onValueChange = { distanceIndex.floatValue = it.roundToInt().toFloat() },
            enabled = options.size > 1,
            valueRange = 0f..max(1, options.lastIndex).toFloat(),
            steps = max(0, options.size - 2),
            onValueChangeFinished = {
                distance.value = options[distanceIndex.floatValue.roundToInt().coerceIn(0, options.lastIndex)]
            }
        )
        // The chosen sort key string is stored in sort.value exactly as listed.
        FilterChipRow(
            listOf(
                FilterOption("date-desc", "最新"),
                FilterOption("date-asc", "最早"),
                FilterOption("result-asc", "最快"),
                FilterOption("result-desc", "最慢")
            ),
            sort.value
        ) { sort.value = it }
    }
}
