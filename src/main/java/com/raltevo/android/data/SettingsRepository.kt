/*
 * Stores the translator settings and the overlay's position and size in one Preferences DataStore,
 * and exposes each as a flow. Reads turn the raw preferences into TranslatorSettings or
 * OverlayAnchorState through toSettings or toAnchor, which fill in defaults for missing keys.
 * Settings are passed through sanitized both when read and before they are written, so emitted
 * values and stored values obey the same ranges. Settings and anchor write separate sets of keys,
 * so saving one leaves the other's stored values unchanged. The update methods read the current
 * value with first() and then save the whole object the mutator returns.
 */
package com.raltevo.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import com.raltevo.android.model.DEFAULT_ENDPOINT_DELAY_MS
import com.raltevo.android.model.DEFAULT_GEMINI_LIVE_MODEL_ID
import com.raltevo.android.model.DEFAULT_GEMINI_MAX_TURN_DURATION_MS
import com.raltevo.android.model.DEFAULT_GEMINI_SILENCE_DURATION_MS
import com.raltevo.android.model.MAX_GEMINI_MAX_TURN_DURATION_MS
import com.raltevo.android.model.MAX_GEMINI_SILENCE_DURATION_MS
import com.raltevo.android.model.MAX_SONIOX_ENDPOINT_DELAY_MS
import com.raltevo.android.model.MIN_GEMINI_MAX_TURN_DURATION_MS
import com.raltevo.android.model.MIN_GEMINI_SILENCE_DURATION_MS
import com.raltevo.android.model.MIN_SONIOX_ENDPOINT_DELAY_MS
import com.raltevo.android.model.OverlayAnchorState
import com.raltevo.android.model.OverlayUiVariant
import com.raltevo.android.model.PanelSide
import com.raltevo.android.model.SnapEdge
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The property delegate gives one DataStore per file name for the process, so both flows and every
 * edit in this class share the same store.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "translator_settings")

class SettingsRepository(private val context: Context) {
    // These strings are the keys as stored on disk. If one is renamed, the value already stored
    // under it is no longer found and the default from toSettings or toAnchor is used instead.
    private object Keys {
        val TRANSLATION_PROVIDER = stringPreferencesKey("translation_provider")
        val SONIOX_API_KEY = stringPreferencesKey("soniox_api_key")
        val GEMINI_API_KEY = stringPreferencesKey("gemini_api_key")
        val GEMINI_MODEL_ID = stringPreferencesKey("gemini_model_id")
        val GEMINI_SILENCE_DURATION = intPreferencesKey("gemini_silence_duration_ms")
        val GEMINI_MAX_TURN_DURATION = intPreferencesKey("gemini_max_turn_duration_ms")
        val LANGUAGE_A = stringPreferencesKey("language_a")
        val LANGUAGE_B = stringPreferencesKey("language_b")
        val UI_VARIANT = stringPreferencesKey("ui_variant")
        val PLAYBACK_CAPTURE_ENABLED = booleanPreferencesKey("playback_capture_enabled")
        val MIC_CAPTURE_ENABLED = booleanPreferencesKey("mic_capture_enabled")
        val SHOW_ORIGINAL = booleanPreferencesKey("show_original")
        val SPEAK_TRANSLATED_TEXT = booleanPreferencesKey("speak_translated_text")
        val TEXT_SIZE = floatPreferencesKey("text_size_sp")
        val PANEL_OPACITY = floatPreferencesKey("panel_opacity")
        val AUTO_COLLAPSE = booleanPreferencesKey("auto_collapse")
        val ENDPOINT_DELAY = intPreferencesKey("endpoint_delay_ms")
        val BUBBLE_X = intPreferencesKey("bubble_x")
        val BUBBLE_Y = intPreferencesKey("bubble_y")
        val SNAP_EDGE = stringPreferencesKey("snap_edge")
        val PANEL_SIDE = stringPreferencesKey("panel_side")
        val PANEL_OFFSET_X = intPreferencesKey("panel_offset_x")
        val PANEL_OFFSET_Y = intPreferencesKey("panel_offset_y")
        val PANEL_WIDTH = intPreferencesKey("panel_width_px")
        val PANEL_HEIGHT = intPreferencesKey("panel_height_px")
        val TRANSCRIPT_VISIBLE = booleanPreferencesKey("transcript_visible")
    }

    // Sanitizing on read means out-of-range or blank stored values come out already normalized.
    // Data is emitted after any edit, including anchor saves, so distinctUntilChanged drops
    // re-emissions when the settings part is equal.
    val settingsFlow: Flow<TranslatorSettings> = context.dataStore.data
        .map { prefs -> prefs.toSettings() }
        .map { settings -> settings.sanitized() }
        .distinctUntilChanged()

    // Emits only when the anchor fields change, so saving settings does not produce a new anchor
    // value here.
    val anchorFlow: Flow<OverlayAnchorState> = context.dataStore.data
        .map { prefs -> prefs.toAnchor() }
        .distinctUntilChanged()

    // Writes every settings key in a single edit transaction, so collectors see all of the changes
    // together or none of them. Values are sanitized first, which keeps the stored data inside the
    // same ranges the flow emits.
    suspend fun saveSettings(settings: TranslatorSettings) {
        val sanitized = settings.sanitized()
        context.dataStore.edit { prefs ->
            prefs[Keys.TRANSLATION_PROVIDER] = sanitized.translationProvider.code
            prefs[Keys.SONIOX_API_KEY] = sanitized.sonioxApiKey
            prefs[Keys.GEMINI_API_KEY] = sanitized.geminiApiKey
            prefs[Keys.GEMINI_MODEL_ID] = sanitized.geminiModelId
            prefs[Keys.GEMINI_SILENCE_DURATION] = sanitized.geminiSilenceDurationMs
            prefs[Keys.GEMINI_MAX_TURN_DURATION] = sanitized.geminiMaxTurnDurationMs
            prefs[Keys.LANGUAGE_A] = sanitized.languageA
            prefs[Keys.LANGUAGE_B] = sanitized.languageB
            prefs[Keys.UI_VARIANT] = sanitized.uiVariant.code
            prefs[Keys.PLAYBACK_CAPTURE_ENABLED] = sanitized.playbackCaptureEnabled
            prefs[Keys.MIC_CAPTURE_ENABLED] = sanitized.micCaptureEnabled
            prefs[Keys.SHOW_ORIGINAL] = sanitized.showOriginal
            prefs[Keys.SPEAK_TRANSLATED_TEXT] = sanitized.speakTranslatedText
            prefs[Keys.TEXT_SIZE] = sanitized.textSizeSp
            prefs[Keys.PANEL_OPACITY] = sanitized.panelOpacity
            prefs[Keys.AUTO_COLLAPSE] = sanitized.autoCollapse
            prefs[Keys.ENDPOINT_DELAY] = sanitized.endpointDelayMs
        }
    }

    // The mutator gets the sanitized snapshot, and its result is sanitized again in saveSettings.
    // For example, returning textSizeSp = 40f is stored as 28f. The read and the write are two
    // separate steps, not one edit.
    suspend fun updateSettings(mutator: (TranslatorSettings) -> TranslatorSettings) {
        val current = settingsFlow.first()
        saveSettings(mutator(current))
    }

    // Unlike saveSettings, this writes the anchor values exactly as given, with no clamping.
    suspend fun saveAnchor(anchorState: OverlayAnchorState) {
        context.dataStore.edit { prefs ->
            prefs[Keys.BUBBLE_X] = anchorState.bubbleX
            prefs[Keys.BUBBLE_Y] = anchorState.bubbleY
            // Enums are stored by name, and toAnchor parses them back with valueOf, which throws
            // for a name that matches no constant. Stored names must therefore stay equal to the
            // enum constant names.
            prefs[Keys.SNAP_EDGE] = anchorState.snapEdge.name
            prefs[Keys.PANEL_SIDE] = anchorState.panelSide.name
            prefs[Keys.PANEL_OFFSET_X] = anchorState.panelOffsetX
            prefs[Keys.PANEL_OFFSET_Y] = anchorState.panelOffsetY
            prefs[Keys.PANEL_WIDTH] = anchorState.panelWidthPx
            prefs[Keys.PANEL_HEIGHT] = anchorState.panelHeightPx
            prefs[Keys.TRANSCRIPT_VISIBLE] = anchorState.transcriptVisible
        }
    }

    // Works the same way as updateSettings: it takes the current anchor from the flow, applies the
    // mutator and saves the whole result.
    suspend fun updateAnchor(mutator: (OverlayAnchorState) -> OverlayAnchorState) {
        val current = anchorFlow.first()
        saveAnchor(mutator(current))
    }

    // Gives each missing key a default, so a store that has never been written still yields a
    // complete TranslatorSettings. The result is not clamped here; settingsFlow applies sanitized
    // afterwards.
    private fun Preferences.toSettings(): TranslatorSettings {
        return TranslatorSettings(
            translationProvider = TranslationProvider.fromCode(this[Keys.TRANSLATION_PROVIDER]),
            sonioxApiKey = this[Keys.SONIOX_API_KEY].orEmpty(),
            geminiApiKey = this[Keys.GEMINI_API_KEY].orEmpty(),
            geminiModelId = this[Keys.GEMINI_MODEL_ID] ?: DEFAULT_GEMINI_LIVE_MODEL_ID,
            // Falls back to the endpoint delay when no Gemini silence duration is stored.
            geminiSilenceDurationMs = this[Keys.GEMINI_SILENCE_DURATION]
                ?: this[Keys.ENDPOINT_DELAY]
                ?: DEFAULT_GEMINI_SILENCE_DURATION_MS,
            geminiMaxTurnDurationMs = this[Keys.GEMINI_MAX_TURN_DURATION] ?: DEFAULT_GEMINI_MAX_TURN_DURATION_MS,
            languageA = this[Keys.LANGUAGE_A] ?: "auto",
            languageB = this[Keys.LANGUAGE_B] ?: "vi",
            uiVariant = OverlayUiVariant.fromCode(this[Keys.UI_VARIANT]),
            playbackCaptureEnabled = this[Keys.PLAYBACK_CAPTURE_ENABLED] ?: false,
            micCaptureEnabled = this[Keys.MIC_CAPTURE_ENABLED] ?: true,
            showOriginal = this[Keys.SHOW_ORIGINAL] ?: false,
            speakTranslatedText = this[Keys.SPEAK_TRANSLATED_TEXT] ?: false,
            textSizeSp = this[Keys.TEXT_SIZE] ?: 16f,
            panelOpacity = this[Keys.PANEL_OPACITY] ?: 0.92f,
            autoCollapse = this[Keys.AUTO_COLLAPSE] ?: false,
            endpointDelayMs = this[Keys.ENDPOINT_DELAY] ?: DEFAULT_ENDPOINT_DELAY_MS,
        )
    }

    // When nothing has been saved yet, this yields a bubble at x 0, y 240, snapped to the right
    // edge, with the panel on the left. A panel width and height of 0 mean no size was ever
    // stored.
    private fun Preferences.toAnchor(): OverlayAnchorState {
        return OverlayAnchorState(
            bubbleX = this[Keys.BUBBLE_X] ?: 0,
            bubbleY = this[Keys.BUBBLE_Y] ?: 240,
            snapEdge = this[Keys.SNAP_EDGE]?.let(SnapEdge::valueOf) ?: SnapEdge.RIGHT,
            panelSide = this[Keys.PANEL_SIDE]?.let(PanelSide::valueOf) ?: PanelSide.LEFT,
            panelOffsetX = this[Keys.PANEL_OFFSET_X] ?: 0,
            panelOffsetY = this[Keys.PANEL_OFFSET_Y] ?: 0,
            panelWidthPx = this[Keys.PANEL_WIDTH] ?: 0,
            panelHeightPx = this[Keys.PANEL_HEIGHT] ?: 0,
            transcriptVisible = this[Keys.TRANSCRIPT_VISIBLE] ?: true,
        )
    }

    // Trims the API keys and clamps numeric fields to their allowed ranges. For example,
    // panelOpacity 0.2f becomes 0.35f and a model id of spaces becomes
    // DEFAULT_GEMINI_LIVE_MODEL_ID. languageA may be "auto", but languageB may not.
    private fun TranslatorSettings.sanitized(): TranslatorSettings {
        return copy(
            sonioxApiKey = sonioxApiKey.trim(),
            geminiApiKey = geminiApiKey.trim(),
            geminiModelId = geminiModelId.trim().ifBlank { DEFAULT_GEMINI_LIVE_MODEL_ID },
            geminiSilenceDurationMs = normalizeGeminiSilenceDuration(geminiSilenceDurationMs),
            geminiMaxTurnDurationMs = geminiMaxTurnDurationMs.coerceIn(MIN_GEMINI_MAX_TURN_DURATION_MS, MAX_GEMINI_MAX_TURN_DURATION_MS),
            languageA = languageA.ifBlank { "auto" },
            languageB = languageB.ifBlank { "vi" }.takeUnless { it == "auto" } ?: "vi",
            textSizeSp = textSizeSp.coerceIn(12f, 28f),
            panelOpacity = panelOpacity.coerceIn(0.35f, 1f),
            endpointDelayMs = endpointDelayMs.coerceIn(MIN_SONIOX_ENDPOINT_DELAY_MS, MAX_SONIOX_ENDPOINT_DELAY_MS),
        )
    }

    // A value of 3000 is treated as the 350 ms default, then the result is clamped.
    private fun normalizeGeminiSilenceDuration(value: Int): Int {
        // The match is checked before clamping. A silence duration equal to
        // DEFAULT_ENDPOINT_DELAY_MS, for example one taken from the endpoint delay by the fallback
        // in toSettings, is swapped for the Gemini default instead of being clamped as it stands.
        return when (value) {
            DEFAULT_ENDPOINT_DELAY_MS -> DEFAULT_GEMINI_SILENCE_DURATION_MS
            else -> value
        }.coerceIn(MIN_GEMINI_SILENCE_DURATION_MS, MAX_GEMINI_SILENCE_DURATION_MS)
    }
}
