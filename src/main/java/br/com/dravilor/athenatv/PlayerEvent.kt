/*
 * Player event names, kept snake_case so Gson's default enum output matches them.
 */
package br.com.dravilor.athenatv

enum class PlayerEvent {
    close,
    fetch_next,
    video_seek,
    video_checkpoint,
    did_complete_video,
    user_language_settings,
    video_reproduction_error
}
