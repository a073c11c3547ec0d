/*
 * Robolectric tests of the app's self-update path through PlayerViewModel: an install_update
 * command from a heartbeat, manual installUpdateNow calls with a bad checksum or size, and
 * automatic checks held back by a cool-down. playing() seeds the backend and store and waits until
 * one image plays, serving the APK in throttled chunks so download progress shows up in steps.
 * screens() records every screen value on an Unconfined scope. Results are read from PlayerStore
 * fields, command-result bodies, the package installer's sessions, the file under updates/ and the
 * broadcasts sent to InstallStatusReceiver.
 */
package com.dravotec.display.player.updates

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravotec.display.player.FakeBackend
import com.dravotec.display.player.advance
import com.dravotec.display.player.sha256
import com.dravotec.display.player.api.models.AppUpdateResponse
import com.dravotec.display.player.data.PlayerStore
import com.dravotec.display.player.viewmodel.PlayerScreen
import com.dravotec.display.player.viewmodel.PlayerViewModel
import com.dravotec.display.player.waitUntil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SelfUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = FakeBackend()
    /**
     * Unconfined runs the collector at once in the emitting thread, so every screen value is
     * recorded; stop() cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * 300 000 varying bytes, sent in 64 KiB pieces every 20 ms: five pieces, the last one partial.
     */
    private val apk = ByteArray(300_000) { (it * 31).toByte() }
    /**
     * The correct checksum; tests pass other values to force a mismatch.
     */
    private val sha = sha256(apk)
    /**
     * Used to set the cool-down fields and read the last command and result.
     */
    private val store = PlayerStore(app)

    @After fun stop() { scope.cancel(); backend.server.shutdown() }

    /**
     * The defaults describe the served APK exactly: version code 15, its real checksum and size.
     */
    private fun update(code: Int = 15, checksum: String = sha, size: Long = apk.size.toLong(), force: Boolean = false) =
        AppUpdateResponse(true, force, "5.1", code, backend.server.url("/files/app.apk").toString(), checksum, size)

    /**
     * Writes the response back as the backend's snake_case JSON for /api/app-update.
     */
    private fun AppUpdateResponse.json() = """{"update_available":true,"force_update":$force_update,"version_name":"5.1",
        "version_code":$version_code,"download_url":"$download_url","checksum":"$checksum","file_size":$file_size}"""

    /** A view model playing one image, with the APK served in slow chunks so progress can be seen. */
    private fun playing(): PlayerViewModel {
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1, backend.image(1)))
        backend.answer("/api/command-result", "{}")
        backend.answer("/api/heartbeat", """{"success":true,"server_time":null,"message":null}""")
        backend.responses["/files/app.apk"] =
            MockResponse().setBody(Buffer().write(apk)).throttleBody(64 * 1024L, 20, TimeUnit.MILLISECONDS)
        // Moves the looper past the 2 s splash, then waits for Playing.
        return PlayerViewModel(app).also { vm -> advance(2_000); waitUntil { vm.screen.value is PlayerScreen.Playing } }
    }

    /**
     * A thread-safe list because the collector may add to it while the test reads it.
     */
    private fun screens(vm: PlayerViewModel) =
        CopyOnWriteArrayList<PlayerScreen>().also { seen -> scope.launch { vm.screen.collect { seen += it } } }

    private fun downloads() = backend.requests.count { it.path == "/files/app.apk" }

    /**
     * Counts broadcasts addressed to InstallStatusReceiver, which these tests treat as the sign
     * that an install session was committed.
     */
    private fun installed() = shadowOf(app).broadcastIntents.count { it.component?.className == InstallStatusReceiver::class.java.name }

    @Test fun installUpdateCommandDownloadsVerifiesAndCommitsAnInstallSession() {
        val vm = playing()
        // A command from the admin is not held back by the cool-down of automatic attempts.
        store.lastUpdateAttemptCode = 15
        store.lastUpdateAttemptAt = System.currentTimeMillis()
        backend.answer("/api/app-update", update().json())
        backend.answer("/api/heartbeat", """{"success":true,"server_time":null,"message":null,
            "commands":[{"id":21,"command":"install_update"}]}""")
        val seen = screens(vm)
        // One minute of looper time lets the sync tick run and the heartbeat deliver the command.
        advance(60_000)
        waitUntil { backend.bodies("/api/command-result").isNotEmpty() }

        assertEquals("""{"command_id":21,"status":"completed","message":"Install session committed for v5.1"}""",
            backend.bodies("/api/command-result").single())
        // Only the progress values of the download stage are kept.
        val progress = seen.filterIsInstance<PlayerScreen.Updating>().filter { it.stage == "Downloading update" }.map { it.progress!! }
        // At least one value lies strictly between 0 and 1, the last is 1, and equality with the
        // sorted list means progress never went back.
        assertTrue("$progress", progress.any { it > 0f && it < 1f } && progress.last() == 1f && progress == progress.sorted())
        // After commit the screen stays on Installing, with no progress value.
        assertEquals(PlayerScreen.Updating("5.1", "Installing", null), vm.screen.value)
        assertArrayEquals(apk, File(app.filesDir, "updates/update.apk").readBytes())
        // Exactly one install session exists, and it is for this app's own package.
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
        assertEquals(1, installed())
    }

    @Test fun aDownloadFailingVerificationIsNotInstalledAndPlaybackResumes() {
        val vm = playing()
        val before = vm.screen.value
        val seen = screens(vm)
        // A 64-character checksum that differs from the served file's, then a declared size of 1
        // byte.
        for ((bad, error) in listOf(update(checksum = "ab".repeat(32)) to "Checksum mismatch", update(size = 1) to "Size mismatch")) {
            // Cleared so the wait below sees only this attempt's result.
            store.lastCommandResult = null
            vm.installUpdateNow(bad)
            waitUntil { store.lastCommandResult?.startsWith("failed") == true }
            assertTrue(store.lastCommandResult, store.lastCommandResult!!.startsWith("failed — Download failed: $error"))
            // Playback comes back to the very same Playing value as before the attempt.
            assertEquals(before, vm.screen.value)
        }
        // Each bad update is still downloaded in full; the mismatch is only found afterwards.
        assertEquals(2, downloads())
        assertTrue(seen.any { it is PlayerScreen.Updating })
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        assertFalse(File(app.filesDir, "updates/update.apk").exists())
    }

    /**
     * 3 590 000 ms is 59 min 50 s ago; the expected "660 min" left fits a window of about 720 min,
     * and the later 13 h setting lies beyond it.
     */
    @Test fun automaticUpdatesKeepACoolDownAndSkipVersionsNotNewer() {
        val vm = playing()
        store.lastUpdateAttemptCode = 15
        store.lastUpdateAttemptAt = System.currentTimeMillis() - 3_590_000L
        backend.answer("/api/app-update", update(force = true).json())
        advance(60_000)
        waitUntil { store.lastHeartbeat != null } // the whole tick has run
        // force_update does not lift the cool-down for an automatic check.
        assertEquals("failed — Version 15 already attempted; retrying in 660 min", store.lastCommandResult)
        assertEquals(0, downloads())
        assertTrue(vm.screen.value is PlayerScreen.Playing)

        // 13 h after the last attempt, the next hourly check installs it.
        store.lastUpdateAttemptAt = System.currentTimeMillis() - 13 * 3_600_000L
        // Resets the private field so the next tick treats the update check as due again.
        PlayerViewModel::class.java.getDeclaredField("lastUpdateCheckMs").apply { isAccessible = true }.setLong(vm, 0L)
        advance(60_000)
        waitUntil { store.lastCommandResult == "completed — Install session committed for v5.1" }
        assertEquals(1, installed())

        // Code 14 is not newer than the installed version, so nothing is downloaded and the count
        // stays at 1.
        vm.installUpdateNow(update(code = 14))
        // The store records the manual path under "install_update (manual)", which marks that the
        // call has finished.
        waitUntil { store.lastCommand == "install_update (manual)" }
        assertEquals("completed — Already on version code 14", store.lastCommandResult)
        assertEquals(1, downloads())
    }
}
