package cc.runtick.app

import java.io.File
import org.junit.rules.ExternalResource

/**
 * The stand-in server of stubs/ that the app is pointed at (surefire's argLine). Started once per
 * test JVM when it is not already running, and stopped again when this JVM started it.
 */
object StandIn {
    val url: String = System.getProperty("runtick.serverUrl")
    private val dir = File(System.getProperty("stub.dir"))
    private var checked = false

    /** Put first (order = 0) so the server runs before the activity starts. */
    val rule = object : ExternalResource() {
        override fun before() = ensureRunning()
    }

    @Synchronized
    fun ensureRunning() {
        if (checked) return
        val pid = File(dir, ".run/server.pid")
        val running = pid.exists() && run("kill", "-0", pid.readText().trim()) == 0
        if (!running) {
            check(run("bash", File(dir, "start.sh").path) == 0) { "stand-in server did not start" }
            Runtime.getRuntime().addShutdownHook(Thread { run("bash", File(dir, "stop.sh").path) })
        }
        checked = true
    }

    private fun run(vararg command: String): Int = ProcessBuilder(*command).inheritIO().start().waitFor()
}
