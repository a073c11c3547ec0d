/*
 * Adds a hidden key-press gate that opens a diagnostics panel, and the panel itself. The gate
 * modifier keeps a focusable node in place so key events reach its handler, and the handler counts
 * recent OK presses and consumes the fifth. The overlay asks the view model for a fresh snapshot
 * every second and lays the readouts out in two columns. It also offers an update check and
 * install, an install-permission shortcut and a reset. Update-check state lives in remembered
 * values inside the overlay, so it starts empty each time the overlay is shown.
 */
package com.dravotec.display.player.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravotec.display.player.R
import com.dravotec.display.player.admin.KioskPolicy
import com.dravotec.display.player.api.models.AppUpdateResponse
import com.dravotec.display.player.updates.UpdateInstaller
import com.dravotec.display.player.viewmodel.Diagnostics
import com.dravotec.display.player.viewmodel.PlayerViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches key presses before they reach the content and calls [onOpen]
 * when the hidden diagnostics press sequence is recognised.
 */
fun Modifier.diagnosticsGate(onOpen: () -> Unit): Modifier = composed {
    // Timestamps of recent OK presses; remembered so the count survives recompositions between
    // presses.
    val presses = remember { mutableStateListOf<Long>() }
    // The handler is rebuilt only when a different onOpen instance arrives, and it shares the same
    // presses list, so a partial sequence is kept across that rebuild.
    val handler = remember(onOpen) { diagnosticsGateKeyHandler(presses, onOpen) }
    // Key events reach only a focused node and its parents, so this node takes focus whenever
    // nothing inside it holds any (as while content plays).
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    // Also runs on first composition, because focused starts false, so the gate asks for focus as
    // soon as it appears and again each time focus leaves its subtree.
    LaunchedEffect(focused) { if (!focused) focus.requestFocus() }
    // Preview key events travel from parent to child, so placing the handler ahead of focusable
    // lets it see OK presses aimed at any focused descendant before that descendant handles them.
    onPreviewKeyEvent(handler)
        .focusRequester(focus)
        .onFocusChanged { focused = it.hasFocus }
        .focusable()
}

/**
 * Counts key-down presses of the remote's OK key (DPAD_CENTER or ENTER) within the last three
 * seconds; the fifth clears [presses] and calls [onOpen]. Other keys pass on untouched.
 */
fun diagnosticsGateKeyHandler(presses: MutableList<Long>, onOpen: () -> Unit): (KeyEvent) -> Boolean = { event ->
    val ok = event.key == Key.DirectionCenter || event.key == Key.Enter
    if (!ok || event.type != KeyEventType.KeyDown) {
        // Returning false leaves the event unconsumed, so other keys, and every key-up including
        // OK's, reach the rest of the tree unchanged.
        false
    } else {
        // Wall-clock milliseconds; each new press is compared against the stored ones through
        // ElapsedOverThreeSeconds(now).
        val now = System.currentTimeMillis()
        // Pruning happens before the add, so the size check below counts only presses that are
        // still recent. For example, presses at 0, 500, 1000 and 1500 ms, then one at 4200 ms: the
        // 0 and 1000 ms presses are removed, leaving three, so the gate does not open.
        presses.removeAll(ElapsedOverThreeSeconds(now))
        presses.add(now)
        // Only the fifth press is consumed, so the others still reach the focused control.
        if (presses.size >= 5) {
            // Clearing means a sixth quick press starts a new count at one rather than opening the
            // panel again.
            presses.clear()
            onOpen()
            true
        } else {
            false
        }
    }
}

/**
 * Full-screen diagnostics panel. onClose is called from back, the scrim, the Close button and
 * after starting an install; onReset comes only from the Reset button. The panel does not dismiss
 * itself, so the caller must stop composing it when onClose fires.
 */
@Composable
fun DiagnosticsOverlay(
    viewModel: PlayerViewModel,
    onClose: () -> Unit,
    onReset: () -> Unit,
) {
    // Stays null until the first snapshot arrives, which shows the Loading text and an OFFLINE
    // pill.
    val info = remember { mutableStateOf<Diagnostics?>(null) }

    // Refresh once per second so the mono readouts live-update.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own; LaunchedEffect cancels it at the next delay when the
        // overlay leaves composition.
        while (true) {
            info.value = viewModel.diagnosticsSnapshot()
            delay(1000)
        }
    }

    // Needed by KioskPolicy.statusLine and UpdateInstaller below.
    val ctx = LocalContext.current
    // Tied to this composition, so an update check still running when the overlay closes is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // The latest update response; null before any check and after a failed one.
    val updateInfo = remember { mutableStateOf<AppUpdateResponse?>(null) }
    val updateMsg = remember { mutableStateOf<String?>(null) }
    // Disables the check button while a request runs, so checks do not overlap.
    val checking = remember { mutableStateOf(false) }

    // The back key closes the panel instead of leaving the screen.
    BackHandler(onBack = onClose)

    // The translucent black scrim covers the whole screen, and a tap anywhere on it closes the
    // panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 92% of the width; its own no-op click handler catches taps so they never
        // reach the scrim's close handler.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, BrandBlueSoft, RoundedCornerShape(14.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { /* swallow card clicks so they don't close */ }
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            val data = info.value
            Column(modifier = Modifier.fillMaxWidth()) {
                // Header — brand logo anchors the card, then the panel
                // title sits alongside, and a status pill + close button
                // are pushed to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.landing_logo),
                        contentDescription = "Example Signage",
                        modifier = Modifier.width(118.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Diagnostics",
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            color = BrandInk,
                        )
                        // Empty while loading; otherwise the version is shown with a v prefix.
                        Text(
                            data?.appVersion?.let { "v$it" } ?: "",
                            fontSize = 11.sp,
                            color = BrandMuted,
                        )
                    }
                    // A null snapshot counts as offline.
                    StatusPill(online = data?.online == true)
                    Spacer(Modifier.width(10.dp))
                    Button(
                        onClick = onClose,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF1F5F9),
                            contentColor = BrandInk,
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                    ) { Text("Close") }
                }
                Spacer(Modifier.size(10.dp))
                // A one-pixel divider. size is held inside the exact width that fillMaxWidth
                // already set, so only the 1 dp height takes effect.
                Box(Modifier.fillMaxWidth().size(width = 0.dp, height = 1.dp).background(Color(0xFFE2E8F0)))
                Spacer(Modifier.size(10.dp))

                if (data == null) {
                    Text("Loading…", fontSize = 12.sp, color = BrandMuted)
                } else {
                    // Two-column layout: the first half of the rows goes in
                    // the left column, the rest in the right one.
                    val rows: List<Pair<String, String>> = listOf(
                        "App Version" to data.appVersion,
                        "Device Code" to (data.deviceCode ?: "—"),
                        "Device Name" to (data.deviceName ?: "—"),
                        "Token Status" to data.tokenStatus,
                        "Playlist Version" to data.playlistVersion.toString(),
                        "Online" to if (data.online) "connected" else "disconnected",
                        "Install Mode" to KioskPolicy.statusLine(ctx),
                        "Cache Size" to "${formatBytes(data.cachedMediaBytes)} · ${data.cachedMediaCount} items",
                        "Last Sync" to (data.lastSync ?: "never"),
                        "Last Heartbeat" to (data.lastHeartbeat ?: "never"),
                        "Current Media" to (data.currentMedia ?: "—"),
                        "Last Command" to (data.lastCommand ?: "—"),
                        "Last Command Result" to (data.lastCommandResult ?: "—"),
                        "API Base URL" to data.apiBaseUrl,
                        "Last API Error" to (data.lastError ?: "—"),
                    )
                    val half = (rows.size + 1) / 2
                    // Written fully qualified because this file declares its own Row(label,
                    // value); these calls match the layout Row by their parameters.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 14.dp),
                        ) {
                            // Calls the file's two-string Row, which draws a label and value pair.
                            rows.take(half).forEach { (k, v) -> Row(k, v) }
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 14.dp),
                        ) {
                            rows.drop(half).forEach { (k, v) -> Row(k, v) }
                        }
                    }
                }
                Spacer(Modifier.size(10.dp))

                // Update actions: check for update, install when newer, status message.
                Box(Modifier.fillMaxWidth().size(width = 0.dp, height = 1.dp).background(Color(0xFFE2E8F0)))
                Spacer(Modifier.size(10.dp))
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(
                        onClick = {
                            scope.launch {
                                // The message is cleared first so an old result is not shown
                                // beside a new check.
                                checking.value = true
                                updateMsg.value = null
                                // A null result is reported as a failed check. A non-null one is
                                // kept in updateInfo even when it is not newer, and the install
                                // button and message colour read that value.
                                val latest = viewModel.fetchUpdateInfo()
                                updateInfo.value = latest
                                updateMsg.value = when {
                                    latest == null -> "Update check failed"
                                    viewModel.isNewer(latest) -> "Version ${latest.version_name} available"
                                    else -> "Up to date"
                                }
                                // Reset only on the normal path; the button stays disabled until
                                // this line runs.
                                checking.value = false
                            }
                        },
                        enabled = !checking.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF1F5F9),
                            contentColor = BrandInk,
                            disabledContainerColor = Color(0xFFF1F5F9),
                            disabledContentColor = BrandMuted,
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(
                            if (checking.value) "Checking…" else "Check for update",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Install button appears only when the fetched update is newer.
                    if (viewModel.isNewer(updateInfo.value)) {
                        Spacer(Modifier.width(10.dp))
                        Button(
                            onClick = { viewModel.installUpdateNow(updateInfo.value); onClose() },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = BrandBlue,
                                contentColor = Color.White,
                            ),
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                        ) {
                            Text(
                                "Install ${updateInfo.value?.version_name.orEmpty()}",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // Uses BrandInk when an update is available so that message stands out, and
                    // BrandMuted for "Up to date" or a failed check.
                    updateMsg.value?.let {
                        Spacer(Modifier.width(12.dp))
                        Text(
                            it,
                            color = if (viewModel.isNewer(updateInfo.value)) BrandInk else BrandMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Bottom row: optional permission shortcut, then Reset, then the contact block at
                // the right edge.
                Spacer(Modifier.size(10.dp))

                Box(Modifier.fillMaxWidth().size(width = 0.dp, height = 1.dp).background(Color(0xFFE2E8F0)))
                Spacer(Modifier.size(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Offer a shortcut to the install-permission settings
                    // until installing updates is allowed.
                    if (!UpdateInstaller(ctx).canInstall()) {
                        Button(
                            onClick = { UpdateInstaller(ctx).openInstallPermissionSettings() },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = BrandBlue,
                                contentColor = Color.White,
                            ),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        ) { Text("Allow installs") }
                        Spacer(Modifier.width(10.dp))
                    }
                    // Dark red marks Reset as the destructive action; the work itself is left
                    // entirely to onReset.
                    Button(
                        onClick = onReset,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFB91C1C),
                            contentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                    ) { Text("Reset") }
                    // SpaceBetween places this column against the right edge, however many buttons
                    // come before it.
                    Column(horizontalAlignment = Alignment.End) {
                        Text("www.signage.example", fontSize = 12.sp, color = BrandInk, fontWeight = FontWeight.SemiBold)
                        Text("(555) 010-0000 / (555) 010-0001", fontSize = 12.sp, color = BrandInk, fontWeight = FontWeight.SemiBold)
                        Text("support@signage.example", fontSize = 12.sp, color = BrandInk, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Draws one readout line with the label uppercased and muted on the left and the value on the
 * right, both in monospace so values line up across refreshes.
 */
@Composable
private fun Row(label: String, value: String) {
    // The named parameters pick the layout Row, not this function, so the call does not recurse.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            label.uppercase(),
            color = BrandMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            value,
            color = BrandInk,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
        )
    }
}

/**
 * Rounded connection badge; green when online, red otherwise, with a translucent background tint
 * and the text in the solid shade.
 */
@Composable
private fun StatusPill(online: Boolean) {
    val bg = if (online) Color(0x1A10B981) else Color(0x1AEF4444)
    val fg = if (online) Color(0xFF047857) else Color(0xFFB91C1C)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 5.dp),
    ) {
        Text(
            text = if (online) "ONLINE" else "OFFLINE",
            color = fg,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Formats a byte count in binary units. Zero or negative gives a dash, and 1536 gives 1 KB because
 * toInt truncates 1.5. 5242880 gives 5.0 MB and 3221225472 gives 3.00 GB. format uses the default
 * locale, so the decimal separator follows the device.
 */
private fun formatBytes(b: Long): String = when {
    b <= 0 -> "—"
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> "${(b / 1024.0).toInt()} KB"
    // The largest bound, 1024 * 1024 * 1024, still fits in an Int and is widened to Long for the
    // comparison.
    b < 1024 * 1024 * 1024 -> "%.1f MB".format(b / (1024.0 * 1024))
    else -> "%.2f GB".format(b / (1024.0 * 1024 * 1024))
}
