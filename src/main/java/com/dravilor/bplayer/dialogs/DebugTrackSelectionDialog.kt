/*
 * Lists every track the selector currently maps, one row per track across all renderers and
 * groups, and turns the picked row into a selection override on the selector.
 * createForTrackSelector must set the selector and the dismiss callback before the dialog is
 * created. The callback runs on any dismissal, after the fragment's own handling.
 */
package com.dravilor.bplayer.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider

/**
 * Lists every track of the selector's current mapped track info, per renderer; the chosen one
 * becomes that renderer's override.
 */
class DebugTrackSelectionDialog : AppCompatDialogFragment() {
    private lateinit var trackSelector: DefaultTrackSelector
    private lateinit var onDismiss: () -> Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val info = trackSelector.currentMappedTrackInfo
        val nameProvider = DefaultTrackNameProvider(resources)
        // renderer, group and track index of each row
        val tracks = mutableListOf<Triple<Int, Int, Int>>()
        val labels = mutableListOf<String>()
        // With no mapped info yet, rendererCount falls back to 0 and the list stays empty, so
        // info!! is only reached when info is set.
        for (renderer in 0 until (info?.rendererCount ?: 0)) {
            val groups = info!!.getTrackGroups(renderer)
            for (group in 0 until groups.length) {
                for (track in 0 until groups[group].length) {
                    // tracks and labels grow in step, so a row index maps back to its triple: a
                    // group of two tracks on renderer 0 and one track on renderer 1 give (0,0,0),
                    // (0,0,1), (1,0,0).
                    tracks.add(Triple(renderer, group, track))
                    labels.add("${info.getRendererName(renderer)}: ${nameProvider.getTrackName(groups[group].getFormat(track))}")
                }
            }
        }
        return AlertDialog.Builder(requireContext())
            .setItems(labels.toTypedArray()) { _, which ->
                val (renderer, group, track) = tracks[which]
                // Only the picked renderer changes: its old overrides are cleared and it is
                // re-enabled before the single-track override is set.
                trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                        .clearSelectionOverrides(renderer)
                        .setRendererDisabled(renderer, false)
                        .setSelectionOverride(
                            renderer, info!!.getTrackGroups(renderer), DefaultTrackSelector.SelectionOverride(group, track)
                        )
                )
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }

    companion object {
        fun createForTrackSelector(trackSelector: DefaultTrackSelector, onDismiss: () -> Unit) =
            DebugTrackSelectionDialog().apply {
                this.trackSelector = trackSelector
                this.onDismiss = onDismiss
            }
    }
}
