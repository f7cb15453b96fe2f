/*
 * Shows a full-screen overlay with two single-choice lists, for audio and subtitle languages, both
 * filled from the TracksManager passed in and writing back to it, plus a close button that
 * dismisses it.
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
import com.dravilor.bplayer.TracksManager
import com.dravilor.bplayer.ui.SingleSelectionView

class LanguageSelectionDialog(private val mContext: Context, private val tracksManager: TracksManager) :
    Dialog(mContext) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, as the window rejects feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_language_selection)
        // Fills the screen and replaces the default dim behind the dialog with the black_80 color
        // as the window's own background.
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(mContext, R.color.black_80)))
        }

        // Each choice changes only its own language; the other keeps its current selection.
        findViewById<SingleSelectionView>(R.id.audioSelection).run {
            setTitle(context.getString(R.string.audio))
            // Each list starts on the language that tracksManager holds as selected.
            setOptions(tracksManager.audioTracks, tracksManager.selectedAudioLang)
            setListener { tracksManager.setSelection(audioLang = it) }
        }

        findViewById<SingleSelectionView>(R.id.subtitleSelection).run {
            setTitle(context.getString(R.string.subtitles))
            setOptions(tracksManager.subtitleTracks, tracksManager.selectedSubtitleLang)
            setListener { tracksManager.setSelection(subtitleLang = it) }
        }

        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dismiss()
        }
    }
}
