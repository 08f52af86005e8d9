package cc.runtick.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The room screen's jobs with two phones: this app and a Phone over HTTP. */
@RunWith(RobolectricTestRunner::class)
class RoomTest {
    @get:Rule(order = 0) val server = StandIn.rule
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val clock = RealTime(rule)

    private fun Phone.stages(seconds: Int) = call(
        "PUT", "/api/auth/starter-settings",
        """{"starterSettings":[${List(3) { """{"random":false,"min":$seconds,"max":$seconds,"enabled":true,"reactionEnabled":${it == 0}}""" }.joinToString(",")}]}""",
    )

    private fun Phone.race(code: String): JsonObject = call("POST", "/api/rooms/$code/state")["race"]!!.jsonObject

    private fun Phone.event(code: String, race: JsonObject, kind: String, at: Long) =
        call("POST", "/api/rooms/$code/races/${race["id"]!!.jsonPrimitive.content}/events", """{"kind":"$kind","at":$at,"uncertaintyMs":2}""")

    /** The elapsed seconds the race card shows. */
    private fun elapsed() = rule.onAllNodes(hasText(" 秒", substring = true)).fetchSemanticsNodes()
        .first().config[SemanticsProperties.Text].first().text.removeSuffix(" 秒").toDouble()

    /** 「校准时钟」: the app's clock keeps to real time, so the first press synchronises. */
    private fun calibrate() {
        val idle = hasText("校准时钟") and isEnabled()
        rule.idleUntil { rule.onAllNodes(idle).fetchSemanticsNodes().isNotEmpty() }
        rule.click("校准时钟")
        rule.idleUntil { rule.onAllNodes(idle).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.shows("时间已同步") && rule.shows("RTT 最近", substring = true))
    }

    @Test
    fun startPhoneFiresThenSavesTheResult() {
        val id = rule.login()
        val twin = Phone(id).apply { stages(0) } // the app's own account: its starter settings
        rule.click("创建房间")
        rule.waitFor("等待另一台手机")
        val code = ViewModelProvider(rule.activity)[AppHolder::class.java].model.room!!.code
        val finish = Phone().apply { call("POST", "/api/rooms/$code/join"); online(code) }
        rule.waitFor("两端已就绪")
        rule.waitFor(finish.loginId)
        assertTrue(rule.shows("房间成员（2/2）") && rule.shows("在线") && rule.shows("终点"))
        calibrate()

        rule.click("测试录音设备")
        rule.click("录一秒")
        rule.waitFor("起跑发令")
        rule.waitFor("砰！") // autoFire played the calls and the gun
        val fired = System.currentTimeMillis()
        rule.idleUntil { finish.race(code)["startAt"].toString() != "null" }
        assertEquals("\"unavailable\"", finish.race(code)["reactionStatus"].toString()) // stage 0 asked for it; no sensors here
        rule.click("知道了") // media volume is below maximum under Robolectric
        assertTrue(!rule.shows("知道了"))
        val finishAt = System.currentTimeMillis() + 5000
        finish.event(code, finish.race(code), "finish", finishAt)
        rule.waitFor("本轮成绩")
        assertEquals((finishAt - fired) / 1000.0, elapsed(), 0.3) // the gun's time is when 砰！ showed
        assertTrue(rule.shows("传感器不可用或未授权"))
        rule.type("距离（米）", "0")
        rule.click("保存")
        rule.waitFor("请输入 1–100000 米的整数距离")
        rule.onNode(hasSetTextAction()).performTextReplacement("60")
        rule.idleFor(100)
        rule.click("保存")
        rule.waitFor("已保存 60 米 · PB")
        rule.click("历史成绩") // the room's history
        rule.waitFor("60 米")
        rule.click("返回")
        rule.click("下一组")
        rule.waitFor("测试录音设备")

        // Round 2: leave the recording view while the calls run, come back and fire by hand.
        twin.stages(2)
        rule.idleUntil { rule.shows("测试录音设备") && finish.race(code)["status"].toString() == "\"closed\"" }
        rule.click("测试录音设备")
        rule.click("不播放「各就各位」")
        rule.waitFor("等待预备…")
        rule.click("返回房间")
        rule.waitFor("返回")
        rule.idleFor(3000)
        assertEquals("null", finish.race(code)["startAt"].toString())
        rule.click("返回")
        rule.click("发令")
        rule.waitFor("砰！")
        rule.idleUntil { finish.race(code)["startAt"].toString() != "null" }
    }

    @Test
    fun finishPhoneHoldsAndReleasesAndResyncsAPendingFinish() {
        val id = rule.login()
        val start = Phone()
        val code = start.call("POST", "/api/rooms")["room"]!!.jsonObject["code"]!!.jsonPrimitive.content
        start.online(code)
        rule.type("4 位房间号", code) // four digits join at once
        rule.waitFor("两端已就绪")
        // pick the start role and back: the server gives the other phone the opposite role
        rule.click("起点")
        rule.idleUntil { start.call("POST", "/api/rooms/$code/state").toString().contains("\"${start.loginId}\",\"deviceRole\":\"finish\"") }
        rule.click("终点")
        rule.idleUntil { start.call("POST", "/api/rooms/$code/state").toString().contains("\"${start.loginId}\",\"deviceRole\":\"start\"") }
        calibrate()

        val race = start.call("POST", "/api/rooms/$code/races", """{"playSet":false}""")["race"]!!.jsonObject
        rule.waitFor("按住此处")
        val startAt = System.currentTimeMillis() - 3000
        start.event(code, race, "start", startAt)
        rule.waitFor("计时中")
        rule.onNodeWithText("按住此处").performTouchInput { down(center) }
        rule.waitFor("冲线时松手")
        // The lift's event time is the compose clock's, which idleUntil last caught up: catch it up
        // now, so the lift happens when released says.
        val released = System.currentTimeMillis()
        rule.catchUpClock()
        rule.onNodeWithText("冲线时松手").performTouchInput { up() }
        rule.waitFor("本轮成绩")
        assertEquals((released - startAt) / 1000.0, elapsed(), 0.3) // the finish is the release
        rule.click("放弃")
        rule.waitFor("测试录音设备")

        // A finish whose submit fails stays pending until 「重新同步」 sends it.
        val twin = Phone(id)
        val next = start.call("POST", "/api/rooms/$code/races", """{"playSet":false}""")["race"]!!.jsonObject
        rule.waitFor("按住此处")
        start.event(code, next, "start", System.currentTimeMillis() - 3000)
        rule.waitFor("计时中")
        rule.onNodeWithText("按住此处").performTouchInput { down(center) }
        rule.waitFor("冲线时松手")
        twin.call("POST", "/api/rooms/leave") // this account is out of the room: the submit is refused
        rule.onNodeWithText("冲线时松手").performTouchInput { up() }
        rule.waitFor("计时记录待同步")
        twin.call("POST", "/api/rooms/$code/join")
        rule.idleFor(4000)
        assertTrue(rule.shows("计时记录待同步")) // a refusal is not retried by the poll
        rule.click("重新同步")
        rule.waitFor("本轮成绩")
        assertTrue(!rule.shows("计时记录待同步"))

        rule.click("帮助")
        rule.waitFor("使用帮助")
        rule.click("退出房间")
        rule.click("确认退出")
        rule.waitFor("创建房间")
    }
}
