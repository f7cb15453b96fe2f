/*
 * Media session service that owns one player and one MediaSession, building them in onCreate and
 * tearing them down in onDestroy. The player gets fixed audio attributes, audio focus handling and
 * a LoadControl whose thresholds come from the shared bufferConfig and are checked when the
 * service is constructed. createMediaSource turns a URI plus a Bundle of extras into a DASH
 * source. It takes an offline path (stream keys and a stored Widevine key set) or an online path
 * (license URL and headers), then picks the network stack and an optional read-only cache.
 * sessionActivity, bufferConfig and the MonitoringService settings are read only at construction
 * or in onCreate, so they must be set before the service starts.
 */
package com.galralio.better_player

import analyticstasks.ReleaseTask

import buffer.Allocator
import buffer.BufferConfig

import cache.CacheDataSourceFactory

import callbacks.SessionCallback

import collect.ImmutableList
import collect.ImmutableMap
import collect.RegularImmutableList

import common.Assertions
import common.CodecAdapterFactory
import common.Util

import cronet.CronetDataSourceFactory

import datasource.DataSourceBitmapLoader
import datasource.DataSourceFactory
import datasource.HttpDataSourceFactory
import datasource.HttpEngineDataSourceFactory

import drm.DrmConfigurationBuilder

import exoplayer.InstanceSupplier
import exoplayer.LoadControl
import exoplayer.PlayerBuilder
import exoplayer.PlayerImpl

import gms.ServicesAvailability
import gms.ServicesVersion

import http.DefaultHttpSourceFactory

import listeners.PlayerEventListener

import live.LiveConfigurationBuilder

import media.AudioAttributes
import media.ClippingConfigurationBuilder
import media.ClippingProperties
import media.DrmConfiguration
import media.LiveConfiguration
import media.LocalConfiguration
import media.MediaConstants
import media.MediaItem
import media.MediaLibraryInfo
import media.MediaMetadata
import media.MediaMetadataBuilder
import media.RequestMetadata
import media.StreamKey

import monitoring.MonitoringSession

import muxdata.CustomerData
import muxdata.CustomerPlayerData

import parser.InvalidFormatException

import playback.CachingBitmapLoader
import playback.MonitoringCallback
import playback.PlayerRenderersFactory

import playerevents.ReleaseErrorEvent

import policy.LoadErrorPolicy

import registry.ListenerHolder

import services.CacheHolder
import services.MonitoringService

import session.ControllerInfo
import session.MediaSession
import session.MediaSessionService
import session.PendingIntentChecks
import session.SessionCommand

import sessiontasks.SetSessionActivityTask

import source.MediaSource

import text.CueGroup

import android.app.PendingIntent
import android.net.Uri
import android.net.http.HttpEngine
import android.os.Build
import android.os.Bundle
import android.os.ext.SdkExtensions
import android.util.Base64
import android.util.Log

import androidx.media3.exoplayer.dash.DashMediaSource

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.Executors

import org.chromium.net.CronetEngine

class PlaybackService : MediaSessionService() {

    /**
     * Cached pool passed to the HttpEngine or Cronet data source factories that createMediaSource
     * builds.
     */
    private val executor = Executors.newCachedThreadPool()
    private val sessionCallback = SessionCallback(24, this)
    /**
     * Fixed audio attributes given to the player builder in onCreate.
     */
    private val playerConfig = AudioAttributes(3, 0, 1, 1, 0)

    /**
     * Assigned in onCreate. onDestroy reads it, so teardown assumes onCreate has already run.
     */
    private lateinit var exoPlayer: PlayerImpl

    private lateinit var mediaSession: MediaSession
    /**
     * Both engines are created lazily by createMediaSource on first use and reused for later
     * sources on this service instance.
     */
    private var cronetEngine: CronetEngine? = null
    private var httpEngine: HttpEngine? = null

    val customCommands = listOf(
        SessionCommand("SET_MEDIA_SOURCE", Bundle.EMPTY),
        SessionCommand("REFRESH_VIEW", Bundle.EMPTY),
    )
    /**
     * Renderers factory handed to PlayerBuilder in onCreate, so the codec adapter setting is in
     * place before the player is built.
     */
    private val sessionListener = PlayerRenderersFactory(this, 5).apply {
        // Enable asynchronous codec queueing
        (codecAdapterFactory as CodecAdapterFactory).asynchronousMode = 1
    }

    /**
     * Built once in init from bufferConfig, so later changes to bufferConfig do not reach an
     * existing service instance.
     */
    private val loadControl: LoadControl

    init {
        // Reads the companion bufferConfig at construction time and checks its thresholds before
        // building the LoadControl.
        val builder: BufferConfig = bufferConfig

        val minBufferMs = builder.minBufferMs
        val bufferForPlaybackMs = builder.bufferForPlaybackMs
        val bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs

        // Validate primary constraints
        LoadControl.assertGreaterOrEqual(
            bufferForPlaybackMs,
            0,
            "bufferForPlaybackMs",
            "0"
        )
        // The rebuffer start threshold is checked against zero, the same way as the first-playback
        // threshold above.
        LoadControl.assertGreaterOrEqual(
            bufferForPlaybackAfterRebufferMs,
            0,
            "bufferForPlaybackAfterRebufferMs",
            "0"
        )
        // Both start thresholds are paired against minBufferMs. For example, minBufferMs 2000 with
        // bufferForPlaybackMs 2500 breaks this pairing.
        LoadControl.assertGreaterOrEqual(
            minBufferMs,
            bufferForPlaybackMs,
            "minBufferMs",
            "bufferForPlaybackMs"
        )
        LoadControl.assertGreaterOrEqual(
            minBufferMs,
            bufferForPlaybackAfterRebufferMs,
            "minBufferMs",
            "bufferForPlaybackAfterRebufferMs"
        )
        // The last pairing completes the order 0 <= start thresholds <= minBufferMs <=
        // maxBufferMs.
        LoadControl.assertGreaterOrEqual(
            builder.maxBufferMs,
            minBufferMs,
            "maxBufferMs",
            "minBufferMs"
        )

        // Uses a fresh Allocator per service instance. The values go in the order min, max,
        // playback start, rebuffer start.
        loadControl = LoadControl(
            Allocator(),
            builder.minBufferMs,
            builder.maxBufferMs,
            builder.bufferForPlaybackMs,
            builder.bufferForPlaybackAfterRebufferMs
        )
    }

    private val playerListener = PlayerEventListener(2, this)

    companion object {

        // Read only in onCreate, so it must be assigned before the service starts. On SDK 31+ it
        // has to pass the activity PendingIntent check.
        var sessionActivity: PendingIntent? = null
        val listenerHolder = ListenerHolder()
        // Read by each instance's init, so a replacement must happen before the service is
        // constructed for the new thresholds to apply.
        var bufferConfig = BufferConfig()

        // Builds a DASH MediaSource from the URI and extras. DOWNLOAD_DATA and DRM_HEADERS are
        // cast to non-null maps, so both must be present in the Bundle or the cast throws.
        fun createMediaSource(service: PlaybackService, parsedUrl: Uri?, extras: Bundle): MediaSource {
            val licenseUrl = extras.getString("LICENSE_URL")
            val downloadData = extras.getSerializable("DOWNLOAD_DATA") as HashMap<String, Any?>
            val imageUrl = extras.getString("IMAGE_URL")
            val title = extras.getString("TITLE")
            val author = extras.getString("AUTHOR")
            // MEDIA_ID falls back to an empty string. It is used only for streamed items, because
            // downloaded items take their id from downloadId.
            val mediaId = extras.getString("MEDIA_ID") ?: ""
            val drmHeaders = extras.getSerializable("DRM_HEADERS") as HashMap<String, String>


            // This metadata is attached only to the streamed item. The downloaded item gets
            // MediaMetadata.EMPTY.
            val metadataBuilder = MediaMetadataBuilder()
            metadataBuilder.title = title
            metadataBuilder.artist = author
            metadataBuilder.artworkUri = imageUrl?.let { Uri.parse(it) }
            val mediaMetadata = MediaMetadata(metadataBuilder)

            val mediaItem: MediaItem

            // A non-empty DOWNLOAD_DATA map selects the offline path. An empty map streams using
            // LICENSE_URL and DRM_HEADERS.
            if (downloadData.isNotEmpty()){
                // Downloaded content: DASH item restricted to its stream keys, with the stored license key set
                val clippingBuilder = ClippingConfigurationBuilder()
                var drmConfigurationBuilder = DrmConfigurationBuilder()
                var streamKeys: List<StreamKey> = Collections.emptyList()
                val liveBuilder = LiveConfigurationBuilder()

                // Both values are optional. A missing or non-String downloadId becomes an empty
                // media id, and a missing streamKeys value leaves the key list empty.
                val downloadId = downloadData["downloadId"] as? String
                val streamKeysString = downloadData["streamKeys"] as? String

                if (streamKeysString != null) {
                    val parsedKeys: List<StreamKey> = if (streamKeysString.isEmpty()) {
                        emptyList()
                    } else {
                        // The format is comma-separated period.group.track triples. For example,
                        // "0.1.2,0.2.0" gives StreamKey(0,1,2) and StreamKey(0,2,0). Fields after
                        // the third are ignored, and a non-numeric field raises
                        // InvalidFormatException naming the whole item.
                        streamKeysString.split(",")
                            .map { item ->
                                item
                                    .split(".")
                                    .let { (period, group, track) ->
                                        try {
                                            StreamKey(period.toInt(), group.toInt(), track.toInt())
                                        } catch (e: NumberFormatException) {
                                            throw InvalidFormatException("Invalid stream key format: $item", e)
                                        }
                                    }
                            }
                    }
                    // Wraps a new ArrayList in an unmodifiable view, so the media item holds a
                    // list that cannot be changed through it.
                    streamKeys = if (parsedKeys.isNotEmpty()) {
                        Collections.unmodifiableList(ArrayList(parsedKeys))
                    } else {
                        Collections.emptyList()
                    }
                }

                val license = downloadData["license"] as? String
                // A stored license is Base64-decoded and set as the Widevine key set id. Without
                // one, drmConfigurationBuilder stays the no-argument builder created above.
                if (license != null) {
                    val licenseBytes = Base64.decode(license, Base64.DEFAULT)
                    val licenseBuilder = DrmConfigurationBuilder(MediaConstants.WIDEVINE_UUID)
                    licenseBuilder.keySetId =
                        if (licenseBytes != null) Arrays.copyOf(licenseBytes, licenseBytes.size) else null
                    licenseBuilder.forcedSessionTrackTypes = ImmutableList.copyOf(ImmutableList.of(2, 1))
                    // Goes through DrmConfiguration and buildUpon, so the check below reads scheme
                    // and licenseUri from the resulting builder.
                    drmConfigurationBuilder = DrmConfiguration(licenseBuilder).buildUpon()
                }

                // A license URI without a scheme fails this state check. When the builder has no
                // scheme, the item carries no DRM configuration.
                Assertions.checkState(
                    drmConfigurationBuilder.licenseUri == null || drmConfigurationBuilder.scheme != null
                )
                val drmConfiguration =
                    if (drmConfigurationBuilder.scheme != null) DrmConfiguration(drmConfigurationBuilder) else null
                // The MIME type is fixed to DASH for downloads, and the parsed stream keys
                // restrict what is loaded.
                val localConfiguration = LocalConfiguration(
                    parsedUrl,
                    "application/dash+xml",
                    drmConfiguration,
                    null,
                    streamKeys,
                    null,
                    RegularImmutableList.EMPTY,
                    -9223372036854775807L
                )

                // Downloaded items are keyed by downloadId and carry empty display metadata.
                mediaItem = MediaItem(
                    downloadId ?: "",
                    ClippingProperties(clippingBuilder),
                    localConfiguration,
                    LiveConfiguration(liveBuilder),
                    MediaMetadata.EMPTY,
                    RequestMetadata.EMPTY
                )
            } else{
                // Streaming path: no stream keys, and a single-session Widevine setup whose
                // license requests use LICENSE_URL and the DRM_HEADERS entries.
                val clippingBuilder = ClippingConfigurationBuilder()
                val streamKeys: List<StreamKey> = Collections.emptyList()
                val liveBuilder = LiveConfigurationBuilder()

                val licenseBuilder = DrmConfigurationBuilder(MediaConstants.WIDEVINE_UUID)
                // A null LICENSE_URL leaves licenseUri unset. A DRM configuration is still built
                // whenever the builder carries a scheme.
                licenseBuilder.licenseUri = if (licenseUrl == null) null else Uri.parse(licenseUrl)
                licenseBuilder.multiSession = false
                // The header map comes straight from DRM_HEADERS, which has already passed the
                // non-null cast above.
                licenseBuilder.licenseRequestHeaders = ImmutableMap.copyOf(drmHeaders)
                val drmConfigurationBuilder = DrmConfiguration(licenseBuilder).buildUpon()

                Assertions.checkState(
                    drmConfigurationBuilder.licenseUri == null || drmConfigurationBuilder.scheme != null
                )
                val drmConfiguration =
                    if (drmConfigurationBuilder.scheme != null) DrmConfiguration(drmConfigurationBuilder) else null
                // No MIME type is given here, unlike the download path. Both paths still go
                // through the DASH factory below.
                val localConfiguration = LocalConfiguration(
                    parsedUrl,
                    null,
                    drmConfiguration,
                    null,
                    streamKeys,
                    null,
                    RegularImmutableList.EMPTY,
                    -9223372036854775807L
                )

                // Streamed items use MEDIA_ID and the title, artist and artwork metadata built
                // above.
                mediaItem = MediaItem(
                    mediaId,
                    ClippingProperties(clippingBuilder),
                    localConfiguration,
                    LiveConfiguration(liveBuilder),
                    mediaMetadata,
                    RequestMetadata.EMPTY
                )
            }

            // dataSourceFactory is what the DASH source reads through. cronetFactory keeps the
            // network layer so the cache can wrap it as upstream.
            var dataSourceFactory: DataSourceFactory? = null
            var cronetFactory: HttpDataSourceFactory? = null

            // Other network stacks are tried only when the experiment name equals network_layer.
            // Every other case ends at the default HTTP factory.
            if (MonitoringService.experimentName == "network_layer"){
                // The platform HttpEngine needs API 34 and S extension version 7. Otherwise Cronet
                // is used when the availability check returns 0 for the minimum services version.
                if (Build.VERSION.SDK_INT >= 34 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7) {
                    Log.d("[PlaybackService]", "Using HttpEngine")
                    // The engine is stored on the service, so later calls on the same instance
                    // reuse it instead of building another.
                    if (service.httpEngine == null) {
                        // Init http engine
                        service.httpEngine = HttpEngine.Builder(service).build()
                    }
                    cronetFactory = HttpEngineDataSourceFactory(service.httpEngine!!, service.executor)
                    dataSourceFactory = cronetFactory
                } else if (ServicesAvailability.instance.isAvailable(service, ServicesVersion.minimumVersion) == 0) {
                    Log.d("[PlaybackService]", "Using CronetEngine")
                    // Init cronet engine
                    if (service.cronetEngine == null) {
                        service.cronetEngine = CronetEngine.Builder(service).build()
                    }
                    cronetFactory = CronetDataSourceFactory(service.cronetEngine!!, service.executor)
                    dataSourceFactory = cronetFactory
                }
            }

            // Fallback when the experiment is off or neither engine could be chosen.
            if (dataSourceFactory == null){
                cronetFactory = DefaultHttpSourceFactory(1)
                dataSourceFactory = cronetFactory
            }

            // When a shared cache exists, reads go through it with cacheIsReadOnly set and the
            // chosen network factory as upstream.
            val encryptionKey = CacheHolder.cache
            if (encryptionKey != null){
                val encryptionFactory = CacheDataSourceFactory()
                encryptionFactory.cache = encryptionKey
                encryptionFactory.upstreamDataSourceFactory = cronetFactory
                encryptionFactory.cacheIsReadOnly = true

                dataSourceFactory = encryptionFactory
            }

            // The error-handling policy is set on the factory before createMediaSource, so the new
            // source is built with it.
            val mediaSource = DashMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(LoadErrorPolicy(1))
                .createMediaSource(mediaItem)

            return mediaSource
        }
    }

    /**
     * Installs a process-wide cookie handler, builds the player, sets up monitoring if it is not
     * yet initialized, then wraps the player in a MediaSession.
     */
    override fun onCreate() {
        super.onCreate()

        // Replaces the JVM default CookieHandler for the whole process and accepts cookies only
        // from the original server.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        CookieHandler.setDefault(cookieManager)

        // Each checkState rejects edits after a build. buildCalled is set just before PlayerImpl
        // consumes the builder, so the builder cannot be reused.
        val playerBuilder = PlayerBuilder(this, sessionListener)
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.audioAttributes = playerConfig
        playerBuilder.handleAudioFocus = true
        Assertions.checkState(!playerBuilder.buildCalled)
        // Supplies the LoadControl prepared in init.
        playerBuilder.loadControlSupplier = InstanceSupplier(0, loadControl)
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.buildCalled = true
        exoPlayer = PlayerImpl(playerBuilder)

        val monitoringService = MonitoringService.instance
        // Monitoring is set up only while the singleton is uninitialized. A later service instance
        // logs a warning and leaves the existing tracker in place.
        if (monitoringService.initialized) {
            Log.w("MonitoringService", "Tried to initialize, but was already initialized!")
        } else {
            if (MonitoringService.environmentKey == null) {
                Log.w(
                    "MonitoringService",
                    "Mux environment key is null! MonitoringService will not send events to MuxData servers."
                )
            }
            // With no environment key, an empty string is passed, so the session object is still
            // created.
            val environmentKey = MonitoringService.environmentKey ?: ""
            val customerData = CustomerData()
            val playerData = CustomerPlayerData()
            // pnm always gets a fixed value. uusid and fnm are added only when their sources are
            // non-null.
            playerData.values.put("pnm", "mobile")
            val viewerId = MonitoringService.viewerId
            if (viewerId != null) {
                playerData.values.put("uusid", viewerId)
            }
            val experimentName = MonitoringService.experimentName
            if (experimentName != null) {
                playerData.values.put("fnm", experimentName)
            }
            customerData.customerPlayerData = playerData
            // The tracker is bound to this instance's player.
            monitoringService.tracker =
                MonitoringSession(this, environmentKey, customerData, exoPlayer, MonitoringCallback(13))
            monitoringService.initialized = true
        }

        exoPlayer.addListener(playerListener)

        val callback = sessionCallback

        // The session combines the player, an empty list, the shared callback and a caching bitmap
        // loader for artwork.
        val session = MediaSession(
            this,
            exoPlayer,
            RegularImmutableList.EMPTY,
            callback,
            CachingBitmapLoader(DataSourceBitmapLoader(this))
        )
        mediaSession = session

        // sessionActivity is applied only when it is set and differs from the session's current
        // activity.
        val activity = sessionActivity
        if (activity != null) {
            if (Util.SDK_INT >= 31) {
                Assertions.checkArgument(PendingIntentChecks.isActivity(activity))
            }
            val impl = session.impl
            if (!Objects.equals(impl.sessionActivity, activity)) {
                impl.sessionActivity = activity
                // Updates both the stored value and the platform session, so the two stay in step.
                impl.legacyStub.sessionCompat.sessionImpl.platformSession.setSessionActivity(activity)
                // Let connected controllers that support it know about the new activity
                val controllers = impl.sessionStub.connectedControllersManager.getConnectedControllers()
                for (i in 0 until controllers.size) {
                    val controller = controllers[i] as ControllerInfo
                    // Only controllers with version 3 or above get the new activity. Older
                    // controllers are skipped.
                    if (controller.controllerVersion >= 3) {
                        impl.dispatchRemoteControllerTask(controller, SetSessionActivityTask(24, activity))
                    }
                }
            }
        }
    }

    /**
     * Releases the player's parts in sequence, then the session, then the service itself.
     */
    override fun onDestroy() {
        // Release the player
        val player = exoPlayer
        // Builds a log line from the player's identity hash, device info and the registered module
        // list.
        val builder = StringBuilder("Release ")
            .append(Integer.toHexString(System.identityHashCode(player)))
            .append(" [AndroidXMedia3/1.3.1] [")
            .append(Util.DEVICE_DEBUG_INFO)
            .append("] [")
        // Registered modules are read under the MediaLibraryInfo class lock.
        val registeredModules = synchronized(MediaLibraryInfo::class.java) {
            MediaLibraryInfo.registeredModulesString
        }
        Assertions.logInfo("ExoPlayerImpl", builder.append(registeredModules).append("]").toString())
        // The thread check runs before any player state is changed.
        player.verifyApplicationThread()
        // Below API 21, a kept audio track is released and its reference cleared.
        if (Util.SDK_INT < 21) {
            val track = player.keepSessionIdAudioTrack
            if (track != null) {
                track.release()
                player.keepSessionIdAudioTrack = null
            }
        }
        player.streamVolumeManager.release()
        val audioFocusManager = player.audioFocusManager
        audioFocusManager.playerControl = null
        audioFocusManager.abandonAudioFocus()
        // If the internal player does not release, an error event goes out before the listeners
        // are released on the next line.
        if (!player.internalPlayer.release()) {
            player.listeners.sendEvent(10, ReleaseErrorEvent(12))
        }
        player.listeners.release()
        // Drops pending playback-info messages so none are handled after release.
        player.playbackInfoUpdateHandler.handler.removeCallbacksAndMessages(null)
        player.bandwidthMeter.removeEventListener(player.analyticsCollector)
        val currentInfo = player.playbackInfo
        // When sleeping for offload, the info is first replaced with a copy that carries the
        // estimated position.
        if (currentInfo.sleepingForOffload) {
            player.playbackInfo = currentInfo.copyWithEstimatedPosition()
        }
        // The final info has state 1, the loading period set to its own period, the buffered
        // position equal to the current position and zero total buffered duration.
        val idleInfo = player.playbackInfo.copyWithPlaybackState(1)
        player.playbackInfo = idleInfo
        val loadingInfo = idleInfo.copyWithLoadingMediaPeriodId(idleInfo.periodId)
        player.playbackInfo = loadingInfo
        loadingInfo.bufferedPositionUs = loadingInfo.positionUs
        player.playbackInfo.totalBufferedDurationUs = 0L
        val analyticsCollector = player.analyticsCollector
        val handler = analyticsCollector.handler
        Assertions.checkStateNotNull(handler)
        // Analytics release is posted to the collector's handler, which checkStateNotNull requires
        // to exist.
        handler.post(ReleaseTask(11, analyticsCollector))
        player.trackSelector.release()
        // Surface callbacks are removed first, then any surface the player owns is released and
        // its reference cleared.
        player.removeSurfaceCallbacks()
        val surface = player.ownedSurface
        if (surface != null) {
            surface.release()
            player.ownedSurface = null
        }
        // Resets the cues and marks the player as released.
        player.currentCueGroup = CueGroup.EMPTY_TIME_ZERO
        player.playerReleased = true

        // The session is released after the player and before super.onDestroy.
        mediaSession.release()
        super.onDestroy()
    }

}
