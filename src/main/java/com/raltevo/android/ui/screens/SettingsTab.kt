/*
 * Builds the settings screen as a stateless composable tree: every value it shows arrives as a
 * parameter and every edit leaves through a callback, so the caller owns the settings, the API key
 * and model drafts, the permission flags and the service state. Setting edits are reported as a
 * whole new TranslatorSettings made by copy with one field changed, and the caller must pass that
 * value back in as settings for the change to appear. The cards are stacked in a scrolling column,
 * with a start/stop bar drawn over the bottom of the screen. The selected provider decides the API
 * key hint, whether a Gemini model field appears and which timing sliders are shown.
 */
package com.raltevo.android.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltevo.android.diagnostics.DiagnosticsState
import com.raltevo.android.model.MAX_GEMINI_MAX_TURN_DURATION_MS
import com.raltevo.android.model.MAX_GEMINI_SILENCE_DURATION_MS
import com.raltevo.android.model.MAX_SONIOX_ENDPOINT_DELAY_MS
import com.raltevo.android.model.MIN_GEMINI_MAX_TURN_DURATION_MS
import com.raltevo.android.model.MIN_GEMINI_SILENCE_DURATION_MS
import com.raltevo.android.model.MIN_SONIOX_ENDPOINT_DELAY_MS
import com.raltevo.android.model.SupportedLanguages
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.ui.components.ApiKeyField
import com.raltevo.android.ui.components.ApiKeyStatus
import com.raltevo.android.ui.components.SectionCard
import com.raltevo.android.ui.components.ServiceControlBar
import com.raltevo.android.ui.components.SettingSliderRow
import com.raltevo.android.ui.components.SettingToggleRow
import com.raltevo.android.ui.theme.DesignColors
import com.raltevo.android.ui.theme.LocalIsDarkTheme
import com.raltevo.android.ui.theme.adaptiveGlassBorder
import kotlin.math.roundToInt

/**
 * Entry point for the tab; it holds no state itself apart from the scroll position and hands each
 * parameter straight to the card that uses it.
 */
@Composable
fun SettingsTab(
    settings: TranslatorSettings,
    diagnostics: DiagnosticsState,
    permissions: PermissionState,
    apiKeyDraft: String,
    geminiModelDraft: String,
    apiKeyStatus: ApiKeyStatus,
    apiKeyStatusMessage: String,
    serviceRunning: Boolean,
    onSettingsChanged: (TranslatorSettings) -> Unit,
    onApiKeyChanged: (String) -> Unit,
    onGeminiModelChanged: (String) -> Unit,
    onApiKeyTest: () -> Unit,
    onApiKeySave: () -> Unit,
    onRequestPermission: (String) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onExportDiagnostics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A later child of a Box is drawn over earlier ones, so the control bar sits on top of the
    // scrolling column, aligned to the bottom center.
    Box(modifier = modifier.fillMaxSize()) {
        // verticalScroll comes before the padding modifiers, so the padding is part of the
        // scrolled content and the bottom gap scrolls with the cards, letting the last card be
        // lifted clear of the bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp)
                .padding(bottom = 80.dp), // space for control bar
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            Text("Admin & Config", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)

            // Requests carry a fixed key string rather than the visible label, so the caller must
            // match on "overlay", "microphone" or "notification".
            PermissionsCard(permissions, onRequestPermission)

            // This card never calls onSettingsChanged; key and model edits, test and save all go
            // out through their own callbacks, and the status and message shown are whatever the
            // caller passes back.
            ApiKeyCard(
                provider = settings.translationProvider,
                apiKeyDraft = apiKeyDraft,
                geminiModelDraft = geminiModelDraft,
                apiKeyStatus = apiKeyStatus,
                apiKeyStatusMessage = apiKeyStatusMessage,
                onApiKeyChanged = onApiKeyChanged,
                onGeminiModelChanged = onGeminiModelChanged,
                onApiKeyTest = onApiKeyTest,
                onApiKeySave = onApiKeySave,
            )

            // Both settings cards get the same settings value and callback, so an edit made in one
            // is only seen by the other after the caller passes the new settings back.
            GeneralSettingsCard(settings, onSettingsChanged)

            ProviderSettingsCard(settings, onSettingsChanged)

            // Settings are read here only for display; this card has no callback that changes
            // them.
            DiagnosticsCard(
                diagnostics = diagnostics,
                serviceRunning = serviceRunning,
                settings = settings,
                onExportDiagnostics = onExportDiagnostics,
            )

            Spacer(Modifier.height(8.dp))
        }

        // It gets the same serviceRunning flag the diagnostics card shows, so both reflect one
        // state within a composition.
        ServiceControlBar(
            serviceRunning = serviceRunning,
            provider = settings.translationProvider,
            onStart = onStart,
            onStop = onStop,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

// ── Permissions ───────────────────────────────────────────

@Composable
private fun PermissionsCard(permissions: PermissionState, onRequest: (String) -> Unit) {
    SectionCard("Access Permissions", icon = Icons.Default.Shield) {
        // Each Triple is (request key, label, granted flag); tapping Grant on the Microphone row,
        // for example, calls onRequest("microphone").
        val items = listOf(
            Triple("overlay", "Overlay", permissions.overlay),
            Triple("microphone", "Microphone", permissions.microphone),
            Triple("notification", "Notifications", permissions.notification),
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items.forEach { (key, label, granted) ->
                val isDark = LocalIsDarkTheme.current
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                    color = if (isDark) DesignColors.GlassCard else DesignColors.GlassCardLight,
                    border = BorderStroke(1.dp, adaptiveGlassBorder())) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                        // A granted permission shows a plain label with no action; only
                        // permissions not yet granted get a button.
                        if (granted) {
                            Text("Granted", fontSize = 12.sp, color = DesignColors.NeonCyan)
                        } else {
                            TextButton(onClick = { onRequest(key) }) { Text("Grant") }
                        }
                    }
                }
            }
        }
    }
}

// ── API Key ───────────────────────────────────────────────

@Composable
private fun ApiKeyCard(
    provider: TranslationProvider,
    apiKeyDraft: String,
    geminiModelDraft: String,
    apiKeyStatus: ApiKeyStatus,
    apiKeyStatusMessage: String,
    onApiKeyChanged: (String) -> Unit,
    onGeminiModelChanged: (String) -> Unit,
    onApiKeyTest: () -> Unit,
    onApiKeySave: () -> Unit,
) {
    SectionCard("API Configuration", icon = Icons.Default.VpnKey) {
        // The hint is built from provider.label, so switching providers changes it while the draft
        // text stays as the caller holds it.
        ApiKeyField(
            value = apiKeyDraft,
            onValueChange = onApiKeyChanged,
            placeholder = "Enter ${provider.label} API Key",
            status = apiKeyStatus,
            statusMessage = apiKeyStatusMessage,
            onTest = onApiKeyTest,
            onSave = onApiKeySave,
        )
        // The model field is composed only for GEMINI; for any other provider it leaves the
        // screen, but the draft stays with the caller and returns if GEMINI is chosen again.
        if (provider == TranslationProvider.GEMINI) {
            Spacer(Modifier.height(8.dp))
            val glassBorder = adaptiveGlassBorder()
            OutlinedTextField(value = geminiModelDraft, onValueChange = onGeminiModelChanged,
                label = { Text("Gemini Model") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = DesignColors.NeonPurple, unfocusedBorderColor = glassBorder))
        }
    }
}

// ── General Settings ──────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GeneralSettingsCard(
    settings: TranslatorSettings,
    onSettingsChanged: (TranslatorSettings) -> Unit,
) {
    SectionCard("General Settings", icon = Icons.Default.Settings) {
        // Source language dropdown
        val langExpanded = remember { mutableStateOf(false) }
        // A stored code not present in SupportedLanguages finds nothing, so the raw code is shown
        // instead of an empty field.
        val selectedLang = SupportedLanguages.find { it.code == settings.languageA }
        val selectedLabel = selectedLang?.label ?: settings.languageA

        Text("Source language", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The expanded flag lives in remember, so it is UI-only state: it is not stored in
        // settings and resets to closed if this card leaves composition.
        ExposedDropdownMenuBox(
            expanded = langExpanded.value,
            onExpandedChange = { langExpanded.value = it },
        ) {
            // readOnly with an empty onValueChange makes the field a display of the chosen label
            // that cannot be typed into, and menuAnchor ties the menu's position and width to it.
            OutlinedTextField(
                value = selectedLabel,
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = langExpanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
            )
            ExposedDropdownMenu(
                expanded = langExpanded.value,
                onDismissRequest = { langExpanded.value = false },
            ) {
                // Every entry of SupportedLanguages is listed; choosing one stores its code, not
                // its label, in languageA and closes the menu in the same click.
                SupportedLanguages.forEach { lang ->
                    DropdownMenuItem(
                        text = { Text(lang.label) },
                        onClick = {
                            onSettingsChanged(settings.copy(languageA = lang.code))
                            langExpanded.value = false
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(2.dp))

        // Each toggle callback is remembered with settings as a key, so a new lambda is built
        // whenever settings changes. Without that key the lambda would keep copying from the
        // settings of an earlier composition, and flipping one switch would put back the old
        // values of fields changed since then.
        SettingToggleRow("Capture playback", settings.playbackCaptureEnabled,
            onCheckedChange = remember(onSettingsChanged, settings) {
                { checked: Boolean -> onSettingsChanged(settings.copy(playbackCaptureEnabled = checked)) }
            },
        )
        SettingToggleRow("Capture microphone", settings.micCaptureEnabled,
            onCheckedChange = remember(onSettingsChanged, settings) {
                { checked: Boolean -> onSettingsChanged(settings.copy(micCaptureEnabled = checked)) }
            },
        )
        SettingToggleRow("Show original text", settings.showOriginal,
            onCheckedChange = remember(onSettingsChanged, settings) {
                { checked: Boolean -> onSettingsChanged(settings.copy(showOriginal = checked)) }
            },
        )
        SettingToggleRow("Speak translated text aloud", settings.speakTranslatedText,
            onCheckedChange = remember(onSettingsChanged, settings) {
                { checked: Boolean -> onSettingsChanged(settings.copy(speakTranslatedText = checked)) }
            },
        )
        SettingToggleRow("Auto collapse", settings.autoCollapse,
            onCheckedChange = remember(onSettingsChanged, settings) {
                { checked: Boolean -> onSettingsChanged(settings.copy(autoCollapse = checked)) }
            },
        )
    }
}

// ── Provider Settings ─────────────────────────────────────

@Composable
private fun ProviderSettingsCard(
    settings: TranslatorSettings,
    onSettingsChanged: (TranslatorSettings) -> Unit,
) {
    // Any provider other than GEMINI takes the Soniox branch below, both for the heading and for
    // which slider is shown.
    val isGemini = settings.translationProvider == TranslationProvider.GEMINI
    // The accent color also tints the whole card: the fill uses it at 6% alpha and the border at
    // 25%.
    val borderColor = if (isGemini) DesignColors.NeonPurple else DesignColors.NeonCyan

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = borderColor.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, borderColor.copy(alpha = 0.25f)),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Default.Tune, contentDescription = null, tint = borderColor, modifier = Modifier.size(18.dp))
                Text(
                    if (isGemini) "Gemini Live Settings" else "Soniox Settings",
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(8.dp))

            // Only the sliders for the active provider are composed, so the other provider's
            // timing values stay untouched in settings while hidden.
            if (isGemini) {
                // Values are stored rounded to whole ms within 150 to 1200. The label truncates the
                // slider position rather than rounding it, so 487.9 shows as "487 ms".
                SettingSliderRow("Silence duration", settings.geminiSilenceDurationMs.toFloat(),
                    MIN_GEMINI_SILENCE_DURATION_MS.toFloat()..MAX_GEMINI_SILENCE_DURATION_MS.toFloat(),
                    onValueChange = remember(onSettingsChanged, settings) {
                        { value: Float -> onSettingsChanged(settings.copy(geminiSilenceDurationMs = value.roundToInt())) }
                    },
                    valueLabel = { "${it.toInt()} ms" },
                )
                Spacer(Modifier.height(2.dp))
                // As with the silence slider, the float position is rounded to the nearest whole
                // ms before storing, e.g. 2999.6 becomes 3000, and the callback is keyed on
                // settings so it never copies from a stale value.
                SettingSliderRow("Max turn duration", settings.geminiMaxTurnDurationMs.toFloat(),
                    MIN_GEMINI_MAX_TURN_DURATION_MS.toFloat()..MAX_GEMINI_MAX_TURN_DURATION_MS.toFloat(),
                    onValueChange = remember(onSettingsChanged, settings) {
                        { value: Float -> onSettingsChanged(settings.copy(geminiMaxTurnDurationMs = value.roundToInt())) }
                    },
                    valueLabel = { "${it.toInt()} ms" },
                )
                Text("Push lower only if you need Gemini to split faster. Too low can cut mid-sentence.",
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
            } else {
                // Same rounding with the Soniox bounds, e.g. 487.4 is stored as 487 and 487.6 as
                // 488; the slider's value is read back from the stored int, so once the caller
                // returns the new settings the handle sits on that whole number.
                SettingSliderRow("Endpoint delay", settings.endpointDelayMs.toFloat(),
                    MIN_SONIOX_ENDPOINT_DELAY_MS.toFloat()..MAX_SONIOX_ENDPOINT_DELAY_MS.toFloat(),
                    onValueChange = remember(onSettingsChanged, settings) {
                        { value: Float -> onSettingsChanged(settings.copy(endpointDelayMs = value.roundToInt())) }
                    },
                    valueLabel = { "${it.toInt()} ms" },
                )
                Text("Wait time used to detect the end of a sentence.",
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
            }
        }
    }
}

// ── Diagnostics ───────────────────────────────────────────

@Composable
private fun DiagnosticsCard(
    diagnostics: DiagnosticsState,
    serviceRunning: Boolean,
    settings: TranslatorSettings,
    onExportDiagnostics: () -> Unit,
) {
    SectionCard("Diagnostics", icon = Icons.Default.Info) {
        val isDark = LocalIsDarkTheme.current
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
            color = if (isDark) DesignColors.GlassCard else DesignColors.GlassCardLight,
            border = BorderStroke(1.dp, adaptiveGlassBorder())) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Only the running state gets a color; passing null for STOPPED makes DiagRow fall
                // back to the theme color and normal weight.
                DiagRow("Service", if (serviceRunning) "RUNNING" else "STOPPED",
                    if (serviceRunning) DesignColors.NeonCyan else null)
                DiagRow("Provider", settings.translationProvider.label)
                // Shows the raw languageA code, unlike the source language dropdown, which shows
                // the matching label when one exists.
                DiagRow("Language", settings.languageA)
                // The whole diagnostics object is rendered through toString, so the text here
                // depends entirely on how DiagnosticsState formats itself.
                DiagRow("State", diagnostics.toString())
            }
        }
        Spacer(Modifier.height(4.dp))
        // The button only calls onExportDiagnostics; whatever copying or exporting follows is done
        // by the caller.
        OutlinedButton(onClick = onExportDiagnostics, modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, adaptiveGlassBorder())) {
            Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp)); Text("Copy Log")
        }
    }
}

@Composable
private fun DiagRow(label: String, value: String, valueColor: Color? = null) {
    // SpaceBetween pins the label to the left and the value to the right; Top alignment keeps a
    // long value that wraps onto several lines level with the label's first line.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
        // A non-null color also switches the value to bold, so the highlight color and the weight
        // always change together.
        Text(value, fontSize = 11.sp, color = valueColor ?: MaterialTheme.colorScheme.onSurface, fontFamily = FontFamily.Monospace, fontWeight = if (valueColor != null) FontWeight.Bold else FontWeight.Normal)
    }
}
