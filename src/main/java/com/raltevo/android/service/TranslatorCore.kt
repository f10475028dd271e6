/*
 * Runs a live speech-translation session by connecting audio capture pipelines (microphone and
 * screen playback) to a translation engine, and mirrors the results into observable state.
 * startTranslation reads the stored settings, builds an engine and calls startStream once for each
 * enabled source. Each stream forwards PCM frames from its pipeline to the engine and feeds
 * returned events into a transcript reducer, the RuntimeMonitor session state and optional speech
 * output. stopTranslation cancels the shared job list and closes the pipelines and engine. A
 * settings collector restarts the session when mic capture is toggled mid-session, and the
 * toggle/adjust methods persist overlay preferences asynchronously through the repository.
 */
package com.raltevo.android.service

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.util.Log
import com.raltevo.android.capture.CapturePipeline
import com.raltevo.android.capture.MicCapturePipeline
import com.raltevo.android.capture.PlaybackCapturePipeline
import com.raltevo.android.data.SettingsRepository
import com.raltevo.android.diagnostics.RuntimeMonitor
import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.MessageStatus
import com.raltevo.android.model.OverlayAnchorState
import com.raltevo.android.model.SessionConnectionState
import com.raltevo.android.model.SessionState
import com.raltevo.android.model.TranscriptMessage
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.model.activeApiKey
import com.raltevo.android.model.activeModelId
import com.raltevo.android.model.languageLabel
import com.raltevo.android.model.resolvedSourceLanguage
import com.raltevo.android.model.resolvedTargetLanguage
import com.raltevo.android.model.toDisplayName
import com.raltevo.android.speech.TranslationSpeechOutput
import com.raltevo.android.translation.StreamHandle
import com.raltevo.android.translation.TranslationEngine
import com.raltevo.android.translation.TranslationEngineFactory
import com.raltevo.android.translation.TranslationEvent
import com.raltevo.android.translation.TranslationStreamConfig
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class TranslatorCore(
    private val settingsRepository: SettingsRepository,
    private val runtimeMonitor: RuntimeMonitor,
    private val mediaProjectionManager: MediaProjectionManager,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val translationEngineFactory: TranslationEngineFactory = TranslationEngineFactory(),
    private val speechOutput: TranslationSpeechOutput? = null
) {
    /**
     * Shared eagerly, so it holds the default TranslatorSettings() until the repository's first
     * emission arrives; code that needs the stored values reads the repository instead.
     */
    val settings: StateFlow<TranslatorSettings> = settingsRepository.settingsFlow.stateIn(
        scope,
        SharingStarted.Eagerly,
        TranslatorSettings()
    )
    val anchor: StateFlow<OverlayAnchorState> = settingsRepository.anchorFlow.stateIn(
        scope,
        SharingStarted.Eagerly,
        OverlayAnchorState()
    )

    /**
     * The reducer is pure state-in/state-out; transcriptState holds its output, and every
     * transcript change goes through reduce followed by assigning the result back to
     * transcriptState.
     */
    private val reducer = TranscriptReducer()
    private val transcriptState = MutableStateFlow(TranscriptState())
    /**
     * Public copy of only the message list, kept in sync by the first collector in init.
     */
    private val _transcriptMessages = MutableStateFlow<List<TranscriptMessage>>(emptyList())
    val transcriptMessages: StateFlow<List<TranscriptMessage>> = _transcriptMessages.asStateFlow()

    private var micPipeline: MicCapturePipeline? = null
    private var playbackPipeline: PlaybackCapturePipeline? = null
    private var translationEngine: TranslationEngine? = null
    /**
     * At most one stream handle per capture source; stopTranslation uses these to close every
     * stream before closing the engine.
     */
    private val streamHandles = mutableMapOf<CaptureSource, StreamHandle>()
    /**
     * Every coroutine launched by startStream is recorded here so stopTranslation can cancel them
     * together.
     */
    private val activeJobs = mutableListOf<Job>()

    init {
        scope.launch {
            transcriptState.collect { state ->
                _transcriptMessages.value = state.messages
                // Only FINAL messages are counted, so provisional lines shown while speech is in
                // progress do not raise the monitor's count.
                runtimeMonitor.setMessageCount(state.messages.count { it.status == MessageStatus.FINAL })
            }
        }
        scope.launch {
            // Tracks the last seen flag so that only actual mic on/off changes trigger the
            // handler, not unrelated settings edits.
            var previousMicCaptureEnabled = settings.value.micCaptureEnabled
            settings.collect { current ->
                if (current.micCaptureEnabled != previousMicCaptureEnabled) {
                    previousMicCaptureEnabled = current.micCaptureEnabled
                    handleMicCaptureSettingChanged(current)
                }
            }
        }
    }

    /**
     * The monitor's flag is the single source of truth for whether a session is running;
     * startTranslation and the watchdog read the same value.
     */
    fun isTranslationActive(): Boolean = runtimeMonitor.state.value.translationActive

    fun attachProjection(resultCode: Int, data: Intent?) {
        // A null result (for example, the user declined the consent prompt) returns without
        // touching the projection-ready flag or the existing pipeline.
        if (data == null) {
            return
        }
        runCatching {
            // The !! throws inside runCatching if no projection is returned, so that case takes
            // the onFailure branch like any other setup error.
            val projection = mediaProjectionManager.getMediaProjection(resultCode, data)!!
            // The previous pipeline's projection is released before it is replaced, so only one
            // projection is held at a time.
            playbackPipeline?.releaseProjection()
            playbackPipeline = PlaybackCapturePipeline(projection) { message ->
                reportError(message)
            }
            runtimeMonitor.setProjectionReady(true)
        }.onFailure { error ->
            runtimeMonitor.setProjectionReady(false)
            reportError(error.message ?: "MediaProjection setup failed.")
        }
    }

    fun startTranslation() {
        // Prevents a second start from opening duplicate streams while a session is already
        // running.
        if (runtimeMonitor.state.value.translationActive) {
            return
        }
        // Blocks the calling thread until the repository emits, because the eager settings
        // StateFlow may still hold defaults right after construction.
        val settings = runBlocking { settingsRepository.settingsFlow.first() }
        val activeApiKey = settings.activeApiKey()
        Log.i(
            TAG,
            "startTranslation provider=${settings.translationProvider.code} " +
                "apiKeyConfigured=${activeApiKey.isNotBlank()} " +
                "model=${settings.activeModelId()} " +
                "mic=${settings.micCaptureEnabled} playback=${settings.playbackCaptureEnabled}"
        )
        // With no key for the selected provider the session is not started and nothing is marked
        // active.
        if (activeApiKey.isBlank()) {
            Log.w(TAG, "startTranslation aborted: missing API key for provider=${settings.translationProvider.code}")
            reportError("${settings.translationProvider.label} API key is required before starting translation.")
            return
        }
        if (!settings.micCaptureEnabled && !settings.playbackCaptureEnabled) {
            Log.w(TAG, "startTranslation aborted: both mic and playback capture disabled")
            reportError("Enable microphone or playback capture before starting translation.")
            // Both sessions are explicitly marked STOPPED so the UI explains why nothing started.
            runtimeMonitor.updateSession(
                SessionState(
                    source = CaptureSource.MIC,
                    connectionState = SessionConnectionState.STOPPED,
                    detail = "Disabled in settings."
                )
            )
            runtimeMonitor.updateSession(
                SessionState(
                    source = CaptureSource.PLAYBACK,
                    connectionState = SessionConnectionState.STOPPED,
                    detail = "Disabled in settings."
                )
            )
            return
        }
        val sourceLanguage = settings.resolvedSourceLanguage()
        val targetLanguage = settings.resolvedTargetLanguage()

        // Any leftover engine is closed before a new one is created from the current provider
        // settings.
        translationEngine?.closeAll()
        translationEngine = translationEngineFactory.create(settings)
        Log.i(TAG, "translation engine created for provider=${settings.translationProvider.code}")
        // Set before the streams are opened, so the playback watchdog and the mic-setting handler
        // see an active session.
        runtimeMonitor.setTranslationActive(true)

        if (settings.micCaptureEnabled) {
            startStream(
                source = CaptureSource.MIC,
                sourceLang = sourceLanguage,
                targetLang = targetLanguage,
                settings = settings,
                pipelineProvider = { micPipeline ?: MicCapturePipeline { reportError(it) }.also { micPipeline = it } }
            )
        } else {
            runtimeMonitor.updateSession(
                SessionState(
                    source = CaptureSource.MIC,
                    connectionState = SessionConnectionState.STOPPED,
                    detail = "Disabled in settings. Playback-only mode active."
                )
            )
        }
        // Playback needs a projection from attachProjection; if the user enabled playback but none
        // is attached, the session is marked DEGRADED with a prompt instead of being started.
        if (settings.playbackCaptureEnabled && playbackPipeline != null) {
            startStream(
                source = CaptureSource.PLAYBACK,
                sourceLang = sourceLanguage,
                targetLang = targetLanguage,
                settings = settings,
                pipelineProvider = { playbackPipeline!! }
            )
        } else if (settings.playbackCaptureEnabled) {
            runtimeMonitor.updateSession(
                SessionState(
                    source = CaptureSource.PLAYBACK,
                    connectionState = SessionConnectionState.DEGRADED,
                    detail = "Playback capture requested. Tap Start and approve screen audio."
                )
            )
        } else {
            runtimeMonitor.updateSession(
                SessionState(
                    source = CaptureSource.PLAYBACK,
                    connectionState = SessionConnectionState.STOPPED,
                    detail = "Disabled in settings. Mic-only mode active."
                )
            )
        }
    }

    fun stopTranslation() {
        // Jobs are cancelled first so the frame collectors stop calling sendPcm before the
        // pipelines and streams are closed.
        activeJobs.forEach { it.cancel() }
        activeJobs.clear()
        micPipeline?.stop()
        playbackPipeline?.stop()
        // Each stream is closed by id before closeAll; if the engine is already null, these calls
        // are skipped.
        streamHandles.values.forEach { handle -> translationEngine?.closeStream(handle.id) }
        streamHandles.clear()
        translationEngine?.closeAll()
        translationEngine = null
        speechOutput?.stop()
        runtimeMonitor.setTranslationActive(false)
        // Both sources are marked stopped even if only one was running.
        runtimeMonitor.markStopped(CaptureSource.MIC)
        runtimeMonitor.markStopped(CaptureSource.PLAYBACK)
    }

    /**
     * Unlike stopTranslation, this also releases the screen projection, so playback capture needs
     * a new attachProjection call afterwards.
     */
    fun destroy() {
        stopTranslation()
        playbackPipeline?.releaseProjection()
        playbackPipeline = null
        speechOutput?.shutdown()
        runtimeMonitor.setProjectionReady(false)
    }

    fun clearMessages() {
        // Clearing goes through the reducer like every other transcript change; the init collector
        // then publishes the empty list and resets the final-message count.
        transcriptState.value = reducer.reduce(transcriptState.value, TranscriptReducerEvent.Clear)
    }

    fun toggleShowOriginal() {
        scope.launch {
            settingsRepository.updateSettings { current ->
                current.copy(showOriginal = !current.showOriginal)
            }
        }
    }

    fun toggleMicCaptureEnabled() {
        // Only the stored flag changes here; the settings collector in init detects the change and
        // restarts an active session.
        scope.launch {
            settingsRepository.updateSettings { current ->
                current.copy(micCaptureEnabled = !current.micCaptureEnabled)
            }
        }
    }

    fun cycleUiVariant() {
        scope.launch {
            settingsRepository.updateSettings { current ->
                current.copy(uiVariant = current.uiVariant.next())
            }
        }
    }

    fun adjustTextSize(delta: Float) {
        scope.launch {
            settingsRepository.updateSettings { current ->
                current.copy(textSizeSp = (current.textSizeSp + delta).coerceIn(12f, 28f))
            }
        }
    }

    fun adjustOpacity(delta: Float) {
        scope.launch {
            settingsRepository.updateSettings { current ->
                current.copy(panelOpacity = (current.panelOpacity + delta).coerceIn(0.35f, 1f))
            }
        }
    }

    fun updateAnchor(anchorState: OverlayAnchorState) {
        scope.launch {
            settingsRepository.saveAnchor(anchorState)
        }
    }

    fun toggleTranscriptVisibility() {
        scope.launch {
            settingsRepository.updateAnchor { current ->
                current.copy(transcriptVisible = !current.transcriptVisible)
            }
        }
    }

    /**
     * Opens one engine stream for a source, reports it as CONNECTING and starts its pipeline. It
     * then launches a frame-forwarding job, an event-handling job and, for playback, a watchdog
     * job, all tracked in activeJobs.
     */
    private fun startStream(
        source: CaptureSource,
        sourceLang: String,
        targetLang: String,
        settings: TranslatorSettings,
        pipelineProvider: () -> CapturePipeline
    ) {
        // Without an engine (for example after stopTranslation) no stream is opened and the
        // session state is left unchanged.
        val engine = translationEngine ?: return
        Log.i(TAG, "opening stream for source=${source.name} provider=${settings.translationProvider.code}")
        val handle = engine.openStream(
            TranslationStreamConfig(
                source = source,
                sourceLang = sourceLang,
                targetLang = targetLang,
                apiKey = settings.activeApiKey(),
                endpointDelayMs = settings.endpointDelayMs,
                geminiSilenceDurationMs = settings.geminiSilenceDurationMs,
                geminiMaxTurnDurationMs = settings.geminiMaxTurnDurationMs,
                modelId = settings.activeModelId(),
                systemInstruction = buildSystemInstruction(
                    sourceLang,
                    targetLang,
                    source,
                    settings.translationProvider
                )
            )
        )
        streamHandles[source] = handle
        runtimeMonitor.updateSession(
            SessionState(
                source,
                handle.id,
                sourceLang,
                targetLang,
                SessionConnectionState.CONNECTING
            )
        )

        // The pipeline is obtained and started only after the stream handle exists, so the first
        // frames have an open stream to go to.
        val pipeline = pipelineProvider()
        pipeline.start()

        // Set once on the first frame, on the IO collector. It switches the session to STREAMING
        // and suppresses the playback watchdog, which reads it on the scope's dispatcher.
        val receivedAnyFrame = AtomicBoolean(false)
        if (source == CaptureSource.PLAYBACK) {
            // Flag the session as degraded if no playback audio arrives within a few seconds.
            activeJobs += scope.launch {
                // The wait runs in activeJobs, so stopping within 5 s cancels it before it can
                // report.
                delay(5_000)
                // The active check also keeps a session that has already stopped from being
                // flagged.
                if (!receivedAnyFrame.get() && runtimeMonitor.state.value.translationActive) {
                    runtimeMonitor.updateSession(
                        SessionState(
                            source,
                            handle.id,
                            sourceLang,
                            targetLang,
                            SessionConnectionState.DEGRADED,
                            "No playback audio frames received. Some apps, including YouTube on many devices, may block Android playback capture."
                        )
                    )
                }
            }
        }

        // Frames are collected on the IO dispatcher; the first frame switches the session to
        // STREAMING, and every frame is sent to the engine under this stream's id.
        activeJobs += scope.launch(Dispatchers.IO) {
            pipeline.observeFrames().collect { frame ->
                if (!receivedAnyFrame.get()) {
                    receivedAnyFrame.set(true)
                    runtimeMonitor.updateSession(
                        SessionState(
                            source,
                            handle.id,
                            sourceLang,
                            targetLang,
                            SessionConnectionState.STREAMING
                        )
                    )
                }
                engine.sendPcm(handle.id, frame.bytes)
            }
        }

        // Events are handled on the scope's own dispatcher (Main.immediate by default), so
        // transcript and monitor updates stay off the IO collector.
        activeJobs += scope.launch {
            engine.observeEvents(handle.id).collect { event ->
                when (event) {
                    is TranslationEvent.ConnectionChanged -> {
                        runtimeMonitor.updateSession(
                            SessionState(
                                source,
                                handle.id,
                                sourceLang,
                                targetLang,
                                event.state
                            )
                        )
                    }

                    is TranslationEvent.Provisional -> {
                        // Provisional text for this source goes to the reducer, which decides how
                        // it is shown.
                        transcriptState.value = reducer.reduce(
                            transcriptState.value,
                            TranscriptReducerEvent.Provisional(
                                source = source,
                                originalText = event.originalText,
                                translatedText = event.translatedText
                            )
                        )
                    }

                    is TranslationEvent.Final -> {
                        transcriptState.value = reducer.reduce(
                            transcriptState.value,
                            TranscriptReducerEvent.Finalized(
                                source = source,
                                originalText = event.originalText,
                                translatedText = event.translatedText
                            )
                        )
                        // Reads the live settings value, so turning speech on or off takes effect
                        // mid-session; blank translations are not spoken.
                        if (this@TranslatorCore.settings.value.speakTranslatedText && event.translatedText.isNotBlank()) {
                            speechOutput?.speak(event.translatedText, targetLang)
                        }
                    }

                    is TranslationEvent.Error -> {
                        // The stream is marked ERROR and the message is also appended to the
                        // monitor's error list; the stream and jobs are left open.
                        runtimeMonitor.updateSession(
                            SessionState(
                                source,
                                handle.id,
                                sourceLang,
                                targetLang,
                                SessionConnectionState.ERROR,
                                event.message
                            )
                        )
                        reportError(event.message)
                    }

                    else -> Unit
                }
            }
        }
    }

    private fun reportError(message: String) {
        runtimeMonitor.appendError(message)
    }

    /**
     * Disabling the mic marks it STOPPED with a playback-only note. Enabling it while idle just
     * resets the mic state. In both cases an active session is restarted so the new flag takes
     * effect.
     */
    private fun handleMicCaptureSettingChanged(settings: TranslatorSettings) {
        if (!settings.micCaptureEnabled) {
            runtimeMonitor.updateSession(
                SessionState(
                    source = CaptureSource.MIC,
                    connectionState = SessionConnectionState.STOPPED,
                    detail = "Disabled in settings. Playback-only mode active."
                )
            )
        } else if (!runtimeMonitor.state.value.translationActive) {
            runtimeMonitor.markStopped(CaptureSource.MIC)
        }

        if (runtimeMonitor.state.value.translationActive) {
            restartTranslation()
        }
    }

    private fun restartTranslation() {
        // stopTranslation clears the active flag first, which lets the guard at the top of
        // startTranslation pass; startTranslation then rereads settings from the repository.
        stopTranslation()
        startTranslation()
    }

    /**
     * Builds the per-stream system prompt from the languages, the source's display name and the
     * provider; Gemini gets extra sentences asking it to translate each turn separately.
     */
    private fun buildSystemInstruction(
        sourceLang: String,
        targetLang: String,
        source: CaptureSource,
        provider: TranslationProvider
    ): String {
        // The literal "auto" source code selects the language-detection sentence instead of naming
        // a language.
        val sourceInstruction = if (sourceLang == "auto") {
            "Detect the spoken language automatically."
        } else {
            "The speaker is using ${languageLabel(sourceLang)}."
        }
        return buildString {
            append("You are a low-latency live translator for ${source.toDisplayName()} audio. ")
            append(sourceInstruction)
            append(" ")
            append("Translate into ${languageLabel(targetLang)}. ")
            append("Return translation text only, with no commentary, labels, or extra punctuation beyond what is spoken. ")
            append("Keep numbers, names, and technical terms accurate.")
            if (provider == TranslationProvider.GEMINI) {
                append(
                    " Treat each detected turn as a separate short translation unit. " +
                        "Do not accumulate multiple prior turns into one long paragraph. " +
                        "When there are natural sentence breaks, preserve them with line breaks."
                )
            }
        }
    }

    private companion object {
        const val TAG = "TranslatorCore"
    }
}
