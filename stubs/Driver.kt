// Stand-in for the device's hands and system: runs the real app under Robolectric as a device would
// (boot broadcast, starting the activities and services the app asks for, main looper in real time)
// beside the backend stub, and takes the user's and the device's actions as lines on standard
// input. Started by stubs/run (see README). `shot` needs Robolectric's NATIVE graphics, whose runtime
// exists for Linux x86_64, macOS and Windows only; elsewhere stubs/run picks LEGACY and `shot` says so.
package com.dravotec.display.player.stubs

import android.app.Activity
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.allViews
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleOwner
import com.dravotec.display.player.admin.DeviceAdminReceiver
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-xhdpi") // a 1920x1080 TV screen
class Driver {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = LinkedHashMap<String, ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var top: Activity? = null
    private var clock = System.nanoTime()
    private var starts = 0
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val network = cm.activeNetwork
    private val networkInfo = cm.activeNetworkInfo
    private val native = ShadowView.useRealGraphics() // NATIVE graphics mode

    @Test
    fun run() {
        if (native) ShadowView.setUseRealDrawTraversals(true) // the screen draws its frames, as on a device
        // Frames come only as pump() moves the clock on, one each 16 ms, as on a 60 Hz screen: an
        // unpaused Choreographer moves the clock itself, and an endless animation never lets idleFor end.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowLog.stream = PrintStream(FileOutputStream("target/logcat.txt"), true)
        val args = System.getProperty("driver.backend", "").split(" ").filter { it.isNotBlank() }
        val stub = ProcessBuilder(listOf("python3", "stubs/backend.py", "--port", "0") + args)
            .redirectError(File("target/backend.log")).start()
        Runtime.getRuntime().addShutdownHook(thread(start = false) { stub.destroy() })
        val api = stub.inputStream.bufferedReader().readLine()?.substringAfter(" on ")
            ?: error("the backend stub did not start: see target/backend.log")
        say("backend stub at $api (\$API in actions); operator side ${api.removeSuffix("api/")}admin/; " +
            "log target/backend.log")
        boot()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine(lines::put); lines.put("quit") }
        while (true) {
            val line = lines.poll()?.trim()?.replace("\$API", api)
            if (line == null) { pump(); Thread.sleep(10); continue }
            if (line.isEmpty() || line.startsWith("#")) continue
            val verb = line.substringBefore(' ')
            if (verb == "quit") break
            say(runCatching { act(verb, line.substringAfter(' ', "").trim()) }.getOrElse { "error: $it" })
            pump()
        }
        say("quit")
    }

    /** Carries out one action and says what it did. */
    private fun act(verb: String, arg: String): String = when (verb) {
        "tap" -> {
            val n = find(arg) ?: return "nothing shows \"$arg\"; shown: ${nodes().flatMap(::labels).toSet()}"
            touch(n.boundsInWindow.center.x, n.boundsInWindow.center.y)
            "tapped $arg"
        }
        "type" -> { // type LABEL TEXT: the longest field label that starts the line, then the text
            val fields = nodes().filter { SemanticsActions.SetText in it.config }
            val (n, label) = fields.flatMap { f -> labels(f).map { f to it } }
                .filter { arg.startsWith("${it.second} ", true) || arg.equals(it.second, true) }
                .maxByOrNull { it.second.length }
                ?: return "no field labelled like \"$arg\"; fields: ${fields.map(::labels)}"
            n.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
            n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg.drop(label.length).trim()))
            "typed into $label"
        }
        "back" -> act("key", "BACK")
        "key" -> {
            val code = KeyEvent.keyCodeFromString("KEYCODE_${arg.uppercase()}")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "no key $arg" }
            val v = window() ?: return "no window on screen"
            val t = SystemClock.uptimeMillis()
            v.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            pump()
            v.dispatchKeyEvent(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
            "pressed ${arg.uppercase()}"
        }
        "wait" -> {
            val end = System.nanoTime() + (arg.toDouble() * 1e9).toLong()
            while (System.nanoTime() < end) { pump(); Thread.sleep(10) }
            "waited $arg s"
        }
        "shot" -> shot(File(arg.ifEmpty { "shot.png" }))
        "owner" -> {
            val dpm = app.getSystemService(DevicePolicyManager::class.java)
            shadowOf(dpm).setDeviceOwner(ComponentName(app, DeviceAdminReceiver::class.java))
            "made the app device owner (the app applies its kiosk policy when MainActivity next starts)"
        }
        "network" -> {
            val on = arg == "on"
            require(on || arg == "off") { "network on or network off" }
            shadowOf(cm).setActiveNetworkInfo(if (on) networkInfo else null)
            shadowOf(cm).setDefaultNetworkActive(on)
            shadowOf(cm).networkCallbacks.forEach { if (on) it.onAvailable(network) else it.onLost(network) }
            "network $arg (the app is told; the stub stays reachable)"
        }
        else -> "unknown action $verb: tap TEXT, type LABEL TEXT, back, key NAME, wait SECONDS, " +
            "shot FILE, owner, network on|off, quit"
    }

    /** The boot broadcast, delivered to the receivers that the manifest registers for it. */
    private fun boot() {
        val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
        for (r in app.packageManager.queryBroadcastReceivers(intent, 0)) {
            (Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver)
                .onReceive(app, intent)
            say("android: BOOT_COMPLETED to ${short(r.activityInfo.name)}")
        }
    }

    /** Runs the main looper up to now and does what the app asked of Android meanwhile. */
    private fun pump() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
        generateSequence { shadowOf(app).nextStartedService }.forEach(::startService)
        generateSequence { shadowOf(app).nextStartedActivity }.forEach(::startActivity)
        activities.entries.filter { it.value.get().isFinishing }.forEach { (name, c) ->
            close(c); activities.remove(name); say("android: ${short(name)} finished")
        }
    }

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return say("android: no service for $intent")
        @Suppress("UNCHECKED_CAST")
        val c = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        c.withIntent(intent).startCommand(0, ++starts)
        say("android: started ${short(name)}")
    }

    private fun startActivity(intent: Intent) {
        val comp = intent.component ?: intent.resolveActivity(app.packageManager)
        if (comp?.packageName != app.packageName) return say("android: nothing here opens $intent")
        val name = runCatching { // an activity-alias starts its target
            app.packageManager.getActivityInfo(comp, PackageManager.MATCH_DISABLED_COMPONENTS).targetActivity
        }.getOrNull() ?: comp.className
        var c = activities[name]
        if (c != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            close(c); activities.remove(name); c = null
        }
        if (c == null) {
            @Suppress("UNCHECKED_CAST")
            c = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
            activities[name] = c
            say("android: started ${short(name)}")
        } else {
            c.newIntent(intent)
            if (state(c) == State.CREATED) c.restart()
            if (state(c) == State.STARTED) c.resume()
            say("android: brought ${short(name)} to the front")
        }
        top = c.get()
    }

    private fun state(c: ActivityController<*>) = (c.get() as LifecycleOwner).lifecycle.currentState

    private fun close(c: ActivityController<*>) {
        if (state(c) == State.RESUMED) c.pause()
        if (state(c) == State.STARTED) c.stop()
        if (state(c) != State.DESTROYED) c.destroy()
        if (top == c.get()) top = null
    }

    private fun window(): View? = top?.window?.decorView

    private fun short(className: String) = className.substringAfterLast('.')

    // Compose lays out again when it draws, which LEGACY graphics never does: without this, what
    // is read here and where a tap lands can be a layout behind what the screen shows.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes() = window()?.allViews.orEmpty().filterIsInstance<RootForTest>()
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }.toList()

    private fun labels(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The node showing [text]: an exact match before a partial one, a clickable one first. */
    private fun find(text: String): SemanticsNode? {
        val all = nodes()
        val hits = all.filter { n -> labels(n).any { it.equals(text, true) } }
            .ifEmpty { all.filter { n -> labels(n).any { it.contains(text, true) } } }
        return hits.firstOrNull { SemanticsActions.OnClick in it.config } ?: hits.firstOrNull()
    }

    /** A finger's press and release at (x, y) of the window. */
    private fun touch(x: Float, y: Float) {
        val v = window() ?: return
        val down = SystemClock.uptimeMillis()
        fun send(action: Int) = v.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
                .apply { source = InputDevice.SOURCE_TOUCHSCREEN })
        send(MotionEvent.ACTION_DOWN)
        Thread.sleep(50)
        pump()
        send(MotionEvent.ACTION_UP)
    }

    /** The window's surface as the renderer drew it, as PNG. */
    private fun shot(file: File): String {
        if (!native) return "error: shot needs Robolectric's NATIVE graphics, not available on this machine"
        val w = top?.window ?: return "no window on screen"
        val bmp = Bitmap.createBitmap(w.decorView.width, w.decorView.height, Bitmap.Config.ARGB_8888)
        var copied: Int? = null
        PixelCopy.request(w, bmp, { copied = it }, Handler(Looper.getMainLooper()))
        while (copied == null) { pump(); Thread.sleep(5) }
        if (copied != PixelCopy.SUCCESS) return "error: PixelCopy failed ($copied)"
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "wrote $file (${bmp.width}x${bmp.height})"
    }

    private fun say(s: String) = println(s)

    companion object {
        /** stubs/run's entry point. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Driver::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
