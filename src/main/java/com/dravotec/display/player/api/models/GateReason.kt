/*
 * Maps gate reason codes to user-facing text. headline gives a short title for each code, and
 * detail gives a longer explanation. Both accept null and fall back to generic wording for null or
 * unrecognised codes.
 */
package com.dravotec.display.player.api.models

/**
 * Human-facing copy for each gate reason.
 */
object GateReason {
    /**
     * Each known code has its own title. For example, "trial_expired" yields "Trial Expired",
     * while null yields "Playback Unavailable".
     */
    fun headline(reason: String?): String = when (reason) {
        "unknown_device" -> "Device Not Recognised"
        "license_expired" -> "Licence Expired"
        "license_suspended" -> "Licence Suspended"
        "subscription_expired" -> "Subscription Expired"
        "subscription_cancelled" -> "Subscription Cancelled"
        "subscription_suspended" -> "Subscription Suspended"
        "trial_expired" -> "Trial Expired"
        "device_disabled" -> "Device Disabled"
        else -> "Playback Unavailable"
    }

    /**
     * Several codes share text: the two licence codes share one sentence, and the three
     * subscription codes plus trial_expired share another.
     */
    fun detail(reason: String?): String = when (reason) {
        "unknown_device" -> "This device code does not match its registration. Re-register from Diagnostics."
        "license_expired" -> "This screen's licence is not active. Contact your provider."
        "license_suspended" -> "This screen's licence is not active. Contact your provider."
        "subscription_expired" -> "The account subscription is not active. Contact your provider."
        "subscription_cancelled" -> "The account subscription is not active. Contact your provider."
        "subscription_suspended" -> "The account subscription is not active. Contact your provider."
        "trial_expired" -> "The account subscription is not active. Contact your provider."
        "device_disabled" -> "An administrator has disabled this screen."
        else -> "The server declined to send content to this screen."
    }
}
