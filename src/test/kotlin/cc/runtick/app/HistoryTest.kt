/*
 * Drives the history screens of MainActivity end to end against the StandIn server. Each test
 * seeds races or start records over HTTP through Phone accounts, signs the app in as one of them,
 * and waits for the list to show the expected times. The race helper builds a complete saved
 * result in a fresh room. times reads every visible 秒 text, so whole lists can be compared in
 * order. The last test calls load directly with hand-made Compose state to check how a superseded
 * load and a room filter behave.
 */
package cc.runtick.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.ui.HistoryData
import cc.runtick.app.ui.load
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * Lower order means an outer rule, so the StandIn server is running before MainActivity
     * launches under rule and is still up while it closes. RealTime wraps the compose rule
     * innermost.
     */
    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 2)
    val clock = RealTime(rule)

    /** A race of ms, saved at distance by the finish phone for the start phone's athlete; its path. */
    private fun race(start: Phone, finish: Phone, distance: Int, ms: Int): String {
        // The start phone creates the room and the race and the finish phone joins. Start posts at
        // the wall-clock now and finish at now + ms, so the saved elapsed time is ms: race(me,
        // other, 100, 12000) yields a 12.000 秒 record.
        val code = start.call("POST", "/api/rooms")["room"]!!.jsonObject["code"]!!.jsonPrimitive.content
        finish.call("POST", "/api/rooms/$code/join")
        val path = "/api/rooms/$code/races/" + start.call("POST", "/api/rooms/$code/races", "{}")["race"]!!.jsonObject["id"]!!.jsonPrimitive.content
        val at = System.currentTimeMillis()
        start.call("POST", "$path/events", """{"kind":"start","at":$at,"uncertaintyMs":1}""")
        finish.call("POST", "$path/events", """{"kind":"finish","at":${at + ms},"uncertaintyMs":1}""")
        finish.call("POST", "$path/result", """{"distance":$distance}""")
        // The returned path ends with the race id, which the deletion in the first test takes with
        // substringAfterLast('/').
        return path
    }

    /**
     * Takes the first text of every node containing " 秒", in semantics-tree order, so tests can
     * compare the full list of shown times.
     */
    private fun times() = rule.onAllNodesWithText(" 秒", substring = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text }

    @Test
    @Config(qualifiers = "w400dp-h2000dp") // the whole first page in view
    fun firstPageFiltersSortAndRetry() {
        val id = newLoginId()
        val me = Phone(id)
        val other = Phone()
        race(me, other, 100, 12000); race(me, other, 200, 25000); race(me, other, 100, 11000)
        val recorded = race(other, me, 60, 8000)
        rule.login(id)
        rule.click("Finished")
        // The default list is newest first, so the 11 s race made last leads, and the other
        // account's 8 s race is absent from my list.
        rule.idleUntil { times() == listOf("11.000 秒", "25.000 秒", "12.000 秒") }
        // Drives the single node offering SetProgress to 1f. Afterwards only the two 100 m records
        // remain and the 200 m one is left out.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        rule.idleUntil { times() == listOf("11.000 秒", "12.000 秒") }
        // 最慢 reorders the two remaining records slowest first.
        rule.click("最慢")
        rule.idleUntil { times() == listOf("12.000 秒", "11.000 秒") }
        rule.click(other.loginId)
        rule.idleUntil { times() == listOf("8.000 秒") }
        // the athlete deletes the one record I kept for them: their list is no longer mine to see
        other.call("DELETE", "/api/history/" + recorded.substringAfterLast('/'))
        // The next request for that athlete gets the no-permission message. Recording a fresh race
        // for them and pressing 重试 brings the list back with just the 9 s result.
        rule.click("最快")
        rule.waitFor("无权查看该运动员的成绩。")
        race(other, me, 60, 9000)
        rule.click("重试")
        rule.idleUntil { times() == listOf("9.000 秒") }
    }

    @Test
    fun loadsMorePagesOnScrolling() {
        val id = newLoginId()
        val me = Phone(id)
        val other = Phone()
        (1..7).forEach { race(me, other, 100, it * 1000) }
        rule.login(id)
        rule.click("Finished")
        rule.waitFor("7.000 秒")
        check(!rule.shows("1.000 秒"))
        // Each pass swipes the scrollable list up once and stops when the end-of-list text shows,
        // so the loop fetches page after page until nothing is left.
        rule.idleUntil {
            rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            rule.shows("已加载全部成绩")
        }
        check(rule.shows("1.000 秒"))
    }

    @Test
    fun swipeRevealsDeleteOnOwnRecord() {
        val id = newLoginId()
        race(Phone(id), Phone(), 100, 10000)
        rule.login(id)
        rule.click("Finished")
        rule.waitFor("10.000 秒")
        // Swiping the distance label right, 400 px past its own edge, reveals 删除 on this own
        // record. Deleting the only record leaves the empty-list text.
        rule.onNodeWithText("100 米").performTouchInput { swipeRight(endX = right + 400f) }
        rule.waitFor("删除")
        rule.click("删除")
        rule.waitFor("暂无成绩")
    }

    @Test
    fun soloRecordsListPagesAndRefreshes() {
        val id = newLoginId()
        rule.login(id)
        rule.click("Finished")
        rule.click("单人记录")
        rule.waitFor("暂无记录")
        val me = Phone(id)
        (0..20).forEach {
            val reaction = if (it == 20) """80,"reactionStatus":"false_start"""" else """${100 + it},"reactionStatus":"detected""""
            me.call("POST", "/api/starts", """{"id":"s$it","firedAt":0,"athleteId":${me.user["id"]},"reactionMs":$reaction}""")
        }
        rule.click("刷新")
        rule.waitFor("抢跑")
        // After 刷新, the first page holds the false start and 119 ms but not s0's 100 ms, which
        // only 更多 loads. Some shown text contains the current year.
        check(rule.shows("起跑反应 119.0 ms") && !rule.shows("起跑反应 100.0 ms"))
        check(rule.shows(Calendar.getInstance().get(Calendar.YEAR).toString(), substring = true))
        rule.click("更多")
        rule.waitFor("起跑反应 100.0 ms")
    }

    @Test
    fun loadDropsStaleRepliesAndKeepsToTheRoom() = runBlocking<Unit> {
        val id = newLoginId()
        val me = Phone(id)
        val other = Phone()
        // The path /api/rooms/<code>/races/<id> splits on '/' into "", "api", "rooms", code and so
        // on, so index 3 is the 10 s race's room code. The 20 s race sits in another room.
        val room = race(me, other, 100, 10000).split('/')[3]
        race(me, other, 100, 20000)
        val api = APIClient(StandIn.url)
        // Signs this APIClient in as the same account, so the requests load makes belong to that
        // user.
        api.request("/api/auth/login", "POST", Json.parseToJsonElement("""{"userId":"$id","password":"secret"}""")) { }
        val user = User(me.user["id"]!!.jsonPrimitive.long, id)
        val data = mutableStateOf<HistoryData?>(null)
        val generation = mutableIntStateOf(0)
        val flag = mutableStateOf(false)
        // newer starts at 1, so generation moves on only the first time loading is set true. The
        // second fetch leaves it alone.
        var newer = 1
        // a newer load begins as the first one's request goes out (set loading), not after its reply
        val loading = object : MutableState<Boolean> by flag {
            override var value: Boolean
                get() = flag.value
                set(value) { flag.value = value; if (value && newer-- > 0) generation.intValue++ }
        }
        // Both calls reset and ask for date-desc order for the user's own id. Only the room
        // argument differs.
        suspend fun fetch(room: String?) =
            load(user, room, api, loading, data, generation, mutableStateOf(user.id), mutableStateOf(0), mutableStateOf("date-desc"), mutableStateOf(""), mutableFloatStateOf(0f), reset = true)
        fetch(null)
        // The first reply's generation is now behind, so it is dropped: data stays null and
        // loading stays true for the newer load.
        check(data.value == null && loading.value)
        fetch(room)
        // Filtered to that room, only the 10 s race comes back and loading is cleared.
        check(data.value!!.records.map { it.elapsedMs } == listOf(10000.0) && !loading.value)
    }
}
