/*
 * The editor for the three starter stages: per stage a random switch, the wait (or the lowest and
 * highest wait when random) in whole seconds 0–10, and on stage 0 the reaction detection switch.
 * Every edit hands onChange a new list with a normalized copy of the stage, so edits stay valid
 * and never change the instances the caller holds.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import cc.runtick.app.core.StageDelay

private val stageNames = listOf("各就位前", "预备前", "鸣枪前")

@Composable
fun StageSettings(stages: List<StageDelay>, disabled: Boolean, showReaction: Boolean, onChange: (List<StageDelay>) -> Unit) {
    stages.forEachIndexed { index, stage ->
        val edit = { change: StageDelay.() -> StageDelay ->
            onChange(stages.mapIndexed { i, old -> if (i == index) old.change().normalized() else old })
        }
        Text(stageNames.getOrElse(index) { "第 ${index + 1} 段" }, color = RT.ink, fontWeight = FontWeight.SemiBold)
        SwitchRow("随机等待", stage.random, disabled) { on -> edit { copy(random = on) } }
        SecondsRow(if (stage.random) "最短" else "等待", stage.min, disabled) { edit { copy(min = it) } }
        if (stage.random) SecondsRow("最长", stage.max, disabled) { edit { copy(max = it) } }
        if (index == 0 && showReaction) SwitchRow("反应时检测", stage.reactionEnabled, disabled) { on -> edit { copy(reactionEnabled = on) } }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, disabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = RT.ink)
        Switch(checked, onChange, enabled = !disabled, colors = SwitchDefaults.colors(checkedTrackColor = RT.deep))
    }
}

@Composable
private fun SecondsRow(label: String, seconds: Double, disabled: Boolean, onChange: (Double) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label ${seconds.toInt()} 秒", Modifier.weight(1f), color = RT.ink)
        TextButton({ onChange(seconds - 1) }, enabled = !disabled && seconds > 0) { Text("−") }
        TextButton({ onChange(seconds + 1) }, enabled = !disabled && seconds < 10) { Text("+") }
    }
}
