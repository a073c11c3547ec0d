/*
 * Renders the player's whole UI from two view-model flows: the screen state picks exactly one
 * screen composable, and the online flag only feeds the waiting screen. Every screen except
 * playback is drawn inside BrandScaffold, which stacks a scrollable content column above
 * ContactStrip. Playback reports back through the view model's advance and media-failure
 * callbacks, and the setup form hands its code and URL to completeSetup. The diagnostics overlay
 * is local composition state. It opens on the diagnosticsGate gesture or on three quick Back
 * presses, and it closes or resets through its own callbacks.
 */
package com.dravotec.display.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dravotec.display.player.BuildConfig
import com.dravotec.display.player.R
import com.dravotec.display.player.api.models.GateReason
import com.dravotec.display.player.playback.PlayItem
import com.dravotec.display.player.playback.Sequence
import com.dravotec.display.player.playback.Transition
import com.dravotec.display.player.playback.contentTransformFor
import com.dravotec.display.player.playback.media
import com.dravotec.display.player.viewmodel.PlayerScreen
import com.dravotec.display.player.viewmodel.PlayerViewModel
import kotlinx.coroutines.delay

/**
 * Top-level player UI: one screen per [PlayerScreen] state, drawn inside the white brand
 * frame, plus the diagnostics overlay.
 */

// Brand palette.
val BrandBlue = Color(0xFF148CFD)
/**
 * Lighter blue, used in this file only by the unfocused text-field indicator.
 */
val BrandBlueSoft = Color(0xFF57AFF6)
/**
 * Near-black used for headings and primary text across these screens.
 */
val BrandInk = Color(0xFF0B0B0B)
/**
 * Grey for secondary lines and labels.
 */
val BrandMuted = Color(0xFF6B7280)
val FieldBg = Color(0xFFF3F6FA)

// Aliases of the brand blue.
val Gold = BrandBlue
val GoldSoft = BrandBlue

/**
 * Root composable: a black full-screen Box holding the screen for the current state, the
 * Back-press counter and, when requested, the diagnostics overlay.
 */
@Composable
fun PlayerRoot(viewModel: PlayerViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes the branch below.
    val screen by viewModel.screen.collectAsStateWithLifecycle()
    val online by viewModel.online.collectAsStateWithLifecycle()
    // Held with remember, not rememberSaveable, so an open overlay closes if the composition is
    // recreated.
    var showDiagnostics by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Gesture that opens the diagnostics overlay.
            .diagnosticsGate { showDiagnostics = true },
        contentAlignment = Alignment.TopStart,
    ) {
        // The screen is copied into s because a delegated property cannot be smart-cast; s lets
        // each branch read fields such as reason or restarts.
        when (val s = screen) {
            is PlayerScreen.Booting -> BootingScreen()
            is PlayerScreen.Setup -> SetupScreen { code, url -> viewModel.completeSetup(code, url) }
            is PlayerScreen.Waiting -> WaitingScreen(online = online)
            is PlayerScreen.Disabled -> DisabledScreen(s.reason)
            is PlayerScreen.Updating -> UpdatingScreen(s)
            // A watchdog rebuild composes the playback anew, even at the same cursor.
            is PlayerScreen.Playing -> key(s.restarts) { PlayingScreen(s, viewModel::advance, viewModel::reportMediaFailure) }
        }

        // Triple-back opens the diagnostics overlay; a single Back press does nothing.
        // The handler is disabled while the overlay is shown.
        // Stale presses are pruned on every press, so the list stays ≤ 3 entries.
        val backPresses = remember { mutableStateListOf<Long>() }
        // While enabled, this handler consumes every press, so Back never reaches the activity's
        // default behaviour while the overlay is closed.
        BackHandler(enabled = !showDiagnostics) {
            // Wall-clock milliseconds; only the differences between presses matter here.
            val now = System.currentTimeMillis()
            // Worked example: presses at 0, 500 and 1000 ms keep all three and open the overlay.
            // Presses at 0, 800 and 1600 ms drop the first (1600 − 0 > 1200), leaving two entries
            // and waiting for another press.
            backPresses.removeAll { now - it > 1_200L }
            backPresses.add(now)
            if (backPresses.size >= 3) {
                // Cleared so the next triple starts from zero, rather than reopening on the
                // following single press.
                backPresses.clear()
                showDiagnostics = true
            }
        }

        // Composed after the screen content in the same Box, so it draws on top of it.
        if (showDiagnostics) {
            DiagnosticsOverlay(
                viewModel = viewModel,
                onClose = { showDiagnostics = false },
                onReset = {
                    viewModel.resetDevice()
                    showDiagnostics = false
                },
            )
        }
    }
}

// MARK: - Brand frame

/** White brand frame: the [content] is centered in a scrollable region that takes the
 *  remaining height, with the contact strip at the foot. */
@Composable
private fun BrandScaffold(content: @Composable ColumnScope.() -> Unit) {
    // The outer column spans the whole screen on white; its first child takes all the height
    // ContactStrip does not use.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) comes before verticalScroll, so the scroll viewport gets the leftover height
        // while taller content scrolls inside it; the 48 dp side padding sits inside the
        // scrollable area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 48.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
        // As an unweighted child it is measured first at its natural height, so it stays pinned at
        // the bottom and never scrolls away.
        ContactStrip()
    }
}

/**
 * Zero-width spacer, so it only adds a 4 dp vertical gap; Spacer8 and Spacer16 follow the same
 * pattern.
 */
@Composable
private fun Spacer4() = Spacer(Modifier.size(0.dp, 4.dp))

@Composable
private fun Spacer8() = Spacer(Modifier.size(0.dp, 8.dp))

@Composable
private fun Spacer16() = Spacer(Modifier.size(0.dp, 16.dp))

/** The shared field palette for the registration screen's inputs — white surfaces,
 *  blue focus ring. */
@Composable
private fun textFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedTextColor = BrandInk,
    unfocusedTextColor = BrandInk,
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White,
    cursorColor = BrandBlue,
    focusedIndicatorColor = BrandBlue,
    unfocusedIndicatorColor = BrandBlueSoft,
    disabledIndicatorColor = Color(0xFFCBD5E1),
    focusedLabelColor = BrandInk,
    unfocusedLabelColor = BrandMuted,
    focusedPlaceholderColor = Color(0xFF9CA3AF),
    unfocusedPlaceholderColor = Color(0xFF9CA3AF),
)

// MARK: - Updating

/**
 * Shown while a software update installs: the target version, the current stage and,
 * when known, the progress.
 */
@Composable
private fun UpdatingScreen(state: PlayerScreen.Updating) {
    // Logo, headline, version line, progress area and warning line, stacked and centered
    // horizontally by BrandScaffold.
    BrandScaffold {
        // widthIn(max = 520) runs before fillMaxWidth(0.38f), so the width is 38% of the capped
        // space. With 1800 dp available it is 0.38 × 520 ≈ 198 dp; with 400 dp available it is 152
        // dp. The bottom padding sits inside the 130 dp height cap, leaving at most 110 dp for the
        // image.
        Image(
            painter = painterResource(id = R.drawable.landing_logo),
            contentDescription = "Acme Displays",
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth(0.38f)
                .heightIn(max = 130.dp)
                .padding(bottom = 20.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            "Software update in progress",
            color = BrandInk,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // A null versionName falls back to a generic line instead of printing null.
        Text(
            text = state.versionName?.let { "Installing version $it" } ?: "Installing the latest version",
            modifier = Modifier.padding(top = 6.dp),
            color = BrandMuted,
            fontSize = 16.sp,
        )
        // Copied into a local so the null check smart-casts it to a non-null value that the
        // progress lambda can use.
        val progress = state.progress
        if (progress != null) {
            // Determinate branch. The percentage below truncates, so a progress of 0.456 reads as
            // 45% and 0.999 as 99%.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .padding(top = 22.dp)
                    .width(420.dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = BrandBlue,
                trackColor = Color(0xFFE2E8F0),
            )
            Text(
                text = "${state.stage} · ${(progress * 100).toInt()}%",
                modifier = Modifier.padding(top = 10.dp),
                color = BrandMuted,
                fontSize = 14.sp,
            )
        } else {
            // No progress reported: indeterminate bar.
            LinearProgressIndicator(
                modifier = Modifier
                    .padding(top = 22.dp)
                    .width(420.dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = BrandBlue,
                trackColor = Color(0xFFE2E8F0),
            )
            // No percentage here; the stage name alone is shown with an ellipsis.
            Text(
                "${state.stage}…",
                modifier = Modifier.padding(top = 10.dp),
                color = BrandMuted,
                fontSize = 14.sp,
            )
        }
        // Shown in both branches, below the progress area.
        Text(
            "Please do not switch off the screen.",
            modifier = Modifier.padding(top = 14.dp),
            color = Color(0xFF94A3B8),
            fontSize = 13.sp,
        )
    }
}

/** Fixed footer rendered on the shared white brand scaffold. */
@Composable
private fun ContactStrip(modifier: Modifier = Modifier) {
    // Footer: a thin divider above a row of contact blocks, padded 48 dp at the sides and 14 dp at
    // the bottom; the modifier passed in is applied before that padding.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 48.dp).padding(bottom = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // size(0.dp, 1.dp) only contributes the 1 dp height, because fillMaxWidth(0.7f) has
        // already fixed the width at 70%.
        Box(Modifier.fillMaxWidth(0.7f).size(0.dp, 1.dp).background(Color(0xFFE2E8F0)))
        Row(
            modifier = Modifier.fillMaxWidth(0.92f).padding(top = 10.dp),
            // SpaceEvenly spreads the three contact blocks evenly across the row; the shared
            // top alignment keeps their labels on one line.
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Each block passes a single value; extra list entries would stack as further lines
            // under the label.
            ContactItem(label = "WEB", values = listOf("www.contact.example"))
            ContactItem(label = "PHONE", values = listOf("(555) 010-0100 / (555) 010-0101"))
            ContactItem(label = "SUPPORT", values = listOf("support@contact.example"))
        }
    }
}

@Composable
private fun ContactItem(label: String, values: List<String>) {
    // Bold, letter-spaced label, then one small line per entry in values, each 4 dp below the
    // previous; an empty list leaves only the label.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            color = BrandMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        values.forEach { v ->
            Text(
                v,
                modifier = Modifier.padding(top = 4.dp),
                color = BrandInk,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// MARK: - Disabled

/**
 * Shown while the device is disabled: a headline and detail derived from [reason], plus
 * the raw reason when one is given.
 */
@Composable
private fun DisabledScreen(reason: String?) {
    // Headline and detail both come from GateReason, called with the nullable reason as is, so
    // GateReason decides the wording when no reason is known.
    BrandScaffold {
        Text(
            GateReason.headline(reason),
            color = BrandInk,
            fontSize = 52.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Text(
            GateReason.detail(reason),
            modifier = Modifier.padding(top = 18.dp),
            color = BrandMuted,
            fontSize = 21.sp,
            textAlign = TextAlign.Center,
        )
        // The raw reason is shown only when it is non-null, in smaller, lighter text under the
        // derived wording.
        reason?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 24.dp),
                color = Color(0xFF94A3B8),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// MARK: - Setup

@Composable
private fun SetupScreen(onSubmit: (code: String, apiUrl: String) -> Unit) {
    // Both fields are kept with remember, so typed values survive recomposition but not recreation
    // of the composition.
    var code by remember { mutableStateOf("") }
    // Prefilled with the default API URL.
    var apiUrl by remember { mutableStateOf("https://signage.example/backend/public/api/") }

    // The form sits inside BrandScaffold, so on short screens it scrolls above the contact footer.
    BrandScaffold {
        // Logo on the left, vertically centered against the stacked fields on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 300 dp wide including the 44 dp end padding, which doubles as the gap to the fields.
            Image(
                painter = painterResource(id = R.drawable.landing_logo),
                contentDescription = "Acme Displays",
                modifier = Modifier.width(300.dp).padding(end = 44.dp),
                contentScale = ContentScale.Fit,
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Every edit, typed or pasted, is uppercased here. The Characters capitalization
                // below only asks the soft keyboard for capitals and does not enforce them.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase() },
                    modifier = Modifier.width(400.dp).heightIn(min = 60.dp),
                    label = { Text("Pairing code") },
                    placeholder = { Text("ABC123") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    colors = textFieldColors(),
                    shape = RoundedCornerShape(10.dp),
                    singleLine = true,
                )
                Spacer8()
                // The URL is stored exactly as typed; nothing here trims or checks it.
                OutlinedTextField(
                    value = apiUrl,
                    onValueChange = { apiUrl = it },
                    modifier = Modifier.width(400.dp).heightIn(min = 60.dp),
                    label = { Text("API URL") },
                    colors = textFieldColors(),
                    shape = RoundedCornerShape(10.dp),
                    singleLine = true,
                )
                Spacer16()
                // Enabled once the code has a non-blank character; the URL may be empty. onSubmit
                // receives both values untrimmed, as they stand at the moment of the click.
                Button(
                    onClick = { onSubmit(code, apiUrl) },
                    modifier = Modifier.width(400.dp).heightIn(min = 52.dp),
                    enabled = code.isNotBlank(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BrandBlue,
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFFE2E8F0),
                        disabledContentColor = Color(0xFF94A3B8),
                    ),
                ) { Text("Register", fontWeight = FontWeight.Bold, fontSize = 20.sp) }
                // Version name and code from BuildConfig; the waiting screen shows the same tag.
                Text(
                    "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                    modifier = Modifier.padding(top = 14.dp),
                    color = Color(0xFF94A3B8),
                    fontSize = 13.sp,
                )
            }
        }
    }
}

// MARK: - Playing

/**
 * Draws the item at the current cursor of the sequence and advances when a video ends or
 * an image's or template's duration has elapsed.
 */
@Composable
private fun PlayingScreen(
    state: PlayerScreen.Playing,
    onAdvance: () -> Unit,
    onMediaFailure: (reason: String) -> Unit,
) {
    // The sequence and cursor both come from the Playing state, so only a new state object moves
    // playback along.
    val seq = state.sequence
    // An empty sequence draws nothing at all, not even the black box, and schedules no advance.
    if (seq.isEmpty()) return // nothing to play
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Keyed on the cursor: each change animates from the previous index (initialState) to the
        // new one (targetState). The incoming item's effective transition picks the animation,
        // with CUT when the target index is out of range. involvesVideo is set when either side is
        // a video.
        AnimatedContent(
            targetState = state.cursor,
            transitionSpec = {
                val incoming = seq.getOrNull(targetState)
                val outgoing = seq.getOrNull(initialState)
                val involvesVideo = incoming?.media?.type == "video" ||
                    outgoing?.media?.type == "video"
                val transition = incoming?.let { Sequence.effective(it) } ?: Transition.CUT
                // Falls back to a plain crossfade if the transform cannot be built.
                runCatching { contentTransformFor(transition, involvesVideo) }
                    .getOrElse { fadeIn() togetherWith fadeOut() }
            },
            label = "playback",
        ) { index ->
            when (val item = seq.getOrNull(index)) {
                // An index outside the sequence renders plain black and schedules no advance.
                null -> Box(Modifier.fillMaxSize().background(Color.Black))
                is PlayItem.Media -> {
                    val media = item.content
                    // Dispatch is by the media type string; any type other than image or video
                    // takes the skip branch.
                    when (media.type) {
                        "image" -> {
                            // Load errors are reported with a fixed reason string; advancing is
                            // still left to the timer below.
                            ImageItem(
                                media = media,
                                onError = { onMediaFailure("image_load_failed") },
                            )
                            // Images have no end event: advance after the item's duration
                            // (10 s when none is set).
                            val ms = (media.duration?.takeIf { it > 0 } ?: 10) * 1000L
                            // Keyed on index and media id, so the timer restarts only when the
                            // item changes and is cancelled when this content leaves composition.
                            // A duration of 7 gives 7000 ms; null, 0 or a negative duration gives
                            // 10000 ms.
                            LaunchedEffect(index, media.id) {
                                delay(ms)
                                // Reached only if the delay completed without cancellation.
                                onAdvance()
                            }
                        }
                        "video" -> VideoItem(
                            media = media,
                            onEnded = onAdvance,
                            onFailed = { onMediaFailure("video_playback_failed") },
                        )
                        else -> {
                            // Unknown media type: advance so playback never stalls.
                            LaunchedEffect(index, media.id) { onAdvance() }
                        }
                    }
                }
                is PlayItem.Template -> {
                    // Templates advance after their configured duration (at least 1 s).
                    LayoutRenderer(item.layout)
                    // A durationSec of 15 gives 15000 ms; 0 or a negative value is raised to 1,
                    // giving 1000 ms.
                    val ms = item.durationSec.coerceAtLeast(1) * 1000L
                    // Keyed on index and templateId, like the image timer, so a rebuilt or changed
                    // item starts a fresh countdown.
                    LaunchedEffect(index, item.templateId) {
                        delay(ms)
                        onAdvance()
                    }
                }
            }
        }
    }
}

// MARK: - Booting

@Composable
private fun BootingScreen() {
    // Brand frame shown while the player starts up.
    BrandScaffold {}
}

// MARK: - Waiting

/**
 * The resting screen once the device is registered but has no content yet: the logo, the
 * status lines, a version tag and an OFFLINE badge while the device is offline.
 */
@Composable
private fun WaitingScreen(online: Boolean) {
    // Stacks the logo, two status lines and the version tag; the badge at the end is the only part
    // that depends on online.
    BrandScaffold {
            // Scaled to fit within capped width and height, keeping its aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.landing_logo),
                contentDescription = "Acme Displays",
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(0.42f)
                    .heightIn(max = 150.dp)
                    .padding(bottom = 18.dp),
                contentScale = ContentScale.Fit,
            )

            Text(
                "Device registered",
                color = BrandInk,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            // Keeps the two status lines visually paired, 4 dp apart.
            Spacer4()
            Text(
                "Waiting for content…",
                color = BrandMuted,
                fontSize = 17.sp,
            )

            // Same version tag as the setup form, placed 12 dp below the status lines.
            Text(
                "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                modifier = Modifier.padding(top = 12.dp),
                color = Color(0xFF94A3B8),
                fontSize = 13.sp,
            )

            // Only shown while offline.
            if (!online) {
                // The 16 dp gap is added only together with the badge, so the online layout has no
                // trailing space.
                Spacer16()
                Text(
                    "OFFLINE",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0x1AEF4444))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color(0xFFB91C1C),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
    }
}
