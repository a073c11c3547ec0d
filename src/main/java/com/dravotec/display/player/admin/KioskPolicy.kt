package com.dravotec.display.player.admin

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import com.dravotec.display.player.util.Logger

/**
 * Device-owner kiosk hardening for the player. All calls are best-effort: any
 * method that would throw `SecurityException` (because we aren't the device owner) is
 * wrapped, so the app still runs — just with fewer locks — when not provisioned.
 */
object KioskPolicy {
    private val logger = Logger("KioskPolicy")

    fun admin(context: Context): ComponentName =
        ComponentName(context.applicationContext, DeviceAdminReceiver::class.java)

    private val Context.devicePolicyManager: DevicePolicyManager?
        get() = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

    /**
     * Any exception or a missing DevicePolicyManager reads as "not owner".
     */
    fun isDeviceOwner(context: Context): Boolean = runCatching {
        context.devicePolicyManager?.isDeviceOwnerApp(context.packageName) == true
    }.getOrDefault(false)

    /** Human-readable provisioning state for the debug overlay. */
    fun statusLine(context: Context): String = when {
        isDeviceOwner(context) -> "Device owner — silent updates enabled"
        // canRequestPackageInstalls exists only from API 26. Older versions fall through to the
        // prompt line.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls() ->
            "Not device owner — \"Install unknown apps\" NOT granted"
        else -> "Not device owner — updates will prompt on screen"
    }

    /** Apply (or refresh) the lock-task/home-alias/uninstall/system-lockdown policies. */
    fun applyIfOwner(context: Context) {
        val ctx = context.applicationContext
        if (!isDeviceOwner(ctx)) {
            logger.info("Not device owner — skipping kiosk policy")
            return
        }
        val dpm = ctx.devicePolicyManager ?: return
        val component = admin(ctx)
        // Each step below is wrapped on its own, so a failure is logged and later steps still run.
        val pkg = ctx.packageName

        // 1. Whitelist this package for lock-task / kiosk mode.
        runCatching { dpm.setLockTaskPackages(component, arrayOf(pkg)) }
            .onFailure { logger.warn("setLockTaskPackages: ${it.message}") }

        // 2. Make the player the HOME/launcher via a dedicated activity-alias.
        runCatching {
            // Must name an activity-alias declared under this package as "HomeAlias".
            val home = ComponentName(pkg, "$pkg.HomeAlias")
            ctx.packageManager.setComponentEnabledSetting(
                home,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // HOME intents resolve to the alias with no chooser. Calling it again on each launch
            // refreshes the preference.
            dpm.addPersistentPreferredActivity(component, filter, home)
        }.onFailure { logger.warn("HOME alias: ${it.message}") }

        // 3. Block uninstall of the player.
        runCatching { dpm.setUninstallBlocked(component, pkg, true) }
            .onFailure { logger.warn("setUninstallBlocked: ${it.message}") }

        // 4. Screen stays on while plugged in (AC, USB or wireless).
        runCatching {
            // Value is the OR of the plug-type bits, sent as a decimal string: AC 1 | USB 2 |
            // WIRELESS 4 = "7".
            dpm.setGlobalSetting(
                component,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                (BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB or
                    BatteryManager.BATTERY_PLUGGED_WIRELESS).toString(),
            )
        }.onFailure { logger.warn("stayOn: ${it.message}") }

        // 5. Lock down status bar / keyguard / permissions (API 23+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching { dpm.setStatusBarDisabled(component, true) }
                .onFailure { logger.warn("setStatusBarDisabled: ${it.message}") }
            runCatching { dpm.setKeyguardDisabled(component, true) }
                .onFailure { logger.warn("setKeyguardDisabled: ${it.message}") }
            runCatching {
                // Runtime permissions requested by apps are granted without prompting.
                dpm.setPermissionPolicy(component, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
            }.onFailure { logger.warn("setPermissionPolicy: ${it.message}") }

            // 6. Install system updates in a nightly 02:00–04:00 maintenance window.
            runCatching {
                // Window bounds are minutes after local midnight: 120 is 02:00 and 240 is 04:00.
                dpm.setSystemUpdatePolicy(
                    component,
                    SystemUpdatePolicy.createWindowedInstallPolicy(120, 240),
                )
            }.onFailure { logger.warn("setSystemUpdatePolicy: ${it.message}") }
        }
        logger.info("Kiosk policy applied")
    }

    /** Enter lock-task (pinned/kiosk) mode unless the task is already pinned. */
    fun enterLockTask(activity: Activity) {
        runCatching {
            // runCatching is inline, so this return leaves enterLockTask quietly when there is no
            // ActivityManager.
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            val pinned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both pinned and locked states count. startLockTask is only called from NONE, so
                // repeated onStart calls don't re-enter.
                am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
            } else {
                @Suppress("DEPRECATION")
                am.isInLockTaskMode
            }
            // Without the step-1 package whitelist, this starts user-visible screen pinning
            // instead of full lock task.
            if (!pinned) activity.startLockTask()
        }.onFailure { logger.warn("startLockTask: ${it.message}") }
    }

    fun exitLockTask(activity: Activity) {
        // Failure is only logged, never rethrown to the caller.
        runCatching { activity.stopLockTask() }
            .onFailure { logger.warn("stopLockTask: ${it.message}") }
    }
}
