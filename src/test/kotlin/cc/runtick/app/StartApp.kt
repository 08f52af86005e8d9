package cc.runtick.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * "Start the app": launches MainActivity (the manifest's launcher activity) under Robolectric and
 * runs the steps given in -Dsteps, separated by ";;":
 *   click:TEXT      click the first clickable node showing TEXT (or described by it)
 *   type:FIELD=TEXT type TEXT into the text field showing FIELD (its placeholder)
 *   wait:TEXT       wait up to 30 s until TEXT shows
 *   sleep:MS        let the app run for MS milliseconds
 *   shot:NAME       save target/screenshots/NAME.png
 *   down:TEXT       put a finger down on the node showing TEXT (up:TEXT lifts it there)
 *   move            the phone moves: gyroscope and linear-acceleration events stamped now
 * then prints the UI tree and saves target/screenshots/app.png. Not part of `mvn test` (excluded
 * in the pom); start it with ./start-app.sh.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 2)
    val clock = RealTime(rule)

    @Test
    fun run() {
        val motion = Motion(rule.activity)
        // past the brand launch screen
        rule.idleFor(1500)
        val steps = System.getProperty("steps", "").split(";;").map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            println("[app] $step")
            val (verb, arg) = if (':' in step || step == "move") step.substringBefore(':') to step.substringAfter(':') else "click" to step
            when (verb) {
                "click" -> rule.click(arg)
                "type" -> rule.type(arg.substringBefore('='), arg.substringAfter('='))
                "wait" -> rule.waitFor(arg, substring = true, timeoutMs = 30_000)
                "sleep" -> rule.idleFor(arg.toLong())
                "shot" -> save(arg)
                "down" -> rule.onAllNodesWithText(arg).onFirst().performTouchInput { down(center) }
                "up" -> rule.onAllNodesWithText(arg).onFirst().performTouchInput { up() }
                "move" -> motion.move()
                else -> error("unknown step $step")
            }
            if (verb in setOf("down", "up", "move")) rule.idleFor(100) // lets the app act on it, as click and type do
        }
        println("[app] UI tree:\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        save("app")
    }

    private fun save(name: String) {
        val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[app] screenshot: ${file.absolutePath}")
    }
}
