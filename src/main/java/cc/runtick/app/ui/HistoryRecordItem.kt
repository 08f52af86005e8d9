/*
 * Draws one history record as a swipeable card inside a lazy list. Each row keeps its own
 * horizontal offset, remembered per raceId. HorizontalDragGesture receives that offset state and a
 * 76dp action width in pixels, and it is attached through the card's pointer input. ShiftOffset
 * reads the same state for the card's offset modifier. When the record belongs to the current user
 * and the offset is positive, a text button appears behind the card at the start edge and runs
 * DeleteRecordAction with the shared screen state.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

internal class HistoryRecordItem(
    private val items: List<HistoryRecordDto>,
    private val user: User,
    private val scope: CoroutineScope,
    private val api: APIClient,
    private val room: String?,
    private val loadingState: MutableState<Boolean>,
    private val dataState: MutableState<HistoryData?>,
    private val generationState: MutableIntState,
    private val athleteIdState: MutableState<Long>,
    private val distanceState: MutableState<Int>,
    private val sortState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val distanceIndexState: MutableFloatState,
    private val dateFormat: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and is expected to fall within items.
        val item = items[index]
        val raceId = item.raceId
        // The offset is keyed on raceId so it follows the record rather than the row position. A
        // different record landing at this index starts closed, at 0.
        val offsetX = remember(raceId) { mutableFloatStateOf(0f) }
        // This is 76dp converted for the current density; for example, it is 228px at density 3.0.
        // It feeds HorizontalDragGesture and is one of that object's remember keys.
        val actionWidth = with(LocalDensity.current) { 76.dp.toPx() }
        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)),
        ) {
            // The action behind the card shows only for the user's own records once the card is swiped.
            if (item.athleteId == user.id && offsetX.floatValue > 0f) {
                // The handler is rebuilt only when scope, api, item, user or room changes. The
                // state holders are passed in but are not keys.
                val handleAction = remember(scope, api, item, user, room) {
                    DeleteRecordAction(scope, api, item, user, room, loadingState, dataState, generationState, athleteIdState, distanceState, sortState, errorState, distanceIndexState)
                }
                TextButton(
                    onClick = handleAction,
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    Text(text = "删除")
                }
            }
            val offset = remember(offsetX) { ShiftOffset(offsetX) }
            // The gesture object is rebuilt when the record, user, offset holder or pixel width
            // changes, so a density change also yields a new one.
            val gesture = remember(item, user, offsetX, actionWidth) {
                HorizontalDragGesture(item, user, actionWidth, offsetX)
            }
            // pointerInput is keyed on raceId, user.id and the gesture object, so its pointer
            // handling restarts whenever any of them changes. The card title is the record's
            // distance followed by a unit suffix.
            RTCard(
                "${item.distance} 米",
                modifier = Modifier
                    .offset(offset)
                    .pointerInput(raceId, user.id, gesture) { gesture(this) },
            ) {
                RecordContent(item, dateFormat)()
            }
        }
    }
}
