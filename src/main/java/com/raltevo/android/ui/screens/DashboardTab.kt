/*
 * Draws the dashboard tab of the translator app: a scrollable column with a provider picker, two
 * decorative charts, a quick-settings card and a live overlay preview, plus a service bar pinned
 * to the bottom. State is hoisted: every section reads the single TranslatorSettings passed in and
 * reports edits by handing a modified copy to onSettingsChanged. Nothing here stores settings, so
 * a control only appears to change once the caller feeds the new settings back in and the tab
 * recomposes. Start and stop requests go straight to the caller's callbacks, and the service bar
 * is told which provider is active.
 */
package com.raltevo.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltevo.android.model.OverlayUiVariant
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.model.SupportedLanguages
import com.raltevo.android.ui.components.SectionCard
import com.raltevo.android.ui.components.ServiceControlBar
import com.raltevo.android.ui.components.SettingSliderRow
import com.raltevo.android.ui.components.SettingToggleRow
import com.raltevo.android.ui.theme.DesignColors
import com.raltevo.android.ui.theme.LocalIsDarkTheme
import com.raltevo.android.ui.theme.adaptiveGlassBorder

// ════════════════════════════════════════════════════════════════════════════
// DASHBOARD TAB — chọn provider + điều khiển nhanh setting
// ════════════════════════════════════════════════════════════════════════════

@Composable
fun DashboardTab(
    settings: TranslatorSettings,
    onSettingsChanged: (TranslatorSettings) -> Unit,
    serviceRunning: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box layers the scrolling content and the service bar; the bar is placed after the Column
    // so it draws on top of it.
    Box(modifier = modifier.fillMaxSize()) {
        // The 80.dp bottom padding sits inside the scroll, so the last cards can be scrolled clear
        // of the service bar that overlaps the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp)
                .padding(bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            // Each section gets the same settings snapshot; an edit in one is seen by the others
            // only after the caller passes the updated settings back.
            ProviderSection(settings = settings, onSettingsChanged = onSettingsChanged)
            // Takes no settings, so the charts show the same fixed shapes whatever the user
            // chooses.
            ChartsSection()
            QuickSettingsCard(settings, onSettingsChanged)
            // Receives settings but no callback: the preview only reflects the current values and
            // never changes them.
            PreviewCard(settings)
            Text(
                text = "Designed by: jdoe - Jane Doe",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
        }

        // Aligned to the bottom of the Box rather than placed in the Column, so it stays fixed
        // while the content scrolls under it.
        ServiceControlBar(
            serviceRunning,
            settings.translationProvider,
            onStart,
            onStop,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Two side-by-side cards, one per provider; the selected flag comes from comparing
 * settings.translationProvider, so if the provider holds any other value, neither card shows as
 * selected.
 */
@Composable
private fun ProviderSection(
    settings: TranslatorSettings,
    onSettingsChanged: (TranslatorSettings) -> Unit,
) {
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.TrendingUp,
                contentDescription = null,
                tint = DesignColors.NeonCyan,
                modifier = Modifier.size(16.dp),
            )
            Text(
                text = "Translation Ecosystem Provider",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(6.dp))

        // Both cards use weight 1f, so they split the row width evenly, and Alignment.Top keeps
        // their tops level when the descriptions wrap to different heights.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping sends a copy with only translationProvider replaced; tapping the card that
            // is already selected still sends an identical copy.
            ProviderCard(
                modifier = Modifier.weight(1f),
                title = "Gemini Live",
                description = "Higher quality translation and better turn context for longer speech.",
                isSelected = settings.translationProvider == TranslationProvider.GEMINI,
                accentColor = DesignColors.NeonPurple,
                onClick = {
                    onSettingsChanged(settings.copy(translationProvider = TranslationProvider.GEMINI))
                },
            )

            ProviderCard(
                modifier = Modifier.weight(1f),
                title = "Soniox",
                description = "Lower latency and faster realtime feedback for continuous conversation.",
                isSelected = settings.translationProvider == TranslationProvider.SONIOX,
                accentColor = DesignColors.NeonCyan,
                onClick = {
                    onSettingsChanged(settings.copy(translationProvider = TranslationProvider.SONIOX))
                },
            )
        }
    }
}

/**
 * A tappable card whose fill, border colour and border width all switch on isSelected; the title
 * always uses the accent colour.
 */
@Composable
private fun ProviderCard(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    isSelected: Boolean,
    accentColor: Color,
    onClick: () -> Unit,
) {
    val isDark = LocalIsDarkTheme.current
    val shape = RoundedCornerShape(16.dp)
    // When selected, the fill is the accent at 10% alpha; otherwise it is the glass colour that
    // matches the current dark or light theme.
    val bgColor = if (isSelected) {
        accentColor.copy(alpha = 0.1f)
    } else {
        if (isDark) DesignColors.GlassCard else DesignColors.GlassCardLight
    }
    val borderColor = if (isSelected) accentColor.copy(alpha = 0.6f) else adaptiveGlassBorder()
    // The selected border is thicker (1.5.dp against 1.dp) and uses the accent at 60% alpha.
    val borderWidth = if (isSelected) 1.5.dp else 1.dp

    // Clipping before clickable bounds the touch ripple to the 16.dp rounded shape instead of the
    // rectangular bounds.
    Surface(
        modifier = modifier
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = bgColor,
        border = BorderStroke(borderWidth, borderColor),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
        ) {
            Text(
                text = title,
                color = accentColor,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(4.dp))
            // The description is capped at three lines with an ellipsis, which keeps the two cards
            // from drifting far apart in height.
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ════════════════════════════════════════════════════════════════════════════
// MOCK CHARTS SECTION
// ════════════════════════════════════════════════════════════════════════════

@Composable
private fun ChartsSection() {
    // The weights 2f and 1f give the wave chart two thirds of the row width and the donut one
    // third.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SectionCard(
            title = "Token / Day",
            icon = Icons.Default.BarChart,
            modifier = Modifier.weight(2f),
        ) {
            MockWaveChart(modifier = Modifier.fillMaxWidth().height(80.dp))
        }
        SectionCard(
            title = "Usage Mix",
            icon = Icons.Default.PieChart,
            modifier = Modifier.weight(1f),
        ) {
            MockDonutChart(modifier = Modifier.fillMaxWidth().height(80.dp))
        }
    }
}

/**
 * Draws a smooth line through ten fixed samples, fills the area beneath it with a fading gradient,
 * and marks each sample with a dot.
 */
@Composable
private fun MockWaveChart(modifier: Modifier = Modifier) {
    // Samples are fractions of the chart height from the bottom, in the range 0 to 1; a value of 1
    // would touch the top edge.
    val waveData = listOf(0.3f, 0.5f, 0.4f, 0.7f, 0.55f, 0.85f, 0.65f, 0.9f, 0.7f, 0.6f)
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Points are spread evenly over the full width, with the first at x = 0 and the last at x
        // = w. For example, w = 270 px and ten samples give step = 270 / 9 = 30 px.
        val step = w / (waveData.size - 1)
        val path = Path()
        // The y axis is flipped because canvas y grows downward; with h = 80 px, the first sample
        // 0.3 sits at 80 × 0.7 = 56 px.
        path.moveTo(0f, h * (1f - waveData[0]))
        // Smooth curve: control points sit halfway between neighbouring samples
        for (i in 1 until waveData.size) {
            val x1 = step * (i - 1)
            val y1 = h * (1f - waveData[i - 1])
            val x2 = step * i
            val y2 = h * (1f - waveData[i])
            val cx = (x1 + x2) / 2f
            // Both control points share the midpoint x, one at the previous height and one at the
            // next, so each segment leaves and arrives flat, producing an S-shaped step. From (0,
            // 56) to (30, 40) with h = 80, cx is 15.
            path.cubicTo(cx, y1, cx, y2, x2, y2)
        }
        // The stroke width and dot radius are raw pixels in the draw scope, not dp, so they look
        // thinner on dense screens.
        drawPath(
            path = path,
            brush = Brush.horizontalGradient(
                listOf(DesignColors.NeonCyan, DesignColors.NeonPurple)
            ),
            style = Stroke(width = 3f),
        )
        // The fill reuses the curve and then runs down to the bottom-right, across to the
        // bottom-left and closes back to the first sample, enclosing the area under the line.
        val fillPath = Path()
        fillPath.addPath(path)
        fillPath.lineTo(w, h)
        fillPath.lineTo(0f, h)
        fillPath.close()
        // The fill is drawn after the line, so its translucent top overlaps the stroke; the fade
        // to transparent at the bottom keeps the lower edge soft.
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                listOf(DesignColors.NeonCyan.copy(alpha = 0.3f), Color.Transparent)
            ),
        )
        // The dots are drawn last so they sit above both the line and the fill, at the same
        // coordinates the path used for each sample.
        waveData.forEachIndexed { i, v ->
            drawCircle(
                color = DesignColors.NeonCyan,
                radius = 3f,
                center = Offset(step * i, h * (1f - v)),
            )
        }
    }
}

/**
 * A two-colour ring with a fixed "100%" label in its centre; the segments are constant and not
 * tied to any usage data.
 */
@Composable
private fun MockDonutChart(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(70.dp)) {
            val strokeWidth = 18f
            // Subtracting half the stroke width keeps the thick ring inside the 70.dp canvas,
            // since a stroke is centred on its arc. For a 200 px canvas, radius = 100 − 9 = 91 px.
            val radius = size.minDimension / 2 - strokeWidth / 2
            val center = Offset(size.width / 2, size.height / 2)
            // Angles are in degrees measured clockwise from 3 o'clock, so −90 starts at 12
            // o'clock; a 200° sweep ends at 110°.
            drawArc(
                color = DesignColors.NeonCyan,
                startAngle = -90f,
                sweepAngle = 200f,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Butt),
            )
            // This arc starts at 110°, exactly where the cyan arc ends, and runs to 200°, leaving
            // the span from 200° to 270° unpainted as a gap.
            drawArc(
                color = DesignColors.NeonPurple,
                startAngle = 110f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Butt),
            )
        }
        Text(
            text = "100%",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
        )
    }
}

// ════════════════════════════════════════════════════════════════════════════
// QUICK SETTINGS CARD
// ════════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickSettingsCard(
    settings: TranslatorSettings,
    onSettingsChanged: (TranslatorSettings) -> Unit,
) {
    // Holds the capture toggles, output language, overlay style, text size and panel opacity; each
    // control writes back a copy with one field changed.
    SectionCard(
        title = "Interactive Experience",
        icon = Icons.Default.Settings,
    ) {
        // ── Hàng Toggle: Playback + Microphone capture ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Each toggle sits in a weighted Box so the two split the row width evenly, whatever
            // their label lengths.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SettingToggleRow(
                    label = "Capture playback",
                    checked = settings.playbackCaptureEnabled,
                    onCheckedChange = { onSettingsChanged(settings.copy(playbackCaptureEnabled = it)) },
                )
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SettingToggleRow(
                    label = "Capture microphone",
                    checked = settings.micCaptureEnabled,
                    onCheckedChange = { onSettingsChanged(settings.copy(micCaptureEnabled = it)) },
                )
            }
        }

        // ── Dropdown Ngôn ngữ ──
        var langMenuExpanded by remember { mutableStateOf(false) }
        // Maps the stored language code to its display label; if the code matches no entry in
        // SupportedLanguages, the raw code is shown instead.
        val selectedLang = SupportedLanguages.firstOrNull { it.code == settings.languageB }
        val currentLabel = selectedLang?.label ?: settings.languageB

        Text(
            text = "Output language",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The expanded flag lives in remember, so it survives recomposition but is local UI state
        // and is never written to settings.
        ExposedDropdownMenuBox(
            expanded = langMenuExpanded,
            onExpandedChange = { langMenuExpanded = it },
        ) {
            // The field is read-only and ignores typing; it only shows the current label and
            // anchors the menu.
            OutlinedTextField(
                value = currentLabel,
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = langMenuExpanded) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = DesignColors.NeonCyan,
                    unfocusedBorderColor = adaptiveGlassBorder(),
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    focusedContainerColor = if (LocalIsDarkTheme.current) DesignColors.GlassCard else DesignColors.GlassCardLight,
                    unfocusedContainerColor = if (LocalIsDarkTheme.current) DesignColors.GlassCard else DesignColors.GlassCardLight,
                    cursorColor = DesignColors.NeonCyan,
                ),
                textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
            )
            ExposedDropdownMenu(
                expanded = langMenuExpanded,
                onDismissRequest = { langMenuExpanded = false },
            ) {
                // Choosing a language stores its code, not its label, and closes the menu in the
                // same click.
                SupportedLanguages.forEach { language ->
                    DropdownMenuItem(
                        text = { Text(language.label, style = MaterialTheme.typography.bodySmall, fontSize = 12.sp) },
                        onClick = {
                            onSettingsChanged(settings.copy(languageB = language.code))
                            langMenuExpanded = false
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        // ── Hàng nút Phong cách (Compact Buttons) ──
        Text(
            text = "Overlay style",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(2.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The colour is picked by position in the entries list while the label is picked by
            // variant name, so the colour list must follow the entries declaration order. There
            // are exactly four entries, since the exhaustive when below covers A to D.
            OverlayUiVariant.entries.forEachIndexed { index, variant ->
                val isSelected = settings.uiVariant == variant
                val neonColor = listOf(
                    DesignColors.NeonCyan, DesignColors.NeonPurple,
                    DesignColors.NeonPink, DesignColors.NeonGlow,
                )[index]
                // An exhaustive when without else, so adding a variant to the enum breaks the
                // build here until it is given a label.
                val label = when (variant) {
                    OverlayUiVariant.A -> "Glass"
                    OverlayUiVariant.B -> "Neon"
                    OverlayUiVariant.C -> "Pill"
                    OverlayUiVariant.D -> "Luxury"
                }

                // Every button has weight 1f, so the four style buttons share the row equally.
                FilledTonalButton(
                    onClick = { onSettingsChanged(settings.copy(uiVariant = variant)) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = if (isSelected) {
                        // The selected style is tinted with its own neon colour at 25% alpha, with
                        // the text in that colour at full strength.
                        ButtonDefaults.filledTonalButtonColors(
                            containerColor = neonColor.copy(alpha = 0.25f),
                            contentColor = neonColor,
                        )
                    } else {
                        // Unselected buttons fall back to the theme's glass colour with muted
                        // text.
                        ButtonDefaults.filledTonalButtonColors(
                            containerColor = if (LocalIsDarkTheme.current) DesignColors.GlassCard else DesignColors.GlassCardLight,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                ) {
                    Text(
                        text = label,
                        fontSize = 11.sp,
                    )
                }
            }
        }

        // ── Slider Cỡ chữ ──
        SettingSliderRow(
            label = "Text size",
            value = settings.textSizeSp,
            onValueChange = { onSettingsChanged(settings.copy(textSizeSp = it)) },
            valueRange = 10f..24f,
            valueLabel = { "${it.toInt()} sp" },
        )

        // ── Slider Độ trong suốt ──
        SettingSliderRow(
            label = "Panel opacity",
            value = settings.panelOpacity * 100,
            onValueChange = {
                onSettingsChanged(settings.copy(panelOpacity = (it / 100f).coerceIn(0.2f, 1f)))
            },
            valueRange = 20f..100f,
            valueLabel = { "${it.toInt()}%" },
        )
    }
}

// ════════════════════════════════════════════════════════════════════════════
// PREVIEW CARD
// ════════════════════════════════════════════════════════════════════════════

@Composable
private fun PreviewCard(settings: TranslatorSettings) {
    // Shows a sample overlay styled from the current settings: the shape and border come from
    // uiVariant, the panel alpha from panelOpacity, and the text sizes from textSizeSp.
    SectionCard(
        title = "Preview",
        icon = Icons.Default.Visibility,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            DesignColors.GradientMid.copy(alpha = 0.5f),
                            DesignColors.GradientEnd.copy(alpha = 0.3f),
                        )
                    )
                )
                .border(1.dp, adaptiveGlassBorder(), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // RoundedCornerShape(50) takes a percentage rather than dp, so style C rounds the
                // ends fully into a pill, while D has square corners.
                val shape = when (settings.uiVariant) {
                    OverlayUiVariant.A -> RoundedCornerShape(20.dp)
                    OverlayUiVariant.B -> RoundedCornerShape(8.dp)
                    OverlayUiVariant.C -> RoundedCornerShape(50)
                    OverlayUiVariant.D -> RoundedCornerShape(0.dp)
                }
                // These colours match, variant for variant, the ones the style buttons use when
                // the entries are declared A, B, C, D.
                val neonColor = when (settings.uiVariant) {
                    OverlayUiVariant.A -> DesignColors.NeonCyan
                    OverlayUiVariant.B -> DesignColors.NeonPurple
                    OverlayUiVariant.C -> DesignColors.NeonPink
                    OverlayUiVariant.D -> DesignColors.NeonGlow
                }
                // The panel is 85% of the preview width; its background alpha equals panelOpacity,
                // so the opacity slider at 20% gives alpha 0.2.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .clip(shape)
                        .background(DesignColors.GlassCardElevated.copy(alpha = settings.panelOpacity))
                        .border(1.dp, neonColor.copy(alpha = 0.4f), shape)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The source line appears only when showOriginal is set, at three quarters of
                    // the chosen size: textSizeSp 16 gives 12 sp.
                    if (settings.showOriginal) {
                        Text(
                            text = "Hello, how are you today?",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            fontSize = (settings.textSizeSp * 0.75f).sp,
                        )
                    }
                    // The translated line always uses NeonCyan, regardless of which style is
                    // chosen; only the border colour follows the style.
                    Text(
                        text = "Xin chao, hom nay ban the nao?",
                        color = DesignColors.NeonCyan,
                        fontSize = settings.textSizeSp.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // The circular badge is aligned to the end on its own, overriding the Column's
                // centred alignment for this one child.
                Box(
                    modifier = Modifier
                        .align(Alignment.End)
                        .size(40.dp)
                        .background(
                            Brush.linearGradient(
                                listOf(DesignColors.NeonPurple, DesignColors.NeonCyan)
                            ),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Translate,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}
