/*
 * Tests TracksManager against a DefaultTrackSelector built from hand-made formats, and tests the
 * language dialog inside a running player. selector() maps each format to one of two fake
 * renderers and activates a selection, so the manager finds current mapped track info. override()
 * then reads back the overrides the manager wrote into the selector's parameters. The dialog test
 * plays a served DASH manifest with pt-br and en audio and checks the event that Events records
 * when the dialog closes.
 */
package com.dravilor.bplayer

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import br.com.dravilor.athenatv.TvActivity
import com.dravilor.bplayer.dialogs.LanguageSelectionDialog
import com.dravilor.bplayer.model.BPlayerMedia
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.MimeTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A selector whose current tracks are these formats, audio on renderer 0 and text on renderer 1. */
    private fun selector(vararg formats: Format) = DefaultTrackSelector(app).apply {
        // init hands the selector the invalidation listener and bandwidth meter a player would
        // give it before any selectTracks call.
        init({}, DefaultBandwidthMeter.Builder(app).build())
        // The order of this list fixes the renderer numbers: audio is 0 and text is 1, the indexes
        // that override() and getRendererDisabled use.
        val renderers = listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT).map { type ->
            object : RendererCapabilities {
                override fun getName() = "renderer $type"
                override fun getTrackType() = type
                // A renderer handles only formats whose mime type maps to its own track type, so
                // AAC formats land on renderer 0 and VTT formats on renderer 1.
                override fun supportsFormat(format: Format) = RendererCapabilities.create(
                    if (MimeTypes.getTrackType(format.sampleMimeType) == type) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE
                )
                override fun supportsMixedMimeTypeAdaptation() = RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
            }
        }
        // Each format gets its own group, so a renderer's group index is the format's position
        // among that renderer's formats: audio pt-br 0, en 1, pt-pt 2.
        val groups = TrackGroupArray(*formats.map { TrackGroup(it) }.toTypedArray())
        // Activating the result stores it as the current mapped track info; without this,
        // currentMappedTrackInfo is null and override() fails on its !!.
        onSelectionActivated(selectTracks(renderers.toTypedArray(), groups, MediaSource.MediaPeriodId(Any()), Timeline.EMPTY).info)
    }

    /**
     * These formats set no language, so any language the tests expect can come only from the id,
     * e.g. "pt-br" from "audio/pt-br".
     */
    private fun audio(id: String) = Format.Builder().setId(id).setSampleMimeType(MimeTypes.AUDIO_AAC).build()
    private fun text(id: String) = Format.Builder().setId(id).setSampleMimeType(MimeTypes.TEXT_VTT).build()

    /**
     * Gives the group index of the override set for that renderer's groups, or null when none is
     * set.
     */
    private fun DefaultTrackSelector.override(renderer: Int) =
        parameters.getSelectionOverride(renderer, currentMappedTrackInfo!!.getTrackGroups(renderer))?.groupIndex

    @Test
    fun `P7 forced and original tracks resolve and the preferred languages are applied`() {
        val selector = selector(audio("audio/pt-br"), audio("audio/en"), audio("audio/pt-pt"),
            text("subtitles/pt-br-forced"), text("subtitles/en-forced"), text("subtitles/en"))
        val manager = TracksManager(app)
        var shown = false
        manager.init(selector, BPlayerMedia(userPrefAudio = "original", userPrefSubtitle = "none")) { shown = it }
        assertTrue(shown)
        // The languages come out in group order, one per audio track.
        assertEquals(listOf("pt-br", "en", "pt-pt"), manager.audioTracks.map { it.first })
        // Neither forced text track is listed, and "en" appears once although both en-forced and
        // en exist; the label is taken from the manager, not asserted.
        assertEquals(listOf("none" to "Disabled", "en" to manager.subtitleTracks[1].second), manager.subtitleTracks)
        assertEquals("en", manager.selectedAudioLang)
        // Group 1 on renderer 0 is the en audio, matching "original".
        assertEquals(1, selector.override(0))
        assertEquals(0, selector.override(1)) // "none" plays the forced pt-br subtitle

        // "pt" matches group 0 (pt-br) and group 2 (pt-pt).
        manager.setSelection(audioLang = "pt")
        assertEquals(2, selector.override(0)) // the last match wins

        // Only pt-br audio and a plain en subtitle, with no forced track.
        val plain = selector(audio("audio/pt-br"), text("subtitles/en"))
        TracksManager(app).init(plain, BPlayerMedia()) { shown = it }
        assertTrue(plain.parameters.getRendererDisabled(1)) // no forced pt-br: "none" turns subtitles off
    }

    @Test
    fun `P7 debugSelection shows the tracks and applies the chosen one`() {
        val selector = selector(audio("audio/pt-br"), audio("audio/en"), text("subtitles/en"))
        // The dialog needs an activity to show in.
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        TracksManager(activity).debugSelection(activity, selector)
        // Runs only the pending main-looper work, so the dialog appears.
        runFor(0)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // One item per track: two audio and one text.
        assertEquals(3, list.adapter.count)
        // The text renderer names itself "renderer 3" because C.TRACK_TYPE_TEXT is 3, so this item
        // carries that renderer's name.
        assertTrue((list.adapter.getItem(2) as String).startsWith("renderer 3: "))
        // Item 1 is the en audio, so the click should leave group 1 overridden on renderer 0.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(1, selector.override(0))
    }

    @Test
    fun `P6 the language dialog lists the tracks, applies a choice and reports it on dismiss`() {
        // Created before the player, so it is the only observer from the first event on.
        val events = Events()
        val view = startPlayer(BPlayerMedia(url = dashUrl(audio = true), userPrefAudio = "original")).get().bPlayerView
        val button = view.findViewById<View>(R.id.btn_language_settings)
        // The button becomes visible only later, so the looper runs until it is.
        waitUntil { button.isVisible }
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as LanguageSelectionDialog
        val lists = listOf(R.id.audioSelection, R.id.subtitleSelection).map {
            // Without measure and layout a RecyclerView creates no child rows, and childCount
            // stays 0.
            dialog.findViewById<View>(it).findViewById<RecyclerView>(R.id.list_items).apply { measure(0, 0); layout(0, 0, 400, 800) }
        }
        val labels = lists.map { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_title).text.toString() } }
        // Two audio rows, pt-br and en.
        assertEquals(2, labels[0].size)
        assertEquals("Disabled", labels[1][0])
        assertTrue(lists[0].getChildAt(1).isSelected) // "original" is the English audio
        // Subtitle row 1 is en, the first after "Disabled".
        lists[1].getChildAt(1).performClick()
        dialog.findViewById<View>(R.id.close_btn).performClick()
        // Lets the dismissal deliver its event before the check.
        runFor(0)
        assertEquals(mapOf("name" to "user_language_settings", "parameters" to mapOf("audio" to "en", "subtitles" to "en")), events.all.last())
    }
}
