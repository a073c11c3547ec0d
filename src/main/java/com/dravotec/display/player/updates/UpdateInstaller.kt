package com.dravotec.display.player.updates

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.IntentCompat
import com.dravotec.display.player.admin.KioskPolicy
import com.dravotec.display.player.util.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs a downloaded update APK over the running app through a [PackageInstaller] session.
 * As device owner the install is silent; otherwise the system asks for confirmation on screen
 * (see [InstallStatusReceiver]).
 */
class UpdateInstaller(context: Context) {

    private val appContext = context.applicationContext
    private val logger = Logger("UpdateInstaller")

    /**
     * Success only means the session was committed; the outcome arrives later at
     * [InstallStatusReceiver]. Runs on the IO dispatcher because the whole APK is copied.
     */
    suspend fun install(file: File): Result<Unit> = withContext(Dispatchers.IO) {
        val installer = appContext.packageManager.packageInstaller
        var sessionId: Int? = null
        runCatching {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                // Limits the session to updating this app.
                setAppPackageName(appContext.packageName)
            }
            val id = installer.createSession(params)
            sessionId = id
            installer.openSession(id).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("update.apk", 0, file.length()).use { out ->
                        input.copyTo(out)
                        // Makes sure the bytes are on disk before the commit reads them.
                        session.fsync(out)
                    }
                }
                session.commit(statusReceiver(id))
            }
        }.onFailure {
            logger.warn("Install failed: ${it.message}")
            // Otherwise the half-written session and its staged bytes linger until reboot.
            sessionId?.let { id -> runCatching { installer.abandonSession(id) } }
        }
    }

    /** True when an install can go ahead: silently as device owner, or with the user's consent. */
    fun canInstall(): Boolean = when {
        KioskPolicy.isDeviceOwner(appContext) -> true
        // canRequestPackageInstalls exists only from API 26; older versions have no per-app
        // permission to check.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
            appContext.packageManager.canRequestPackageInstalls()
        else -> true
    }

    /** Opens the system's "Install unknown apps" page for this app (API 26+ only). */
    fun openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}"),
            ).apply {
                // Started from the application context, which has no task of its own.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Some devices have no such settings page.
            runCatching { appContext.startActivity(intent) }
                .onFailure { logger.warn("openInstallPermissionSettings: ${it.message}") }
        }
    }

    private fun statusReceiver(sessionId: Int): IntentSender {
        val intent = Intent(appContext, InstallStatusReceiver::class.java)
        // The system fills in the status extras when it sends the broadcast, so from API 31 the
        // PendingIntent must be explicitly mutable. The session id keeps each session's
        // PendingIntent separate.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(appContext, sessionId, intent, flags).intentSender
    }
}

/**
 * Receives the install status of an [UpdateInstaller] session. When the system needs the user's
 * confirmation (not device owner), it shows the confirmation screen; every other status is logged.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    private val logger = Logger("InstallStatus")

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_INTENT,
                    Intent::class.java,
                )
                if (confirm == null) {
                    logger.warn("Install needs confirmation but no intent was given")
                    return
                }
                // A receiver context has no task of its own, so NEW_TASK is required.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(confirm) }
                    .onFailure { logger.warn("Could not show install prompt: ${it.message}") }
            }
            // Rarely seen for a self-update: the process is killed when the new version replaces it.
            PackageInstaller.STATUS_SUCCESS -> logger.info("Install succeeded")
            else -> logger.warn("Install status $status: $message")
        }
    }
}
