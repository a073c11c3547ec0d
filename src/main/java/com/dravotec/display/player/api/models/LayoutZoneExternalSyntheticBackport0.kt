package com.dravotec.display.player.api.models
