/*
 * Runs the player under Robolectric and checks four device paths end to end: a backend-sent
 * screenshot command that uploads a JPEG and reports its result, the boot receiver, the foreground
 * service's watchdog, and the kiosk setup applied at launch only when the app is device owner. The
 * screenshot test talks to a FakeBackend whose canned answers are set per path before the activity
 * starts, then steps the clock with advance and polls with waitUntil. The kiosk test reads the
 * Compose screen through its semantics tree to find a line of text.
 */
package com.dravotec.display.player

import android.app.ActivityManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dravotec.display.player.admin.DeviceAdminReceiver
import com.dravotec.display.player.boot.BootReceiver
import com.dravotec.display.player.service.ActivityWatch
import com.dravotec.display.player.service.PlayerService
import okhttp3.MultipartReader
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Robolectric makes a new Application per test, but lifecycle caches the first one in a static
     * AndroidViewModelFactory; dropped, MainActivity's view model gets this test's Application.
     */
    @Before
    fun forgetEarlierApplication() {
        // Sets the private static _instance field to null through reflection; the first argument
        // to set is null because the field is static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun requestScreenshotUploadsTheActivitysJpegAndFailsOnceItIsStopped() {
        val backend = FakeBackend()
        val store = backend.registerDevice()
        // The heartbeat carries one request_screenshot command with id 7, which the assertions
        // below look for in the command result.
        backend.answer("/api/heartbeat",
            """{"success":true,"commands":[{"id":7,"command":"request_screenshot"}],"server_time":null,"message":null}""")
        backend.answer("/api/screenshot", """{"success":true,"path":"latest.jpg","message":null}""")
        backend.answer("/api/command-result", "{}")
        // setup() takes the activity through create, start and resume, so it is visible and its
        // capturer is registered before the first tick.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        advance(2_000)
        // The boot fetch is answered (404, no playlist) before the 60 s poll loop is armed.
        waitUntil { store.lastError == "playlist: HTTP 404" }
        advance(60_000)
        waitUntil { backend.bodies("/api/command-result").size == 1 }
        val upload = backend.requests.single { it.requestUrl!!.encodedPath == "/api/screenshot" }
        val boundary = upload.getHeader("Content-Type")!!.substringAfter("boundary=")
        // The recorded body is cloned so that reading the multipart parts doesn't drain it.
        val jpeg = MultipartReader(upload.body.clone(), boundary).use { reader ->
            val part = reader.nextPart()!!
            assertTrue(part.headers["Content-Disposition"]!!.contains("name=\"image\""))
            part.body.readByteArray()
        }
        // The first two bytes must be the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        val done = JSONObject(backend.bodies("/api/command-result")[0])
        assertEquals(7, done.getInt("command_id"))
        assertEquals("completed", done.getString("status"))
        // The reported size must equal the number of bytes that arrived, tying the result to this
        // upload.
        assertEquals("Uploaded ${jpeg.size} bytes", done.getString("message"))

        // Stopped (not visible), the activity's capturer is gone: the next tick's command fails.
        controller.pause().stop()
        // The first tick may still be finishing, so the clock moves on until the next one has run.
        waitUntil { advance(1_000); backend.bodies("/api/command-result").size >= 2 }
        val failed = JSONObject(backend.bodies("/api/command-result")[1])
        assertEquals("failed", failed.getString("status"))
        assertTrue(failed.getString("message").startsWith("Capturer not registered"))
        // A failed capture sends no upload, so there is still only the first one.
        assertEquals(1, backend.requests.count { it.requestUrl!!.encodedPath == "/api/screenshot" })
    }

    @Test
    fun bootCompletedStartsServiceAndPlayerOtherActionsDoNothing() {
        // Robolectric here registers no manifest receivers, so the receiver is called directly.
        val shadowApp = shadowOf(app)
        // An action other than boot completed starts neither the service nor the activity.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowApp.nextStartedService)
        assertNull(shadowApp.nextStartedActivity)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(PlayerService::class.java.name, shadowApp.nextStartedService.component!!.className)
        val launch = shadowApp.nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun playerServiceGoesForegroundAndBringsThePlayerBackWhenNotVisible() {
        // create() posts the watchdog and startCommand() runs goForeground, which records the
        // notification checked next.
        val service = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        ActivityWatch.setVisible(true)
        // One 60 s step matches the watchdog interval, so exactly one check runs while the player
        // counts as visible.
        advance(60_000)
        assertNull(shadowOf(app).nextStartedActivity)

        ActivityWatch.setVisible(false)
        // The watchdog re-posted itself, so the next interval checks again and this time launches
        // MainActivity.
        advance(60_000)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun kioskPolicyIsAppliedOnLaunchOnlyAsDeviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, DeviceAdminReceiver::class.java)
        val pkg = app.packageName
        val home = ComponentName(pkg, "com.dravotec.display.player.HomeAlias")

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without device owner, launching the activity leaves lock task, uninstall blocking and
        // the home alias untouched.
        assertFalse(dpm.isLockTaskPermitted(pkg))
        assertFalse(dpm.isUninstallBlocked(null, pkg))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(home))

        shadowOf(dpm).setDeviceOwner(admin)
        // A fresh launch after the owner is set is what applies the policy checked below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(pkg in dpm.getLockTaskPackages(admin))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        assertTrue(dpm.isUninstallBlocked(admin, pkg))
        // LOCKED means the launched activity entered lock task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
            app.getSystemService(ActivityManager::class.java).lockTaskModeState)

        // Three Back presses open Diagnostics, whose Install Mode row reports the device owner.
        repeat(3) { activity.onBackPressedDispatcher.onBackPressed(); advance(20) }
        waitUntil { advance(20); "Device owner — silent updates enabled" in activity.screenTexts() }
    }

    /**
     * Collects every Text semantics value on screen, depth first, starting from the Compose root
     * under the activity's content view.
     */
    private fun MainActivity.screenTexts(): List<String> {
        val compose = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        return texts((compose.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
    }
}
