package com.dravotec.display.player.admin

/**
 * The app's device-admin component ([KioskPolicy.admin]). Adds no behaviour of its own to the
 * platform receiver; it exists so the app can be made device owner.
 */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver()
