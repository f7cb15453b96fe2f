/*
 * Builds a list of the audio and text tracks an ExoPlayer DefaultTrackSelector has mapped, then
 * pushes selection overrides so playback uses the preferred audio and subtitle languages. The
 * setup in init runs only while no selector is stored. It reads preferences from the media and
 * walks each renderer, group and track into TrackInfo entries. It then folds forced subtitles into
 * one "none" entry, resolves "original" audio and selects matching tracks. selectTrack writes the
 * shared selectionOverride field that setOverride reads next, so the two must run in that order
 * for each renderer. setSelection reruns selection with new languages.
 */
package com.dravilor.bplayer

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.dravilor.bplayer.dialogs.DebugTrackSelectionDialog
import com.dravilor.bplayer.model.BPlayerMedia
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider

/**
 * The TracksManager collects all the subtitle and audio tracks available for the video.
 * You can find what is the currently selected subtitle and audio languages here as well as
 * switch to different ones that are available.
 */
class TracksManager(private val context: Context) {

    /**
     * FORCED_PT_BR_SUB is matched against the full format id, which still carries its path prefix,
     * unlike the stripped TrackInfo.id.
     */
    object Strings {
        const val PT_BR = "pt-br"
        const val PT_PREFIX = "pt"
        const val EN = "en"
        const val ORIGINAL = "original"
        const val NONE = "none"
        const val FORCED_SUFFIX = "-forced"
        const val FORCED_PT_BR_SUB = "subtitles/pt-br$FORCED_SUFFIX"
        const val SLASH = "/"
        const val EMPTY = ""
    }

    private val trackNameProvider = DefaultTrackNameProvider(context.resources)
    private var trackInfos = mutableListOf<TrackInfo>()
    private var subtitleLang: String? = null
    private var audioLang: String? = null
    /**
     * Renderer indices stay -1 until init finds a renderer of that type; if several renderers
     * share a type, the last index wins.
     */
    private var subtitleRenderer: Int = -1
    private var audioRenderer: Int = -1
    private var mTrackSelector: DefaultTrackSelector? = null
    /**
     * Scratch value passed from selectTrack to setOverride; the value read from parameters during
     * init is overwritten per renderer and later by selectTrack.
     */
    private var selectionOverride: DefaultTrackSelector.SelectionOverride? = null

    /**
     * The "none" entry is left out of the count, so one audio and one real subtitle track give 2
     * and show the button, while a lone audio track gives 1 and hides it.
     */
    private val showLanguageButton: Boolean
        get() = trackInfos.filter { it.id != Strings.NONE }.count() > 1

    val selectedSubtitleLang: String
        get() = subtitleLang ?: Strings.NONE

    val selectedAudioLang: String
        get() = audioLang ?: Strings.PT_BR

    val subtitleTracks: List<Pair<String, String>>
        get() = trackInfos
            .filter { it.trackType == C.TRACK_TYPE_TEXT }
            .map { it.id to it.label }

    val audioTracks: List<Pair<String, String>>
        get() = trackInfos
            .filter { it.trackType == C.TRACK_TYPE_AUDIO }
            .map { it.id to it.label }

    fun init(
        trackSelector: DefaultTrackSelector,
        bPlayerMedia: BPlayerMedia?,
        showLanguageOption: (Boolean) -> Unit
    ) {
            // After the first call stores a selector, later calls skip track collection and only
            // report button visibility.
            if (mTrackSelector == null) {
                bPlayerMedia?.let {
                    subtitleLang = bPlayerMedia.userPrefSubtitle
                    audioLang = bPlayerMedia.userPrefAudio
                }
                mTrackSelector = trackSelector
                trackInfos.clear()
                // When no mapped info exists yet, no tracks are gathered, and the handlers below
                // leave only the "none" entry.
                trackSelector.getCurrentMappedTrackInfo()?.let { mappedTrackInfo ->
                    val parameters = trackSelector.getParameters()
                    (0 until mappedTrackInfo.rendererCount).forEach { rendererIndex ->
                        when (mappedTrackInfo.getRendererType(rendererIndex)) {
                            C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT -> {
                                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                                val trackType = mappedTrackInfo.getRendererType(rendererIndex)
                                if (trackType == C.TRACK_TYPE_TEXT)
                                    subtitleRenderer = rendererIndex
                                if (trackType == C.TRACK_TYPE_AUDIO)
                                    audioRenderer = rendererIndex
                                selectionOverride = parameters.getSelectionOverride(
                                    rendererIndex, trackGroups
                                )
                                trackGroups.apply {
                                    (0 until length).forEach { groupIndex ->
                                        val group = trackGroups[groupIndex]
                                        (0 until group.length).forEach { trackIndex ->
                                            val format = group.getFormat(trackIndex)
                                            val name =
                                                trackNameProvider.getTrackName(format)
                                            // Keeps only the segment after the first slash, so
                                            // "subtitles/pt-br" becomes "pt-br" and "a/b/c"
                                            // becomes "b".
                                            var id: String? = format.id
                                            id?.let {
                                                if (it.contains(Strings.SLASH))
                                                    id = it.split(Strings.SLASH)[1]
                                            }
                                            // Tracks whose format has no id are stored with an
                                            // empty id.
                                            trackInfos.add(
                                                TrackInfo(
                                                    id ?: Strings.EMPTY,
                                                    groupIndex, trackIndex,
                                                    format, name, trackType
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                handleForcedSubtitleTracks()
                handleOriginalAudioTrack()
                handleSelection()
            }
        showLanguageOption(showLanguageButton)
    }

    private fun handleForcedSubtitleTracks() {
        // Forced tracks are detected by the raw format id and removed from the visible list.
        val forcedTracks = trackInfos.filter { it.format?.id?.contains(Strings.FORCED_SUFFIX) == true }.toMutableList()
        var forcedTrackPtBr = forcedTracks.find { it.format?.id == Strings.FORCED_PT_BR_SUB }
        if (forcedTrackPtBr == null)
            // With no forced pt-br track, a blank entry with no format is used, so choosing "none"
            // later produces a null override and disables the text renderer.
            forcedTrackPtBr = TrackInfo()
        trackInfos.removeAll(forcedTracks)
        // When a forced pt-br track exists, its format and indices are kept under the "none" id,
        // so "none" still plays the forced subtitles.
        forcedTrackPtBr.apply {
            id = Strings.NONE
            label = context.getString(R.string.disabled)
            trackType = C.TRACK_TYPE_TEXT
        }
        // The "none" entry is placed first in the list.
        trackInfos = (listOf(forcedTrackPtBr) + trackInfos).toMutableList()
    }

    private fun handleOriginalAudioTrack() {
        // "original" resolves to the first audio id without "pt"; with ids "pt-br" and "en" that
        // is "en". If none is found, audioLang becomes null and selectedAudioLang falls back to
        // "pt-br".
        if (selectedAudioLang == Strings.ORIGINAL) {
            val originalAudioTrack = trackInfos.find {
                !it.id.contains(Strings.PT_PREFIX) &&
                        it.trackType == C.TRACK_TYPE_AUDIO
            }?.id
            audioLang = originalAudioTrack
        }
    }

    private fun handleSelection() {
        trackInfos.forEach {
            when {
                // Matching is by substring, so "pt" matches "pt-br" and "none" matches the
                // placeholder. Every match is applied in list order, and because setOverride
                // clears the renderer each time, the last match wins.
                it.trackType == C.TRACK_TYPE_TEXT && it.id.contains(selectedSubtitleLang) -> {
                    selectTrack(it)
                    setOverride(subtitleRenderer)
                }
                it.trackType == C.TRACK_TYPE_AUDIO && it.id.contains(selectedAudioLang) -> {
                    selectTrack(it)
                    setOverride(audioRenderer)
                }
            }
        }
    }

    /**
     * Omitted arguments keep the current effective languages.
     */
    fun setSelection(
        audioLang: String = selectedAudioLang, subtitleLang: String = selectedSubtitleLang
    ) {
        this.audioLang = audioLang
        this.subtitleLang = subtitleLang
        handleSelection()
    }

    private fun selectTrack(track: TrackInfo) {
        mTrackSelector?.apply {
            if (getCurrentMappedTrackInfo() != null) {
                // A track without a format yields a null override.
                selectionOverride =
                    if (track.format != null) DefaultTrackSelector.SelectionOverride(
                        track.groupIndex,
                        track.trackIndex
                    )
                    else null
            }
        }
    }

    private fun setOverride(rendererIndex: Int) {
        val defaultTrackSelector = mTrackSelector ?: return
        val info = defaultTrackSelector.getCurrentMappedTrackInfo() ?: return
        val parameters = defaultTrackSelector.getParameters() ?: return
        val parametersBuilder = parameters.buildUpon() ?: return
        // Clearing and disabling first means a null override leaves the renderer off; only an
        // override re-enables it.
        parametersBuilder.clearSelectionOverrides(rendererIndex)
        parametersBuilder.setRendererDisabled(rendererIndex, true)
        selectionOverride?.apply {
            parametersBuilder.setRendererDisabled(rendererIndex, false)
            parametersBuilder.setSelectionOverride(
                rendererIndex, info.getTrackGroups(rendererIndex), this
            )
        }
        mTrackSelector?.setParameters(parametersBuilder)
    }

    /**
     * Uses the selector passed in, not the stored one, and ignores this manager's state.
     */
    fun debugSelection(activity: AppCompatActivity, trackSelector: DefaultTrackSelector) {
        val dialogFragment = DebugTrackSelectionDialog.createForTrackSelector(trackSelector) {}
        dialogFragment.show(activity.supportFragmentManager, null)
    }

    /**
     * Defaults describe the placeholder "none" entry: no format and indices of -1.
     */
    private class TrackInfo(
        var id: String = Strings.NONE,
        val groupIndex: Int = -1,
        val trackIndex: Int = -1,
        val format: Format? = null,
        var label: String = "",
        var trackType: Int? = -1
    )
}
