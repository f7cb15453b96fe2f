/*
 * Shows a full-window speed picker built on SingleSelectionView and reports each choice to the
 * speed listener as a Float. The option whose key matches currentSpeed is pre-selected. The click
 * lambdas read the listener fields only when a click happens, so the setters work whether they are
 * called before or after show. The tech button passes the click to its own callback and leaves
 * this dialog open.
 */
package com.dravilor.bplayer.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.dravilor.bplayer.R
import com.dravilor.bplayer.ui.SingleSelectionView

class SpeedSelectionDialog(private val mContext: Context, var currentSpeed: Float) :
    Dialog(mContext) {

    private var onSpeedChangeListener: ((Float) -> Unit)? = null
    private var onTechDialogListener: (() -> Unit)? = null

    /**
     * Each pair is a key and a label; the keys are the text Float.toString() produces, so 1.0f
     * becomes "1.0" and matches the fourth entry, whose label comes from a string resource.
     */
    private val list: List<Pair<String, String>> = listOf(
        Pair("0.25", "O.25x"),
        Pair("0.5", "O.5x"),
        Pair("0.75", "O.75x"),
        Pair("1.0", context.getString(R.string.normal)),
        Pair("1.25", "1.25x"),
        Pair("1.5", "1.5x"),
        Pair("1.75", "1.75x"),
        Pair("2.0", "2x")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_speed_selection)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(mContext, R.color.black_80)))
        }

        val speedSelection: SingleSelectionView = findViewById(R.id.speedSelection)
        speedSelection.setTitle(speedSelection.context.getString(R.string.speed))
        speedSelection.setOptions(list, currentSpeed.toString())

        speedSelection.setListener {
            // The selected key is parsed back, so "1.25" becomes 1.25f; if no listener is set,
            // nothing happens.
            onSpeedChangeListener?.invoke(it.toFloat())
        }

        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dismiss()
        }

        findViewById<ImageView>(R.id.tech_btn).setOnClickListener {
            onTechDialogListener?.invoke()
        }
    }

    fun setOnSpeedChangeListener(listener: (Float) -> Unit) {
        onSpeedChangeListener = listener
    }

    fun setOnTechDialogListener(listener: () -> Unit) {
        onTechDialogListener = listener
    }
}
