package cc.runtick.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signsInAndCreatesARoom() {
        rule.login()
        rule.click("创建房间")
        rule.waitFor("房间准备") // the room screen
    }
}
