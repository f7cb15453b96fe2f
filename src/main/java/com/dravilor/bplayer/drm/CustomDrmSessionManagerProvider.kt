/*
 * Builds the session manager on the first get and returns that same instance for every media item,
 * whatever the item carries.
 */
package com.dravilor.bplayer.drm

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * Widevine sessions whose license requests go to licenseUrl through dataSourceFactory, with the
 * optional extra request headers and key request parameters.
 */
class CustomDrmSessionManagerProvider(
    private val keyRequestProperties: Map<String, String>?,
    private val keyRequestParameters: Map<String, String>?,
    private val dataSourceFactory: HttpDataSource.Factory,
    private val licenseUrl: String
) : DrmSessionManagerProvider {

    private val drmSessionManager: DrmSessionManager by lazy {
        val callback = HttpMediaDrmCallback(licenseUrl, dataSourceFactory)
        // With null properties no extra headers are set; otherwise each entry becomes a header on
        // every key request made through the callback.
        keyRequestProperties?.forEach { (name, value) -> callback.setKeyRequestProperty(name, value) }
        DefaultDrmSessionManager.Builder()
            .setKeyRequestParameters(keyRequestParameters)
            .build(callback)
    }

    override fun get(mediaItem: MediaItem) = drmSessionManager
}
