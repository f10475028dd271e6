/*
 * Forwards each click to the controller's handleOverlayClick, passing the shared mutable checked
 * flag, the toggle callback, the label, track, fill and thumb views, and the thumb's on-state
 * travel, so all toggle logic stays in the controller.
 */
package com.raltevo.android.overlay

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AndroidOverlayControllerClickListener(
    private val controller: AndroidOverlayController,
    private val currentChecked: Ref.BooleanRef,
    private val onToggle: () -> Unit,
    private val stateLabel: TextView,
    private val track: FrameLayout,
    private val trackFill: View,
    private val thumb: View,
    private val thumbOnTravel: Float,
) : View.OnClickListener {
    override fun onClick(view: View) = controller.handleOverlayClick(
        currentChecked,
        onToggle,
        stateLabel,
        track,
        trackFill,
        thumb,
        thumbOnTravel,
        view,
    )
}
