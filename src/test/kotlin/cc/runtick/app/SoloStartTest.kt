/*
 * Tests the solo starter in two ways. First through the full screen: a zero-delay stage with
 * reaction detection fires, a movement after the gun is posted as a start record, and stopping or
 * leaving removes the sensor listeners. Then handleResult is called directly. A result carrying an
 * old generation token changes nothing, while a current one is stored and queued when its post
 * fails.
 */
package cc.runtick.app

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import cc.runtick.app.core.ReactionResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.TrainingSync
import cc.runtick.app.ui.handleResult
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloStartTest {
    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 2)
    val clock = RealTime(rule)

    @Test
    fun firesMeasuresPostsAndStops() {
        val phone = Phone()
        val stage = """{"random":false,"min":0,"max":0,"reactionEnabled":true}"""
        // All three stages fire at once with reaction detection on, so the gun follows right after
        // 开始 and the chosen option.
        phone.call("PUT", "/api/auth/starter-settings", """{"starterSettings":[$stage,$stage,$stage]}""")
        (rule.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        val motion = Motion(rule.activity)
        val sensors = motion.sensors
        // Waits for an enabled 开始 before tapping it, then taps the given option.
        fun begin(choice: String) {
            rule.idleUntil { rule.onAllNodes(hasText("开始") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.click("开始")
            rule.click(choice)
        }

        rule.login(phone.loginId)
        rule.click("单人发令")
        begin("播放")
        rule.waitFor("媒体音量偏低", substring = true)
        rule.click("知道了")
        assertFalse(rule.shows("媒体音量偏低", substring = true))
        rule.waitFor("砰！")
        // The move comes 300 ms after 砰！ showed, and the posted reaction must come back within 150
        // ms of 300.
        rule.idleFor(300)
        motion.move()
        rule.waitFor("起跑反应", substring = true)
        // The start record reaches the server asynchronously, so the test polls until one appears.
        // single() fails if more than one was posted.
        rule.idleUntil { phone.call("GET", "/api/starts?offset=0&limit=5")["records"]!!.jsonArray.isNotEmpty() }
        val record = phone.call("GET", "/api/starts?offset=0&limit=5")["records"]!!.jsonArray.single().jsonObject
        assertEquals("detected", record["reactionStatus"]!!.jsonPrimitive.content)
        assertEquals(300.0, record["reactionMs"]!!.jsonPrimitive.double, 150.0) // moved 300 ms after 砰！ showed

        // 停止 ends sound and detection; so does leaving the screen
        begin("跳过")
        // Listeners are present once a run is under way. 停止 must take them all off, and so must
        // leaving with 返回 during the next run.
        rule.idleUntil { sensors.listeners.isNotEmpty() }
        rule.click("停止")
        rule.waitFor("开始")
        assertTrue(sensors.listeners.isEmpty())
        begin("播放")
        rule.idleUntil { sensors.listeners.isNotEmpty() }
        rule.click("返回")
        rule.waitFor("单人发令")
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun staleResultLeavesStateAloneAndOfflineRecordsStayQueued() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The error message and the queue count asserted below show that posts through offline
        // fail.
        val offline = APIClient("http://127.0.0.1:1/", context)
        val generation = mutableStateOf(UUID.randomUUID())
        val result = mutableStateOf<ReactionResult?>(null)
        val error = mutableStateOf<String?>(null)
        val cue = mutableStateOf("砰！")
        // Runs handleResult for the given token and record id in an unconfined scope and joins the
        // job it returns. All its effects are visible when handle returns.
        fun handle(token: UUID, id: String) = runBlocking {
            handleResult(
                generation, token, context, offline, User(7, "u"), id, CoroutineScope(Dispatchers.Unconfined),
                result, error, 1000.0, StageDelay.defaults(), cue, ReactionResult(150.0, "detected"),
            ).join()
        }

        // A fresh random token differs from generation, so nothing changes: result stays null and
        // the cue keeps 砰！.
        handle(UUID.randomUUID(), "stale")
        assertNull(result.value)
        assertEquals("砰！", cue.value)
        handle(generation.value, "current")
        assertEquals(ReactionResult(150.0, "detected"), result.value)
        // The current token stores the result. The failed post sets the offline message, and the
        // queue for user 7 then counts two records.
        assertEquals("记录尚未同步，已保留在此设备上。请联网后重试。", error.value)
        assertEquals(2, TrainingSync.count(context, offline, 7))
    }
}
