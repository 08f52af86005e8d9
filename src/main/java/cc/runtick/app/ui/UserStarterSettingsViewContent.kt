/*
 * Shows the starter stage editor bound to the shared stages state, followed by a fixed hint; edits
 * go straight back through setUserStarterStages.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cc.runtick.app.core.StageDelay

class UserStarterSettingsViewContent(
    private val stages: MutableState<List<StageDelay>>,
    private val loading: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) {
    /** Renders the stage editor, disabled while loading or saving, and its hint text. */
    @Composable
    operator fun invoke() {
        // The editor is disabled while either loading or saving is true, so edits cannot change
        // stages during a fetch or a save.
        StageSettings(
            userStarterStages(stages),
            userStarterLoading(loading) || userStarterSaving(saving),
            true,
            { setUserStarterStages(stages, it) },
        )
        Text(
            "是否播放各就各位在每次开始时选择；跳过时也跳过该段等待。修改仅对新一轮生效。",
            color = RT.muted,
        )
    }
}
