package com.dravotec.display.player.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dravotec.display.player.MainActivity
import com.dravotec.display.player.service.PlayerService

/**
 * Auto-start on boot. Handles these broadcasts:
 *  - BOOT_COMPLETED: standard boot completion
 *  - QUICKBOOT_POWERON / com.htc.intent.action.QUICKBOOT_POWERON: fast-boot
 *    power-on on devices that send it instead of BOOT_COMPLETED.
 *
 * Starts the player service and brings the main activity up.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is ignored rather than treated as a boot.
        val action = intent.action ?: return
        val isBoot = action == Intent.ACTION_BOOT_COMPLETED ||
                     action == "android.intent.action.QUICKBOOT_POWERON" ||
                     action == "com.htc.intent.action.QUICKBOOT_POWERON"
        if (!isBoot) return

        PlayerService.start(context)

        val launch = Intent(context, MainActivity::class.java).apply {
            // A receiver context has no task of its own, so NEW_TASK is required; CLEAR_TOP clears
            // anything stacked above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(launch)
    }
}
