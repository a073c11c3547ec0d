/*
 * Application subclass that adds no state or startup logic.
 */
package com.dravotec.display.player

import android.app.Application

class PlayerApp : Application()
