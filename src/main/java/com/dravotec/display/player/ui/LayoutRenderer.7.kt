package com.dravotec.display.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravotec.display.player.api.models.LayoutZone

// Centered, dimmed message drawn over a solid background.
@Composable
private fun WebMessage(text: String, bg: Color) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

// Text zone configured by widget_config: content, font_size, weight, align and color,
// with defaults for missing or mistyped values.
@Composable
private fun TextWidget(zone: LayoutZone) {
    // A null config yields every default.
    val cfg = zone.widget_config ?: emptyMap<String, Any>()

    val content = cfg["content"] as? String ?: ""
    // Number covers both integer and decimal JSON values, so 36 and 36.0 both give 36f; a string
    // such as "36" falls back to 48f.
    val fontSize = (cfg["font_size"] as? Number)?.toFloat() ?: 48f
    // FontWeight accepts only 1..1000 and throws otherwise, so the weight value must stay in that
    // range.
    val weight = (cfg["weight"] as? Number)?.toInt() ?: 700
    val align = cfg["align"] as? String ?: "center"
    val color = cfg["color"] as? String ?: "#FFFFFF"

    // Only "left" and "right" change the placement; any other value, including a different case,
    // centers.
    val contentAlignment = when (align) {
        "left" -> Alignment.CenterStart
        "right" -> Alignment.CenterEnd
        else -> Alignment.Center
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = contentAlignment
    ) {
        // An unparseable color draws white.
        Text(
            text = content,
            color = parseColor(color) ?: Color.White,
            fontSize = fontSize.sp,
            fontWeight = FontWeight(weight),
            textAlign = when (align) {
                "left" -> TextAlign.Start
                "right" -> TextAlign.End
                else -> TextAlign.Center
            },
            modifier = Modifier.padding(horizontal = 8.dp)
        )
    }
}
