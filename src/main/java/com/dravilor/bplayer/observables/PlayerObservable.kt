/*
 * A singleton that broadcasts player events. Assigning playerEvent stores the map and immediately
 * notifies every registered observer, which then read it back. The helper functions build the maps
 * meant for that property. Each map has a name key, and some also carry a nested parameters map.
 */
package com.dravilor.bplayer.observables

internal object PlayerObservable : IObservable {
    override val observers: ArrayList<IObserver> = arrayListOf()
    /**
     * Every assignment triggers a broadcast, even reassigning the same map or null.
     */
    var playerEvent: Map<Any, Any>? = null
        set(value) {
            field = value
            sendEvent()
        }

    /**
     * Example: checkpointEventData(12.5) gives name video_checkpoint with parameters {checkpoint:
     * 12.5}.
     */
    fun checkpointEventData(checkpoint: Double): Map<Any, Any> {
        val eventData = mapOf("checkpoint" to checkpoint)

        return mapOf(
            "name" to "video_checkpoint",
            "parameters" to eventData
        )
    }

    fun closeEventData(checkpoint: Double): Map<Any, Any> {
        val eventData = mapOf("checkpoint" to checkpoint)

        return mapOf(
            "name" to "close",
            "parameters" to eventData
        )
    }

    fun videoSeekEventData(from: Double, to: Double): Map<Any, Any> {
        val eventData = mapOf("from" to from, "to" to to)

        return mapOf(
            "name" to "video_seek",
            "parameters" to eventData
        )
    }

    /**
     * Events with no data leave out the parameters key rather than carrying an empty map.
     */
    fun fetchNextEventData(): Map<Any, Any> {
        return mapOf("name" to "fetch_next")
    }

    fun didCompleteVideoEventData(): Map<Any, Any> {
        return mapOf("name" to "did_complete_video")
    }

    fun videoReproductionErrorEventData(): Map<Any, Any> {
        return mapOf("name" to "video_reproduction_error")
    }

    fun languageSelectionEventData(audio: String, subtitles: String): Map<Any, Any> {
        val eventData = mapOf("audio" to audio, "subtitles" to subtitles)

        return mapOf(
            "name" to "user_language_settings",
            "parameters" to eventData
        )
    }
}
