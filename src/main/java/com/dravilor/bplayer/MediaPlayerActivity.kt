/*
 * Hosts a BPlayerView. start packs a BPlayerMedia into the launch Intent, and onCreate reads it
 * back and hands it to the view. The view is registered for application-wide activity lifecycle
 * callbacks from onCreate until onDestroy.
 */
package com.dravilor.bplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.ui.BPlayerView

class MediaPlayerActivity : AppCompatActivity() {
  /**
   * Read on first use in onCreate; the cast throws if the extra is missing or is not a
   * BPlayerMedia.
   */
  private val bPlayerMedia by lazy { intent.getSerializableExtra(MEDIA_EXTRA) as BPlayerMedia }
  private val bPlayerView by lazy { BPlayerView(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(bPlayerView)
    bPlayerView.setMedia(bPlayerMedia)

    application.registerActivityLifecycleCallbacks(bPlayerView)
    
  }

  override fun onNewIntent(intent: Intent?) {
    // The view receives the new Intent before the superclass handles it.
    bPlayerView.onNewIntent(intent)
    super.onNewIntent(intent)
  }

  override fun onDestroy() {
    application.unregisterActivityLifecycleCallbacks(bPlayerView)
    super.onDestroy()
  }

  companion object {
    const val MEDIA_EXTRA = "bPlayerMedia"

    private const val TAG = "MediaPlayerActivity"

    /**
     * Returns the Intent it launched, which already carries the media extra.
     */
    fun start(context: Context, bPlayerMedia: BPlayerMedia) = with (Intent(context, MediaPlayerActivity::class.java)) {
      putExtra(MEDIA_EXTRA, bPlayerMedia)
      context.startActivity(this)
      return@with this
    }
  }
}
