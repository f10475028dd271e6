package com.raltevo.android.overlay

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Forwards each click, with the state captured at construction, to controller.handleOverlayClick.
 * The BooleanRef is shared by reference, so every holder sees its changes.
 */
internal class AndroidOverlayControllerClickListener(
    private val controller: AndroidOverlayController,
    private val flag: Ref.BooleanRef,
    private val callback: () -> Unit,
    private val textView: TextView,
    private val frameLayout: FrameLayout,
    private val firstView: View,
    private val secondView: View,
    private val value: Float,
) : View.OnClickListener {
    override fun onClick(view: View) = controller.handleOverlayClick(
        flag,
        callback,
        textView,
        frameLayout,
        firstView,
        secondView,
        value,
        view,
    )
}
