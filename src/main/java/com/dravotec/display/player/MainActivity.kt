/*
 * Turns this single activity into the device's always-on display: onCreate sets up the window
 * once, starts PlayerService, refreshes the kiosk policy and mounts the Compose tree. The
 * visibility flag and the screenshot capturer are registered in onStart and withdrawn in onStop,
 * so screenshots can only be taken while the activity is started. System bars are hidden again on
 * every resume and focus gain, because a swipe can bring them back.
 */
package com.dravotec.display.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dravotec.display.player.admin.KioskPolicy
import com.dravotec.display.player.screenshot.ScreenshotCapturer
import com.dravotec.display.player.screenshot.ScreenshotRegistry
import com.dravotec.display.player.service.ActivityWatch
import com.dravotec.display.player.service.PlayerService
import com.dravotec.display.player.ui.PlayerRoot
import com.dravotec.display.player.viewmodel.PlayerViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The full-screen player UI. Responsibilities:
 *  - hosts the Compose tree ([PlayerRoot])
 *  - keeps the screen on, enters lock-task/kiosk mode, hides the bars
 *  - registers itself as the foreground [ActivityWatch] and the
 *    screenshot source, and installs/refreshes the device-owner kiosk policy
 */
class MainActivity : ComponentActivity() {

    private val viewModel: PlayerViewModel by viewModels()

    /** Composites the whole content view into a bitmap — no MediaProjection needed. */
    private val capturer = object : ScreenshotCapturer {
        // Runs on the main thread because View.draw must run on the UI thread, and runCatching
        // turns any exception into a null result.
        override suspend fun captureJpeg(quality: Int): ByteArray? = withContext(Dispatchers.Main) {
            runCatching {
                // return@withContext leaves the whole block with null, so a missing window gives
                // no image.
                val view = window?.decorView?.rootView ?: return@withContext null
                val w = view.width
                val h = view.height
                // Before the first layout the view measures 0x0, and createBitmap rejects zero
                // sizes.
                if (w <= 0 || h <= 0) return@withContext null
                // ARGB_8888 uses 4 bytes per pixel, so a 1920x1080 frame needs about 8.3 MB.
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                // JPEG has no alpha, so transparent areas are filled with black first.
                canvas.drawColor(Color.BLACK)
                view.draw(canvas)
                val out = ByteArrayOutputStream(64 * 1024)
                // Quality goes straight to Bitmap.compress, which expects a value from 0 to 100.
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
                bmp.recycle()
                out.toByteArray()
            }.getOrNull()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // These two calls only exist from API 27, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        hideSystemBars()
        // Opaque black window underneath Compose, so there's never a see-through gap
        window.decorView.post { window.setBackgroundDrawable(ColorDrawable(Color.BLACK)) }
        PlayerService.start(this)
        // Whitelisting the package here, before onStart calls enterLockTask, lets lock-task start
        // without a confirmation prompt on a device-owner install.
        KioskPolicy.applyIfOwner(this)
        setContent { PlayerRoot(viewModel) }
    }

    override fun onStart() {
        super.onStart()
        ActivityWatch.setVisible(true)
        ScreenshotRegistry.install(capturer)
        KioskPolicy.enterLockTask(this)
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
    }

    override fun onStop() {
        // Undoes onStart's registrations with the same capturer instance.
        ActivityWatch.setVisible(false)
        ScreenshotRegistry.uninstall(capturer)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus after a dialog or a bar reveal would otherwise leave the bars visible.
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // A swipe shows the bars only for a short time, and then they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        @Suppress("DEPRECATION")
        run {
            // Legacy flags cover older platforms where the insets controller alone may not keep
            // the UI immersive.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
}
