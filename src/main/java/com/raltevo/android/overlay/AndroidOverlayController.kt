/*
 * Runs a floating translator overlay made of three separate overlay windows: a draggable bubble, a
 * resizable transcript panel and a quick-settings card. Touches on these views become window moves
 * applied directly through WindowManager, or Callbacks calls that ask the owner to change state;
 * the owner pushes messages, settings and translation state back in through render. Every
 * placement passes through applyAnchor, which clamps sizes and coordinates to the screen, writes
 * them into the three LayoutParams and records the result in anchorState. Views are touched
 * directly and delayed work is posted to a main-looper Handler, so calls belong on the main
 * thread.
 */
package com.raltevo.android.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.MessageStatus
import com.raltevo.android.model.OverlayAnchorState
import com.raltevo.android.model.PanelSide
import com.raltevo.android.model.SnapEdge
import com.raltevo.android.model.TranscriptMessage
import com.raltevo.android.model.TranslatorSettings
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * anchorState is the placement that gets persisted; the three LayoutParams hold what is on screen
 * right now. The panel drag and resize handlers edit transcriptParams during the gesture and copy
 * them into anchorState only when the finger lifts, while a bubble drag goes through applyAnchor
 * on every move.
 */
class AndroidOverlayController(
    private val context: Context,
    private val windowManager: WindowManager,
    private val callbacks: Callbacks
) : OverlayController {
    /**
     * These fire as requests only: the controller does not change settings or call
     * setTranscriptVisible when they run. The font buttons send -1f or 1f and the opacity buttons
     * -0.05f or 0.05f, and render later reads the resulting textSizeSp and panelOpacity.
     * onAnchorChanged receives the placement after a bubble drag, a panel drag, a resize or a
     * reset.
     */
    interface Callbacks {
        fun onAnchorChanged(anchor: OverlayAnchorState)
        fun onTranscriptVisibilityToggled()
        fun onTranslationToggle()
        fun onMicCaptureToggle()
        fun onShowOriginalToggle()
        fun onCycleUiVariant()
        fun onAdjustTextSize(delta: Float)
        fun onAdjustOpacity(delta: Float)
        fun onClearMessages()
        fun onStopService()
        fun onOpenSettingsApp()
    }

    /**
     * Display metrics are read once at construction, so every clamp below uses the screen size
     * from that moment. With density 2.0 on a 1080 x 2340 screen, bubbleSize is 80 px, margin 24
     * px, bubblePanelInset 12 px, the default panel 560 x 660 px and quickWidth 416 px.
     */
    private val density = context.resources.displayMetrics.density
    private val screenWidth = context.resources.displayMetrics.widthPixels
    private val screenHeight = context.resources.displayMetrics.heightPixels
    private val bubbleSize = dp(40)
    private val defaultPanelWidth = dp(280)
    private val defaultPanelHeight = dp(330)
    private val minPanelWidth = dp(220)
    /**
     * maxPanelWidth equals screenWidth minus two margins, so a panel this wide leaves clampPanelX
     * the single position x = margin. A still wider width would hand coerceIn an empty range,
     * which it rejects with an exception; maxPanelHeight and clampPanelY relate the same way.
     */
    private val maxPanelWidth = screenWidth - dp(24)
    private val minPanelHeight = dp(180)
    private val maxPanelHeight = screenHeight - dp(24)
    private val quickWidth = dp(208)
    private val bubblePanelInset = dp(6)
    private val margin = dp(12)
    /**
     * Distance in pixels a finger may travel on the bubble, the header or the resize handle before
     * the gesture counts as a drag; below it the gesture stays a tap or a long press.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Bound to the main looper, so the long-press and fade runnables run on the UI thread, where
     * views may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When the card is open the fade is skipped and the bubble stays opaque. bubbleView is
     * declared below this field, which is fine because the runnable only reads it when it runs,
     * after construction.
     */
    private val bubbleFadeRunnable = Runnable {
        if (!quickSettingsVisible) {
            bubbleView.alpha = BUBBLE_IDLE_ALPHA
        }
    }

    /**
     * applyCurrentStyle in init replaces the text, text color, size and background set here; only
     * gravity, typeface and elevation survive from this block.
     */
    private val bubbleView = TextView(context).apply {
        text = "T"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            colors = intArrayOf(Color.parseColor("#1C6E5A"), Color.parseColor("#0F3F66"))
            orientation = GradientDrawable.Orientation.TL_BR
            setStroke(dp(1), Color.parseColor("#88DFF7EC"))
        }
        elevation = dp(8).toFloat()
    }

    private val transcriptHandleBar = TextView(context).apply {
        text = "—"
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#9FD9E6"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    /**
     * The header is the panel's drag grip: installTranscriptDragHandler listens on it, so touches
     * on the message list below scroll the list instead of moving the window.
     */
    private val transcriptHeader = FrameLayout(context).apply {
        setPadding(dp(8), dp(2), dp(8), 0)
        addView(
            transcriptHandleBar,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    private val transcriptScroll = ScrollView(context).apply {
        isFillViewport = true
    }

    /**
     * Both scrims stay invisible until updateTranscriptEdgeScrims sets their alpha from the scroll
     * position; applyCurrentStyle gives them their gradient backgrounds.
     */
    private val transcriptTopFade = View(context).apply {
        alpha = 0f
    }

    private val transcriptBottomFade = View(context).apply {
        alpha = 0f
    }

    /**
     * The ScrollView and both scrims share one FrameLayout, and children added later draw on top,
     * so the scrims cover the scrolled content at the top and bottom edges.
     */
    private val transcriptBody = FrameLayout(context).apply {
        addView(
            transcriptScroll,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        addView(
            transcriptTopFade,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(18),
                Gravity.TOP
            )
        )
        addView(
            transcriptBottomFade,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(24),
                Gravity.BOTTOM
            )
        )
    }

    /**
     * Becomes the ScrollView's only child in init. renderTranscript empties and refills it on
     * every render, and applyCurrentStyle overrides the horizontal padding set here.
     */
    private val transcriptColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(2), dp(6), dp(2))
    }

    /**
     * applyCurrentStyle replaces this text with currentStyle.resizeLabel. Touches on it drive
     * installResizeHandler.
     */
    private val resizeHandle = TextView(context).apply {
        text = "\u231F"
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#9FD9E6"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setPadding(dp(4), 0, dp(4), dp(1))
    }

    private val transcriptFooter = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setPadding(dp(4), 0, dp(4), dp(1))
        addView(resizeHandle, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Header and footer wrap their content while the body gets height 0 with weight 1, so the body
     * takes whatever part of transcriptParams.height is left and a resize only changes the
     * scrolling area.
     */
    private val transcriptContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(Color.argb(235, 10, 18, 25))
            setStroke(dp(1), Color.parseColor("#334B5F"))
        }
        elevation = dp(8).toFloat()
        addView(transcriptHeader, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        addView(transcriptBody, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        addView(transcriptFooter, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Its content comes from rebuildQuickSettings and its background is replaced in
     * applyCurrentStyle.
     */
    private val quickSettingsColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(10), dp(8), dp(10), dp(8))
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(Color.argb(240, 13, 23, 34))
            setStroke(dp(1), Color.parseColor("#335C72"))
        }
        elevation = dp(5).toFloat()
    }

    /**
     * applyAnchor overwrites x and y for all three windows, and the panel's width and height,
     * before they are applied through updateViewLayout.
     */
    private val bubbleParams = createParams(bubbleSize, bubbleSize)
    private val transcriptParams = createParams(defaultPanelWidth, defaultPanelHeight)
    /**
     * The card wraps its height, so no real height is known here; clampQuickY keeps a fixed
     * dp(200) free below its top instead.
     */
    private val quickParams = createParams(quickWidth, WindowManager.LayoutParams.WRAP_CONTENT)

    /**
     * Each flag is true exactly while its view is attached through windowManager, and every
     * addView, removeView and updateViewLayout below checks it first.
     */
    private var bubbleAdded = false
    private var transcriptAdded = false
    private var quickSettingsAdded = false
    /**
     * The collapsed bubble starts at the right edge, a third of the way down. With the metrics
     * above, bubbleX = 1080 - 80 - 24 = 976 and bubbleY = 780.
     */
    private var anchorState = OverlayAnchorState(
        bubbleX = screenWidth - bubbleSize - margin,
        bubbleY = screenHeight / 3,
        panelSide = PanelSide.LEFT,
        panelWidthPx = defaultPanelWidth,
        panelHeightPx = defaultPanelHeight
    )
    private var translationActive = false
    /**
     * settings, currentStyle, messages and translationActive hold the last values passed to
     * render; until the first render they are defaults.
     */
    private var settings: TranslatorSettings = TranslatorSettings()
    private var currentStyle: OverlayUiStyle = settings.uiVariant.toOverlayUiStyle()
    private var messages: List<TranscriptMessage> = emptyList()
    private var quickSettingsVisible = false
    /**
     * Signature of the state the open card was last built from, or null while the card is hidden.
     * render compares against it so an identical card is not rebuilt.
     */
    private var lastQuickSettingsSignature: String? = null
    /**
     * The variant applyCurrentStyle last ran for. render restyles the persistent views only when
     * the incoming variant differs from it.
     */
    private var lastAppliedUiVariant = settings.uiVariant

    /**
     * Listeners are installed once, here; each gesture handler keeps its per-gesture state in
     * local variables captured by its listener.
     */
    init {
        transcriptScroll.addView(
            transcriptColumn,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // Keeps the scrims in step while the user scrolls by hand, not only after a render.
        transcriptScroll.setOnScrollChangeListener { _, _, _, _, _ ->
            updateTranscriptEdgeScrims()
        }
        // Must run here: the constructors above give the views only a placeholder look, and render
        // restyles only when the variant differs from lastAppliedUiVariant, which starts equal to
        // the default variant.
        applyCurrentStyle()
        installBubbleGestureHandler()
        installTranscriptDragHandler()
        installResizeHandler()
    }

    /**
     * applyAnchor runs first so bubbleParams holds the clamped position before the bubble window
     * is added. setTranscriptVisible then adds, updates or removes the panel according to the
     * stored flag, and ensureBubbleOnTop re-adds the bubble so it sits above a panel that was just
     * added. A second call does not add the bubble twice.
     */
    override fun showBubble() {
        applyAnchor(anchorState)
        if (!bubbleAdded) {
            windowManager.addView(bubbleView, bubbleParams)
            bubbleAdded = true
        }
        setTranscriptVisible(anchorState.transcriptVisible)
        ensureBubbleOnTop()
        restoreBubbleVisibility()
    }

    /**
     * Removes whichever windows are attached and cancels the pending fade, but leaves anchorState
     * untouched, including transcriptVisible, so the next showBubble brings back the same layout.
     */
    override fun hideAll() {
        if (bubbleAdded) {
            windowManager.removeView(bubbleView)
            bubbleAdded = false
        }
        if (transcriptAdded) {
            windowManager.removeView(transcriptContainer)
            transcriptAdded = false
        }
        if (quickSettingsAdded) {
            windowManager.removeView(quickSettingsColumn)
            quickSettingsAdded = false
        }
        quickSettingsVisible = false
        lastQuickSettingsSignature = null
        handler.removeCallbacks(bubbleFadeRunnable)
    }

    /**
     * Goes through the same clamping as internal moves, so anchorState may differ from the
     * argument: a collapsed bubbleX of 2000 on a 1080-px screen is stored as 976. The owner is not
     * notified through onAnchorChanged.
     */
    override fun updateAnchor(anchorState: OverlayAnchorState) {
        applyAnchor(anchorState)
    }

    override fun setTranscriptVisible(visible: Boolean) {
        // Computed before the copy, which overwrites the flag it compares.
        val anchorLayoutChanged = anchorState.transcriptVisible != visible
        anchorState = anchorState.copy(transcriptVisible = visible)
        if (visible && !transcriptAdded) {
            windowManager.addView(transcriptContainer, transcriptParams)
            transcriptAdded = true
        } else if (!visible && transcriptAdded) {
            windowManager.removeView(transcriptContainer)
            transcriptAdded = false
        } else if (visible && transcriptAdded) {
            // Already attached: reapplies the current transcriptParams to the window.
            windowManager.updateViewLayout(transcriptContainer, transcriptParams)
        }
        // The bubble is raised again only when the flag actually flipped.
        if (anchorLayoutChanged) {
            ensureBubbleOnTop()
        }
    }

    /**
     * Toggles rather than only showing: each call flips quickSettingsVisible, rebuilds the content
     * and adds or removes the window. The bubble is held opaque with no timer while the card is
     * open, and the fade is scheduled only when the card closes.
     */
    override fun showQuickSettings() {
        restoreBubbleVisibility(scheduleFade = false)
        quickSettingsVisible = !quickSettingsVisible
        // The content is rebuilt before the window is added, so the card's first frame already
        // shows its buttons.
        rebuildQuickSettings()
        when {
            quickSettingsVisible && !quickSettingsAdded -> {
                windowManager.addView(quickSettingsColumn, quickParams)
                quickSettingsAdded = true
            }
            !quickSettingsVisible && quickSettingsAdded -> {
                windowManager.removeView(quickSettingsColumn)
                quickSettingsAdded = false
            }
            quickSettingsVisible && quickSettingsAdded -> {
                windowManager.updateViewLayout(quickSettingsColumn, quickParams)
            }
        }
        // Recording the signature lets the next render skip rebuilding a card that was just built
        // from the same state.
        lastQuickSettingsSignature = if (quickSettingsVisible) quickSettingsSignature() else null
        ensureBubbleOnTop()
        if (!quickSettingsVisible) {
            scheduleBubbleFade()
        }
    }

    /**
     * Each call rebuilds every transcript row. Persistent views are restyled only when uiVariant
     * changed, and the open card is rebuilt only when one of the four signature inputs changed, so
     * a new text size or opacity alone does not rebuild it.
     */
    fun render(messages: List<TranscriptMessage>, settings: TranslatorSettings, translationActive: Boolean) {
        this.messages = messages
        val styleChanged = lastAppliedUiVariant != settings.uiVariant
        this.settings = settings
        // Recomputed on every call, so the rows built by renderTranscript below always use the
        // latest style.
        currentStyle = settings.uiVariant.toOverlayUiStyle()
        this.translationActive = translationActive
        if (styleChanged) {
            lastAppliedUiVariant = settings.uiVariant
            applyCurrentStyle()
        }
        renderTranscript()
        if (quickSettingsVisible) {
            val signature = quickSettingsSignature()
            if (signature != lastQuickSettingsSignature) {
                rebuildQuickSettings()
                lastQuickSettingsSignature = signature
            }
        } else {
            lastQuickSettingsSignature = null
        }
    }

    /**
     * The gesture variables live in this function's closure, shared by the touch listener and
     * longPressRunnable, and are reset on every ACTION_DOWN.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installBubbleGestureHandler() {
        var downRawX = 0f
        var downRawY = 0f
        var downX = 0
        var downY = 0
        var dragging = false
        var longPressTriggered = false

        // Runs after the system long-press timeout unless a drag or a lift removes it first. It
        // sets longPressTriggered so the following ACTION_UP does not also act on the gesture as a
        // tap.
        val longPressRunnable = Runnable {
            longPressTriggered = true
            if (anchorState.transcriptVisible) {
                callbacks.onTranscriptVisibilityToggled()
            } else {
                showQuickSettings()
            }
        }

        bubbleView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The bubble stays opaque with no fade timer during the gesture; the lift
                    // re-arms the timer when the card is closed.
                    restoreBubbleVisibility(scheduleFade = false)
                    downRawX = event.rawX
                    downRawY = event.rawY
                    // Starting positions come from bubbleParams, the position actually drawn, not
                    // from anchorState.
                    downX = bubbleParams.x
                    downY = bubbleParams.y
                    dragging = false
                    longPressTriggered = false
                    handler.postDelayed(
                        longPressRunnable,
                        ViewConfiguration.getLongPressTimeout().toLong()
                    )
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // While the panel is open the bubble is pinned to the panel's corner and
                    // cannot be dragged. Returning here also skips the slop check, so finger
                    // movement does not cancel the pending long press.
                    if (anchorState.transcriptVisible) {
                        return@setOnTouchListener true
                    }
                    val deltaX = (event.rawX - downRawX).roundToInt()
                    val deltaY = (event.rawY - downRawY).roundToInt()
                    // Deltas use raw screen coordinates because the bubble window moves under the
                    // finger, which would shift view-relative coordinates. Crossing the slop on
                    // either axis starts the drag and cancels the long press.
                    if (!dragging && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) {
                        dragging = true
                        handler.removeCallbacks(longPressRunnable)
                    }
                    if (dragging) {
                        // Example: downX 976 and a move of -300 px give x 676, and panelOffsetX =
                        // 676 - 560 + 80 + 12 = 208, so the stored panel follows the bubble.
                        val nextBubbleX = clampBubbleCollapsedX(downX + deltaX)
                        val nextBubbleY = clampBubbleCollapsedY(downY + deltaY)
                        applyAnchor(
                            anchorState.copy(
                                bubbleX = nextBubbleX,
                                bubbleY = nextBubbleY,
                                panelOffsetX = collapsedBubbleToPanelX(nextBubbleX, transcriptParams.width),
                                panelOffsetY = collapsedBubbleToPanelY(nextBubbleY)
                            )
                        )
                    }
                    true
                }
                // On lift: after a drag, the placement is reported; after a fired long press,
                // nothing more happens; a tap with the panel open toggles the card; a tap with the
                // panel closed asks the owner to open it and closes the card here.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(longPressRunnable)
                    if (dragging) {
                        callbacks.onAnchorChanged(anchorState)
                    } else if (!longPressTriggered) {
                        if (anchorState.transcriptVisible) {
                            showQuickSettings()
                        } else {
                            // The panel window is not added here; that happens when
                            // setTranscriptVisible is called.
                            callbacks.onTranscriptVisibilityToggled()
                            if (quickSettingsVisible) {
                                quickSettingsVisible = false
                                if (quickSettingsAdded) {
                                    windowManager.removeView(quickSettingsColumn)
                                    quickSettingsAdded = false
                                }
                            }
                        }
                    }
                    // While the card is open the bubble stays opaque; showQuickSettings schedules
                    // the fade once the card closes.
                    if (!quickSettingsVisible) {
                        scheduleBubbleFade()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Moves only the panel window. The bubble and the card keep their place until the lift, when
     * persistPanelPlacement runs applyAnchor and moves them to the panel's new corner.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installTranscriptDragHandler() {
        var downRawX = 0f
        var downRawY = 0f
        var downPanelX = 0
        var downPanelY = 0
        var dragging = false

        transcriptHeader.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    restoreBubbleVisibility(scheduleFade = false)
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downPanelX = transcriptParams.x
                    downPanelY = transcriptParams.y
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = (event.rawX - downRawX).roundToInt()
                    val deltaY = (event.rawY - downRawY).roundToInt()
                    if (!dragging && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) {
                        dragging = true
                    }
                    if (dragging) {
                        // Clamped with the current size so every edge stays at least margin from
                        // the screen edge; a 560-px panel on a 1080-px screen may take x from 24
                        // to 496.
                        transcriptParams.x = clampPanelX(downPanelX + deltaX, transcriptParams.width)
                        transcriptParams.y = clampPanelY(downPanelY + deltaY, transcriptParams.height)
                        if (transcriptAdded) {
                            windowManager.updateViewLayout(transcriptContainer, transcriptParams)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Only a real drag is persisted; a plain tap on the header leaves anchorState
                    // as it was, though the fade is scheduled either way.
                    if (dragging) {
                        persistPanelPlacement()
                    }
                    scheduleBubbleFade()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The top-left corner stays fixed while width and height follow the finger's offset from the
     * size at ACTION_DOWN; the position is then clamped again so the larger panel still fits.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installResizeHandler() {
        var downRawX = 0f
        var downRawY = 0f
        var downWidth = 0
        var downHeight = 0
        var resizing = false

        resizeHandle.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    restoreBubbleVisibility(scheduleFade = false)
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downWidth = transcriptParams.width
                    downHeight = transcriptParams.height
                    resizing = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = (event.rawX - downRawX).roundToInt()
                    val deltaY = (event.rawY - downRawY).roundToInt()
                    if (!resizing && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) {
                        resizing = true
                    }
                    if (resizing) {
                        // Example at density 2.0: a width of 560 at ACTION_DOWN plus a 200-px move
                        // requests 760, passed with fallback 560, minimum 440 and maximum 1032.
                        transcriptParams.width = OverlayGeometry.clampPanelWidth(
                            requestedWidth = downWidth + deltaX,
                            fallbackWidth = defaultPanelWidth,
                            minWidth = minPanelWidth,
                            maxWidth = maxPanelWidth
                        )
                        transcriptParams.height = OverlayGeometry.clampPanelHeight(
                            requestedHeight = downHeight + deltaY,
                            fallbackHeight = defaultPanelHeight,
                            minHeight = minPanelHeight,
                            maxHeight = maxPanelHeight
                        )
                        // A panel at x 496 grown to 760 px now may take x from 24 to 296, so x
                        // moves left to 296 and the right edge stays at 1080 - 24 = 1056.
                        transcriptParams.x = clampPanelX(transcriptParams.x, transcriptParams.width)
                        transcriptParams.y = clampPanelY(transcriptParams.y, transcriptParams.height)
                        if (transcriptAdded) {
                            windowManager.updateViewLayout(transcriptContainer, transcriptParams)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (resizing) {
                        persistPanelPlacement()
                    }
                    scheduleBubbleFade()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Width and height come from OverlayGeometry, the panel position from the stored offsets or
     * the bubble, and then the bubble and card are placed relative to the result. Each attached
     * window is updated as soon as its params change, and anchorState finally stores the applied
     * values.
     */
    private fun applyAnchor(anchor: OverlayAnchorState) {
        val width = OverlayGeometry.clampPanelWidth(
            requestedWidth = anchor.panelWidthPx,
            fallbackWidth = defaultPanelWidth,
            minWidth = minPanelWidth,
            maxWidth = maxPanelWidth
        )
        val height = OverlayGeometry.clampPanelHeight(
            requestedHeight = anchor.panelHeightPx,
            fallbackHeight = defaultPanelHeight,
            minHeight = minPanelHeight,
            maxHeight = maxPanelHeight
        )
        // A nonzero stored offset is used as given; zero makes resolvePanelX and resolvePanelY
        // derive the panel from the collapsed bubble.
        val panelX = resolvePanelX(anchor, width)
        val panelY = resolvePanelY(anchor, height)

        transcriptParams.width = width
        transcriptParams.height = height
        transcriptParams.x = panelX
        transcriptParams.y = panelY

        if (transcriptAdded) {
            windowManager.updateViewLayout(transcriptContainer, transcriptParams)
        }

        // Open panel: the bubble's right edge sits bubblePanelInset inside the panel's right edge
        // and its bottom 2 dp above the panel's top. A panel at (496, 768) 560 px wide puts the
        // bubble at x 964 and y 768 - 80 - 4 = 684.
        val bubbleX = if (anchor.transcriptVisible) {
            clampBubbleOpenX(panelX + width - bubbleSize - bubblePanelInset)
        } else {
            clampBubbleCollapsedX(anchor.bubbleX)
        }
        val bubbleY = if (anchor.transcriptVisible) {
            clampBubbleOpenY(panelY - bubbleSize - dp(2))
        } else {
            clampBubbleCollapsedY(anchor.bubbleY)
        }
        bubbleParams.x = bubbleX
        bubbleParams.y = bubbleY
        if (bubbleAdded) {
            windowManager.updateViewLayout(bubbleView, bubbleParams)
        }

        // The card's right edge lines up with the panel, inset, when it is open, or with the
        // bubble's right edge when collapsed; its top sits dp(4) below the bubble. Open example: x
        // = 496 + 560 - 416 - 12 = 628, y = 80 + 684 + 8 = 772.
        quickParams.x = if (anchor.transcriptVisible) {
            clampQuickX(panelX + width - quickWidth - bubblePanelInset)
        } else {
            clampQuickX(bubbleX - quickWidth + bubbleSize)
        }
        quickParams.y = if (anchor.transcriptVisible) {
            clampQuickY(bubbleSize + bubbleY + dp(4))
        } else {
            clampQuickY(bubbleSize + bubbleY + dp(4))
        }
        if (quickSettingsAdded) {
            windowManager.updateViewLayout(quickSettingsColumn, quickParams)
        }

        // Only clamped values are stored, so while the panel is shown bubbleX and bubbleY hold the
        // open-bubble position. The panel offsets are never zero after this, because clampPanelX
        // and clampPanelY never return less than margin.
        anchorState = anchor.copy(
            bubbleX = bubbleX,
            bubbleY = bubbleY,
            snapEdge = anchor.snapEdge,
            panelSide = PanelSide.RIGHT,
            panelOffsetX = panelX,
            panelOffsetY = panelY,
            panelWidthPx = width,
            panelHeightPx = height,
            transcriptVisible = anchor.transcriptVisible
        )
    }

    /**
     * Recovers the collapsed bubble from the panel by inverting collapsedBubbleToPanelX and
     * collapsedBubbleToPanelY: bubbleX = panelX + width - bubbleSize - inset and bubbleY = panelY
     * + inset. A panel at x 296 and 760 px wide gives bubbleX 296 + 760 - 80 - 12 = 964.
     */
    private fun persistPanelPlacement() {
        anchorState = anchorState.copy(
            bubbleX = clampBubbleCollapsedX(
                transcriptParams.x + transcriptParams.width - bubbleSize - bubblePanelInset
            ),
            bubbleY = clampBubbleCollapsedY(transcriptParams.y + bubblePanelInset),
            panelSide = PanelSide.RIGHT,
            panelOffsetX = transcriptParams.x,
            panelOffsetY = transcriptParams.y,
            panelWidthPx = transcriptParams.width,
            panelHeightPx = transcriptParams.height
        )
        // The owner is notified before applyAnchor, so it receives the collapsed bubble
        // coordinates; afterwards anchorState holds the open-bubble position while the panel is
        // shown.
        callbacks.onAnchorChanged(anchorState)
        applyAnchor(anchorState)
    }

    private fun renderTranscript() {
        // panelOpacity is applied as the alpha of the whole container, so borders and text fade
        // with the background.
        transcriptContainer.alpha = settings.panelOpacity
        transcriptColumn.removeAllViews()

        // An empty list shows a single hint, its text chosen by translationActive and its size at
        // least 13 sp, hides both scrims and skips scrolling.
        if (messages.isEmpty()) {
            transcriptColumn.addView(TextView(context).apply {
                text = if (translationActive) "Listening for speech..." else "Start translation to begin."
                setTextColor(currentStyle.subheaderTextColor)
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(10), dp(8), dp(10))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.textSizeSp.coerceAtLeast(13f))
            })
            transcriptTopFade.alpha = 0f
            transcriptBottomFade.alpha = 0f
            return
        }

        // Rows are a fixed fraction of the window width, before column padding. For a 560-px
        // panel: BUBBLE 470, COMPACT_BUBBLE 426, BAR 504, PLAIN 515 px.
        val rowWidth = when (currentStyle.messageRenderMode) {
            MessageRenderMode.BUBBLE -> (transcriptParams.width * 0.84f).roundToInt()
            MessageRenderMode.COMPACT_BUBBLE -> (transcriptParams.width * 0.76f).roundToInt()
            MessageRenderMode.BAR -> (transcriptParams.width * 0.90f).roundToInt()
            MessageRenderMode.PLAIN -> (transcriptParams.width * 0.92f).roundToInt()
        }

        messages.forEach { message ->
            val row = when (currentStyle.messageRenderMode) {
                MessageRenderMode.BUBBLE -> buildBubbleMessageRow(message, rowWidth, compact = false)
                MessageRenderMode.COMPACT_BUBBLE -> buildBubbleMessageRow(message, rowWidth, compact = true)
                MessageRenderMode.BAR -> buildBarMessageRow(message, rowWidth)
                MessageRenderMode.PLAIN -> buildPlainMessageRow(message, rowWidth)
            }
            transcriptColumn.addView(row)
        }

        // Posted so the scroll happens after the new rows are laid out; every render jumps back to
        // the newest message and then recomputes the scrims for that position.
        transcriptScroll.post {
            transcriptScroll.fullScroll(ScrollView.FOCUS_DOWN)
            updateTranscriptEdgeScrims()
        }
    }

    /**
     * STACKED alone adds a bold title; each mode shows a status line naming the translation state
     * and variant. Button labels reflect translationActive, micCaptureEnabled, showOriginal and
     * uiVariant, the same four inputs quickSettingsSignature tracks, so a change in any of them
     * needs a rebuild.
     */
    private fun rebuildQuickSettings() {
        quickSettingsColumn.removeAllViews()
        if (currentStyle.quickSettingsRenderMode == QuickSettingsRenderMode.STACKED) {
            quickSettingsColumn.addView(titleView("Quick Settings", 14f, currentStyle.headerTextColor))
            quickSettingsColumn.addView(
                titleView(
                    if (translationActive) {
                        "Translation active  |  UI ${settings.uiVariant.shortLabel()}"
                    } else {
                        "Translation paused  |  UI ${settings.uiVariant.shortLabel()}"
                    },
                    11f,
                    currentStyle.subheaderTextColor,
                    bottom = dp(8)
                )
            )
        } else {
            quickSettingsColumn.addView(
                titleView(
                    if (translationActive) {
                        "active  |  UI ${settings.uiVariant.shortLabel()}"
                    } else {
                        "paused  |  UI ${settings.uiVariant.shortLabel()}"
                    },
                    11f,
                    currentStyle.subheaderTextColor,
                    bottom = dp(8)
                )
            )
        }
        when (currentStyle.quickSettingsRenderMode) {
            QuickSettingsRenderMode.STACKED -> {
                quickSettingsColumn.addView(actionButton(if (translationActive) "Pause" else "Resume") {
                    callbacks.onTranslationToggle()
                })
                quickSettingsColumn.addView(actionButton(if (settings.micCaptureEnabled) "Mic: On" else "Mic: Off") {
                    callbacks.onMicCaptureToggle()
                })
                quickSettingsColumn.addView(actionButton(if (settings.showOriginal) "Hide original" else "Show original") {
                    callbacks.onShowOriginalToggle()
                })
                quickSettingsColumn.addView(actionButton("Style: ${settings.uiVariant.shortLabel()}") {
                    callbacks.onCycleUiVariant()
                })
                quickSettingsColumn.addView(actionRow(
                    label = "Font",
                    left = "A-",
                    right = "A+",
                    onLeft = { callbacks.onAdjustTextSize(-1f) },
                    onRight = { callbacks.onAdjustTextSize(1f) }
                ))
                quickSettingsColumn.addView(actionRow(
                    label = "Opacity",
                    left = "-",
                    right = "+",
                    onLeft = { callbacks.onAdjustOpacity(-0.05f) },
                    onRight = { callbacks.onAdjustOpacity(0.05f) }
                ))
                quickSettingsColumn.addView(actionButton("Reset window") { resetPanel() })
                quickSettingsColumn.addView(actionButton("Clear transcript") { callbacks.onClearMessages() })
                quickSettingsColumn.addView(actionButton("Open app") { callbacks.onOpenSettingsApp() })
            }
            // The four-action row splits its width into four equal buttons with three 4-dp spacers
            // between them.
            QuickSettingsRenderMode.COMPACT_ROW -> {
                quickSettingsColumn.addView(buttonRow(
                    (if (translationActive) "Pause" else "Resume") to { callbacks.onTranslationToggle() },
                    if (settings.micCaptureEnabled) "Mic on" to { callbacks.onMicCaptureToggle() } else "Mic off" to { callbacks.onMicCaptureToggle() },
                    if (settings.showOriginal) "Original off" to { callbacks.onShowOriginalToggle() } else "Original on" to { callbacks.onShowOriginalToggle() },
                    "UI ${settings.uiVariant.shortLabel()}" to { callbacks.onCycleUiVariant() }
                ))
                quickSettingsColumn.addView(actionRow(
                    label = "Font",
                    left = "A-",
                    right = "A+",
                    onLeft = { callbacks.onAdjustTextSize(-1f) },
                    onRight = { callbacks.onAdjustTextSize(1f) }
                ))
                quickSettingsColumn.addView(actionRow(
                    label = "Opacity",
                    left = "-",
                    right = "+",
                    onLeft = { callbacks.onAdjustOpacity(-0.05f) },
                    onRight = { callbacks.onAdjustOpacity(0.05f) }
                ))
                quickSettingsColumn.addView(buttonRow(
                    "Reset" to { resetPanel() },
                    "Clear" to { callbacks.onClearMessages() },
                    "Open app" to { callbacks.onOpenSettingsApp() }
                ))
            }
            // Three two-button rows come first; only "Clear transcript" spans the full width.
            QuickSettingsRenderMode.GRID -> {
                quickSettingsColumn.addView(buttonRow(
                    (if (translationActive) "Pause" else "Resume") to { callbacks.onTranslationToggle() },
                    if (settings.micCaptureEnabled) "Mic" to { callbacks.onMicCaptureToggle() } else "Playback" to { callbacks.onMicCaptureToggle() }
                ))
                quickSettingsColumn.addView(buttonRow(
                    if (settings.showOriginal) "Hide original" to { callbacks.onShowOriginalToggle() } else "Show original" to { callbacks.onShowOriginalToggle() },
                    "Style ${settings.uiVariant.shortLabel()}" to { callbacks.onCycleUiVariant() }
                ))
                quickSettingsColumn.addView(buttonRow(
                    "Reset" to { resetPanel() },
                    "Open app" to { callbacks.onOpenSettingsApp() }
                ))
                quickSettingsColumn.addView(actionRow(
                    label = "Font",
                    left = "A-",
                    right = "A+",
                    onLeft = { callbacks.onAdjustTextSize(-1f) },
                    onRight = { callbacks.onAdjustTextSize(1f) }
                ))
                quickSettingsColumn.addView(actionRow(
                    label = "Opacity",
                    left = "-",
                    right = "+",
                    onLeft = { callbacks.onAdjustOpacity(-0.05f) },
                    onRight = { callbacks.onAdjustOpacity(0.05f) }
                ))
                quickSettingsColumn.addView(actionButton("Clear transcript") { callbacks.onClearMessages() })
            }
            // ICON_ROW alone offers onStopService, and replaces the Pause/Resume button with
            // quickToggleCard for the translation state.
            QuickSettingsRenderMode.ICON_ROW -> {
                quickSettingsColumn.addView(quickToggleCard("Translation", translationActive) {
                    callbacks.onTranslationToggle()
                })
                quickSettingsColumn.addView(buttonRow(
                    "Stop" to { callbacks.onStopService() },
                    if (settings.micCaptureEnabled) "Mic" to { callbacks.onMicCaptureToggle() } else "PB" to { callbacks.onMicCaptureToggle() },
                    "Txt" to { callbacks.onShowOriginalToggle() },
                    "UI" to { callbacks.onCycleUiVariant() }
                ))
                quickSettingsColumn.addView(buttonRow(
                    "A-" to { callbacks.onAdjustTextSize(-1f) },
                    "A+" to { callbacks.onAdjustTextSize(1f) },
                    "-" to { callbacks.onAdjustOpacity(-0.05f) },
                    "+" to { callbacks.onAdjustOpacity(0.05f) }
                ))
                quickSettingsColumn.addView(buttonRow(
                    "Reset" to { resetPanel() },
                    "Clear" to { callbacks.onClearMessages() },
                    "Open" to { callbacks.onOpenSettingsApp() }
                ))
            }
        }
    }

    /**
     * Full-width card in the primary action color, used for single actions in the stacked layouts.
     */
    private fun actionButton(label: String, onClick: () -> Unit): View {
        return createActionCard(label = label, fullWidth = true, onClick = onClick)
    }

    /**
     * A small caption above two equal-width secondary buttons, with 6 dp below the group.
     */
    private fun actionRow(
        label: String,
        left: String,
        right: String,
        onLeft: () -> Unit,
        onRight: () -> Unit
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(6)
            }
            addView(titleView(label, 11f, currentStyle.subheaderTextColor, bottom = dp(4)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(smallActionButton(left, onLeft))
                addView(smallActionButton(right, onRight))
            })
        }
    }

    /**
     * Each action gets an equal share through weight 1, and dp(4) spacers go only between buttons:
     * three actions give three buttons and two spacers.
     */
    private fun buttonRow(vararg actions: Pair<String, () -> Unit>): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(6)
            }
            actions.forEachIndexed { index, action ->
                addView(smallActionButton(action.first, action.second))
                if (index != actions.lastIndex) {
                    addView(View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(4), 1)
                    })
                }
            }
        }
    }

    /**
     * Secondary color and weight 1 with zero width, so siblings in a row share the width equally.
     */
    private fun smallActionButton(label: String, onClick: () -> Unit): View {
        return createActionCard(
            label = label,
            fullWidth = false,
            backgroundColor = currentStyle.actionCardSecondaryColor,
            onClick = onClick
        )
    }

    /**
     * At density 2.0 the track is 100 x 48 px, the thumb 36 px and thumbOnTravel 100 - 36 - 8 =
     * 56. The thumb starts 4 px from the left edge and, moved 56 px, ends at 96, also 4 px from
     * the right edge.
     */
    private fun quickToggleCard(label: String, checked: Boolean, onToggle: () -> Unit): View {
        val trackWidth = dp(50)
        val trackHeight = dp(24)
        val thumbSize = dp(18)
        val thumbOnTravel = (trackWidth - thumbSize - dp(4)).toFloat()

        // One mutable holder is shared by this card and its click listener, so consecutive clicks
        // flip from the last state shown rather than from the checked argument.
        val currentChecked = Ref.BooleanRef().apply { element = checked }

        val track = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(trackWidth, trackHeight)
            background = GradientDrawable().apply {
                cornerRadius = (trackHeight / 2).toFloat()
            }
        }
        val trackFill = View(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = (trackHeight / 2).toFloat()
            }
        }
        val thumb = View(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = (thumbSize / 2).toFloat()
                setColor(Color.WHITE)
            }
        }
        val stateLabel = TextView(context).apply {
            setTextColor(currentStyle.subheaderTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        }

        track.addView(
            trackFill,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        track.addView(
            thumb,
            FrameLayout.LayoutParams(
                thumbSize,
                thumbSize,
                Gravity.START or Gravity.CENTER_VERTICAL
            ).apply {
                marginStart = dp(2)
            }
        )

        // The first draw is not animated, so a rebuilt card opens already in its final state.
        renderToggle(currentChecked.element, animate = false, stateLabel, track, trackFill, thumb, thumbOnTravel)

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(38)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(6)
            }
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(currentStyle.quickSettingsPanelColor)
                setStroke(dp(1), applyAlpha(currentStyle.quickSettingsBorderColor, 0.85f))
            }
            setPadding(dp(10), dp(8), dp(10), dp(8))
            isClickable = true
            // The listener receives this controller and the same holder, views and travel that
            // handleOverlayClick takes.
            setOnClickListener(
                AndroidOverlayControllerClickListener(
                    this@AndroidOverlayController, currentChecked, onToggle, stateLabel, track, trackFill, thumb, thumbOnTravel,
                ),
            )
            addView(TextView(context).apply {
                text = label
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(typeface, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(stateLabel)
            addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(8), 1)
            })
            addView(track)
        }
    }

    /**
     * trackFill fills the whole track, so the fill color is what shows; the thumb slides to
     * thumbOnTravel when checked and to 0 when not, over 140 ms when animated.
     */
    private fun renderToggle(
        checked: Boolean,
        animate: Boolean,
        stateLabel: TextView,
        track: FrameLayout,
        trackFill: View,
        thumb: View,
        thumbOnTravel: Float
    ) {
        stateLabel.text = if (checked) "ON" else "OFF"
        (track.background as? GradientDrawable)?.setColor(
            if (checked) currentStyle.actionCardColor else currentStyle.actionCardSecondaryColor
        )
        (trackFill.background as? GradientDrawable)?.setColor(
            if (checked) currentStyle.localMessageColor else currentStyle.actionCardSecondaryColor
        )
        if (animate) {
            thumb.animate().translationX(if (checked) thumbOnTravel else 0f).setDuration(140).start()
        } else {
            thumb.translationX = if (checked) thumbOnTravel else 0f
        }
    }

    /**
     * The quick toggle's click: the local state flips before the callback for instant feedback.
     * The card is rebuilt from real state once translationActive changes the signature.
     */
    internal fun handleOverlayClick(
        currentChecked: Ref.BooleanRef,
        onToggle: () -> Unit,
        stateLabel: TextView,
        track: FrameLayout,
        trackFill: View,
        thumb: View,
        thumbOnTravel: Float,
        view: View
    ) {
        // Any click on the card shows the bubble fully and re-arms the fade timer, as action cards
        // do.
        restoreBubbleVisibility()
        currentChecked.element = !currentChecked.element
        renderToggle(currentChecked.element, animate = true, stateLabel, track, trackFill, thumb, thumbOnTravel)
        onToggle()
    }

    /**
     * Bold only from 14 sp up; of the callers, only the "Quick Settings" title at 14f is bold.
     */
    private fun titleView(text: String, sizeSp: Float, color: Int, bottom: Int = 0): TextView {
        return TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            if (sizeSp >= 14f) {
                setTypeface(typeface, Typeface.BOLD)
            }
            setPadding(0, 0, 0, bottom)
        }
    }

    /**
     * MIC messages count as local and are aligned to the end. cornerRadii lists x and y pairs for
     * top-left, top-right, bottom-right and bottom-left, so the top corners stay at 4 dp and the
     * others round to 10 or 14 dp.
     */
    private fun buildBubbleMessageRow(
        message: TranscriptMessage,
        rowWidth: Int,
        compact: Boolean
    ): View {
        val isLocal = message.source == CaptureSource.MIC
        val bubbleColor = if (isLocal) currentStyle.localMessageColor else currentStyle.remoteMessageColor

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (isLocal) Gravity.END else Gravity.START
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Provisional messages are dimmed to 0.82 here, 0.74 in bar rows and 0.68 in plain
                // rows, and shown in italics by primaryMessageText.
                alpha = if (message.status == MessageStatus.PROVISIONAL) 0.82f else 1f
                background = GradientDrawable().apply {
                    val outer = dp(4).toFloat()
                    val inner = dp(if (compact) 10 else 14).toFloat()
                    cornerRadii = floatArrayOf(outer, outer, inner, inner, inner, inner, inner, inner)
                    setColor(bubbleColor)
                }
                setPadding(dp(if (compact) 7 else 8), dp(if (compact) 4 else 5), dp(if (compact) 7 else 8), dp(if (compact) 4 else 5))
                layoutParams = LinearLayout.LayoutParams(
                    rowWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(2)
                }
                addView(primaryMessageText(message))
                // The original is added only when both texts are present: primaryMessageText
                // already falls back to originalText when the translation is blank, so this keeps
                // the same text from appearing twice.
                if (settings.showOriginal && message.originalText.isNotBlank() && message.translatedText.isNotBlank()) {
                    addView(secondaryMessageText(message.originalText, currentStyle.originalTextColor, topPaddingDp = if (compact) 4 else 6))
                }
            })
        }
    }

    /**
     * No background; a 2 x 16 dp accent bar in the speaker's color stands beside the text, which
     * takes the rest of the row through weight 1.
     */
    private fun buildBarMessageRow(
        message: TranscriptMessage,
        rowWidth: Int
    ): View {
        val isLocal = message.source == CaptureSource.MIC
        val accentColor = if (isLocal) currentStyle.localMessageColor else currentStyle.remoteMessageColor

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (isLocal) Gravity.END else Gravity.START
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                alpha = if (message.status == MessageStatus.PROVISIONAL) 0.74f else 1f
                layoutParams = LinearLayout.LayoutParams(
                    rowWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(2)
                }
                val accent = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(2), dp(16)).apply {
                        marginEnd = dp(4)
                    }
                    background = GradientDrawable().apply {
                        cornerRadius = dp(2).toFloat()
                        setColor(accentColor)
                    }
                }
                val content = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    addView(primaryMessageText(message, textColor = if (isLocal) Color.WHITE else Color.parseColor("#EAF7FF")))
                    if (settings.showOriginal && message.originalText.isNotBlank() && message.translatedText.isNotBlank()) {
                        addView(secondaryMessageText(message.originalText, currentStyle.originalTextColor, topPaddingDp = 2))
                    }
                }
                // Local messages put the accent bar on the trailing side.
                if (isLocal) {
                    addView(content)
                    addView(accent)
                } else {
                    addView(accent)
                    addView(content)
                }
            })
        }
    }

    /**
     * The lightest layout: no background or bar, the text itself in the speaker's color and
     * aligned to the speaker's side.
     */
    private fun buildPlainMessageRow(
        message: TranscriptMessage,
        rowWidth: Int
    ): View {
        val isLocal = message.source == CaptureSource.MIC
        val accentColor = if (isLocal) currentStyle.localMessageColor else currentStyle.remoteMessageColor

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (isLocal) Gravity.END else Gravity.START
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                alpha = if (message.status == MessageStatus.PROVISIONAL) 0.68f else 1f
                layoutParams = LinearLayout.LayoutParams(
                    rowWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(1)
                }
                addView(primaryMessageText(message, textColor = accentColor, align = if (isLocal) Gravity.END else Gravity.START))
                if (settings.showOriginal && message.originalText.isNotBlank() && message.translatedText.isNotBlank()) {
                    addView(secondaryMessageText(message.originalText, currentStyle.originalTextColor, topPaddingDp = 2, align = if (isLocal) Gravity.END else Gravity.START))
                }
            })
        }
    }

    /**
     * Shows the translation, or the original while the translation is blank. setTypeface(typeface,
     * style) keeps the current font family and only changes the style.
     */
    private fun primaryMessageText(
        message: TranscriptMessage,
        textColor: Int = Color.WHITE,
        align: Int = Gravity.START
    ): TextView {
        return TextView(context).apply {
            text = message.translatedText.ifBlank { message.originalText }
            setTextColor(textColor)
            gravity = align
            setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.textSizeSp)
            setTypeface(
                typeface,
                if (message.status == MessageStatus.PROVISIONAL) {
                    Typeface.ITALIC
                } else {
                    Typeface.NORMAL
                }
            )
        }
    }

    private fun secondaryMessageText(
        text: String,
        color: Int,
        topPaddingDp: Int,
        align: Int = Gravity.START
    ): TextView {
        return TextView(context).apply {
            this.text = text
            gravity = align
            setTextColor(color)
            // Two sp smaller than the main text but never below 11: a text size of 16 gives 14,
            // and 12 gives 11.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, (settings.textSizeSp - 2f).coerceAtLeast(11f))
            setPadding(0, dp(topPaddingDp), 0, 0)
        }
    }

    /**
     * Calls made during a touch pass false so the bubble cannot fade mid-gesture; the lift then
     * schedules the fade.
     */
    private fun restoreBubbleVisibility(scheduleFade: Boolean = true) {
        handler.removeCallbacks(bubbleFadeRunnable)
        bubbleView.alpha = 1f
        if (scheduleFade) {
            scheduleBubbleFade()
        }
    }

    /**
     * The four values joined with "|", for example "<variant name>|true|false|true"; any other
     * setting change leaves it equal.
     */
    private fun quickSettingsSignature(): String {
        return listOf(
            settings.uiVariant.name,
            translationActive.toString(),
            settings.micCaptureEnabled.toString(),
            settings.showOriginal.toString()
        ).joinToString("|")
    }

    private fun scheduleBubbleFade() {
        // Removing first keeps at most one fade pending, so each call restarts the full
        // BUBBLE_IDLE_DELAY_MS wait.
        handler.removeCallbacks(bubbleFadeRunnable)
        handler.postDelayed(bubbleFadeRunnable, BUBBLE_IDLE_DELAY_MS)
    }

    private fun createActionCard(
        label: String,
        fullWidth: Boolean,
        backgroundColor: Int = currentStyle.actionCardColor,
        onClick: () -> Unit
    ): View {
        return FrameLayout(context).apply {
            // Full-width cards stack with 4 dp between them; others take width 0 with weight 1 so
            // a row shares its width equally.
            layoutParams = if (fullWidth) {
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(4)
                }
            } else {
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            isClickable = true
            isFocusable = false
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(backgroundColor)
            }
            minimumHeight = dp(34)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            // Each click shows the bubble fully and re-arms its fade before running the action.
            setOnClickListener {
                restoreBubbleVisibility()
                onClick()
            }
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            })
        }
    }

    private fun createParams(width: Int, height: Int): WindowManager.LayoutParams {
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // keeps key input and focus with the app underneath while touches inside these windows
        // still arrive. Gravity START | TOP makes x and y offsets from the top-left corner, which
        // every clamp here assumes.
        return WindowManager.LayoutParams(
            width,
            height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.START or Gravity.TOP
        }
    }

    // Re-adding the bubble window places it above the other overlay windows.
    private fun ensureBubbleOnTop() {
        // Without an attached bubble there is nothing to raise, and showBubble adds it later.
        if (!bubbleAdded) {
            return
        }
        runCatching {
            // removeViewImmediate detaches at once so the addView below does not find the view
            // still attached. bubbleAdded is false in between, so a failure inside runCatching
            // leaves the flag matching the real state.
            windowManager.removeViewImmediate(bubbleView)
            bubbleAdded = false
            windowManager.addView(bubbleView, bubbleParams)
            bubbleAdded = true
        }
    }

    private fun updateTranscriptEdgeScrims() {
        // Without messages no rows exist, so both scrims stay hidden.
        if (messages.isEmpty()) {
            transcriptTopFade.alpha = 0f
            transcriptBottomFade.alpha = 0f
            return
        }
        // canScrollVertically(-1) is true when content lies above the viewport; the bottom scrim
        // keeps a faint 0.25 even at the bottom, rising to 0.95 when more content lies below.
        transcriptTopFade.alpha = if (transcriptScroll.canScrollVertically(-1)) 0.9f else 0f
        transcriptBottomFade.alpha = if (transcriptScroll.canScrollVertically(1)) 0.95f else 0.25f
    }

    /**
     * Zeroed offsets make resolvePanelX/Y derive the panel from the bubble again. While the panel
     * is shown, bubbleY holds the open bubble above it, so the collapsed bubbleY is taken from the
     * panel as persistPanelPlacement does. applyAnchor stores PanelSide.RIGHT whatever side is
     * computed here.
     */
    private fun resetPanel() {
        val nextPanelSide = if (anchorState.snapEdge == SnapEdge.LEFT) PanelSide.RIGHT else PanelSide.LEFT
        // Example at density 2.0: with the panel shown at y 768, bubbleY becomes 780, and the size
        // returns to 560 x 660 px.
        anchorState = anchorState.copy(
            bubbleY = if (anchorState.transcriptVisible) {
                clampBubbleCollapsedY(transcriptParams.y + bubblePanelInset)
            } else {
                anchorState.bubbleY
            },
            panelSide = nextPanelSide,
            panelOffsetX = 0,
            panelOffsetY = 0,
            panelWidthPx = defaultPanelWidth,
            panelHeightPx = defaultPanelHeight
        )
        callbacks.onAnchorChanged(anchorState)
        applyAnchor(anchorState)
    }

    /**
     * Keeps a window of the given size at least margin from every edge: x in [24, 1080 - width -
     * 24] with the metrics above.
     */
    private fun clampPanelX(x: Int, width: Int): Int = x.coerceIn(margin, screenWidth - width - margin)
    private fun clampPanelY(y: Int, height: Int): Int = y.coerceIn(margin, screenHeight - height - margin)

    /**
     * Example: with a zero offset, bubbleX 976 and width 560 derive 508, which clampPanelX lowers
     * to 496.
     */
    private fun resolvePanelX(anchor: OverlayAnchorState, panelWidth: Int): Int = clampPanelX(
        if (anchor.panelOffsetX != 0) {
            anchor.panelOffsetX
        } else {
            collapsedBubbleToPanelX(anchor.bubbleX, panelWidth)
        },
        panelWidth
    )

    private fun resolvePanelY(anchor: OverlayAnchorState, panelHeight: Int): Int = clampPanelY(
        if (anchor.panelOffsetY != 0) {
            anchor.panelOffsetY
        } else {
            collapsedBubbleToPanelY(anchor.bubbleY)
        },
        panelHeight
    )

    /**
     * The open and collapsed clamps share the same range: the whole bubble stays at least margin
     * from every edge.
     */
    private fun clampBubbleCollapsedX(x: Int): Int = x.coerceIn(margin, screenWidth - bubbleSize - margin)
    private fun clampBubbleCollapsedY(y: Int): Int = y.coerceIn(margin, screenHeight - bubbleSize - margin)
    private fun clampBubbleOpenX(x: Int): Int = x.coerceIn(margin, screenWidth - bubbleSize - margin)
    private fun clampBubbleOpenY(y: Int): Int = y.coerceIn(margin, screenHeight - bubbleSize - margin)
    private fun clampQuickX(x: Int): Int = x.coerceIn(margin, screenWidth - quickWidth - margin)
    /**
     * The upper bound ignores the card's real height; with density 2.0 on a 2340-px screen its top
     * may go down to 1940.
     */
    private fun clampQuickY(y: Int): Int = y.coerceIn(margin, screenHeight - dp(200))

    /**
     * Puts the panel's right edge bubblePanelInset past the bubble's right edge: bubbleX 976 gives
     * 976 - 560 + 80 + 12 = 508, a right edge at 1068 against the bubble's 1056.
     */
    private fun collapsedBubbleToPanelX(bubbleX: Int, panelWidth: Int): Int {
        return bubbleX - panelWidth + bubbleSize + bubblePanelInset
    }

    /**
     * The panel's top sits bubblePanelInset above the collapsed bubble's top; bubbleY 780 gives
     * 768.
     */
    private fun collapsedBubbleToPanelY(bubbleY: Int): Int = bubbleY - bubblePanelInset

    private fun applyAlpha(color: Int, alphaMultiplier: Float): Int {
        // Scales only the alpha channel and keeps the color: 255 * 0.9 = 229.5 rounds to 230.
        val alpha = (Color.alpha(color) * alphaMultiplier).roundToInt().coerceIn(0, 255)
        return Color.argb(
            alpha,
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Restyles the long-lived views: bubble, handles, panel, scrims and card background. Rows and
     * card buttons take their colors from currentStyle when they are built, so they follow on the
     * next render or rebuild.
     */
    private fun applyCurrentStyle() {
        bubbleView.apply {
            text = currentStyle.bubbleLabel
            setTextColor(currentStyle.bubbleTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, currentStyle.bubbleTextSizeSp)
            background = GradientDrawable().apply {
                shape = currentStyle.bubbleShape
                cornerRadius = dp(currentStyle.bubbleCornerRadiusDp).toFloat()
                // The let returns a non-null Unit after setting the gradient, so setColor runs
                // only when bubbleFillColors is null.
                currentStyle.bubbleFillColors?.let { colors ->
                    this.colors = colors
                    orientation = GradientDrawable.Orientation.TL_BR
                } ?: setColor(currentStyle.bubbleFillColor)
                setStroke(dp(1), currentStyle.bubbleStrokeColor)
            }
        }

        transcriptHandleBar.setTextColor(applyAlpha(currentStyle.subheaderTextColor, 0.9f))
        resizeHandle.text = currentStyle.resizeLabel
        resizeHandle.setTextColor(currentStyle.subheaderTextColor)

        transcriptContainer.background = GradientDrawable().apply {
            cornerRadius = dp(currentStyle.panelCornerRadiusDp).toFloat()
            setColor(currentStyle.panelColor)
            setStroke(dp(1), currentStyle.panelBorderColor)
        }
        // Both scrims fade from the panel color to the same color at alpha 0, so content blends
        // into the panel edge instead of ending at a hard line.
        transcriptTopFade.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(currentStyle.panelColor, applyAlpha(currentStyle.panelColor, 0f))
        )
        transcriptBottomFade.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(applyAlpha(currentStyle.panelColor, 0f), currentStyle.panelColor)
        )
        quickSettingsColumn.background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(currentStyle.quickSettingsPanelColor)
            setStroke(dp(1), currentStyle.quickSettingsBorderColor)
        }
        // PLAIN rows use 5 dp of side padding, every other mode 6 dp.
        val padding = dp(
            when (currentStyle.messageRenderMode) {
                MessageRenderMode.PLAIN -> 5
                MessageRenderMode.BUBBLE, MessageRenderMode.COMPACT_BUBBLE, MessageRenderMode.BAR -> 6
            }
        )
        transcriptColumn.setPadding(padding, dp(2), padding, dp(2))
    }

    /**
     * Density-scaled pixels, rounded: dp(12) at density 2.75 gives 33.
     */
    private fun dp(value: Int): Int = (value * density).roundToInt()

    private companion object {
        // Idle bubbles fade to 38% opacity after 10 000 ms without interaction.
        const val BUBBLE_IDLE_ALPHA = 0.38f

        const val BUBBLE_IDLE_DELAY_MS = 10000L
    }
}
