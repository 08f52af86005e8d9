/*
 * Shows the text held in the shared capabilities state and a button that, when pressed, asks the
 * SensorManager whether a gyroscope and an accelerometer exist and rewrites that text with the
 * result.
 */
package cc.runtick.app.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class GuideViewSensorContent(
    private val context: Context,
    private val capabilities: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Text(capabilities.value, color = RT.muted, fontSize = 12.sp, lineHeight = 17.sp)
        RTButton({
            // getDefaultSensor returns null when the device lacks that sensor type, so each null
            // check selects the unsupported wording; assigning capabilities.value recomposes the
            // Text above.
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            capabilities.value =
                "陀螺仪：${if (gyroscope != null) "可用" else "不支持"} · 加速度计：${if (accelerometer != null) "可用" else "不支持"}\n登录状态会保留 · 房间内自动保持屏幕点亮"
        }) {
            RTButtonText("检查设备能力")
        }
    }
}
