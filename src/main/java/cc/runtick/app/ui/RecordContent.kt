/*
 * Shows one history record as a column of texts: the elapsed time in seconds, the formatted
 * performance date and the reaction text. A PB chip is added when the record is flagged as a
 * personal best.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cc.runtick.app.core.reactionText

import java.text.SimpleDateFormat
import java.util.Date

internal class RecordContent(
    private val record: HistoryRecordDto,
    private val dateFormat: SimpleDateFormat,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "%.3f 秒".format(record.elapsedMs / 1000.0),
            color = RT.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = dateFormat.format(Date(record.performedAt.toLong())),
            color = RT.muted,
            fontSize = 12.sp,
        )
        Text(
            text = reactionText(
                ms = record.reactionMs,
                status = record.reactionStatus,
            ),
            color = RT.muted,
            fontSize = 12.sp,
        )
        if (record.isPb) RTChip(text = "PB", dark = true)
    }
}
