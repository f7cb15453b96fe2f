/*
 * Turns a license server's JSON answer into raw license bytes. open reads the whole upstream
 * response and keeps the decoded license as a stream, read serves from that stream, and close
 * drops it before closing the connection. All other calls go to the wrapped source, and Factory
 * gathers the headers each source sends.
 */
package com.dravilor.bplayer.drm

import br.com.dravilor.downloads.external.data.api.models.DrmLicenseDTO
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSourceUtil
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.gson.Gson
import java.io.InputStream

/**
 * HTTP data source for license requests. The server answers {"license": Base64, "message": ...};
 * reading gives the decoded license bytes, and a license that can't be decoded fails with
 * LicenseException carrying the server's message.
 */
class CustomDrmHttpDataSource(private val upstream: HttpDataSource) : HttpDataSource by upstream {
    /**
     * Set by open and cleared by close, so a read before open or after close fails on the !!.
     */
    private var license: InputStream? = null

    override fun open(dataSpec: DataSpec): Long {
        upstream.open(dataSpec)
        // The upstream body is consumed entirely here, so callers never see the JSON, only the
        // decoded license.
        val answer = String(DataSourceUtil.readToEnd(upstream))
        val decoded = Gson().fromJson(answer, DrmLicenseDTO::class.java).getLicenseAsByteArray()
        license = decoded
        return decoded.available().toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = license!!.read(buffer, offset, length)
        return if (read == -1) C.RESULT_END_OF_INPUT else read
    }

    override fun close() {
        license = null
        upstream.close()
    }

    /**
     * Each request carries the user agent, the user's auth token and the session token.
     */
    class Factory : HttpDataSource.Factory {
        private val upstream = DefaultHttpDataSource.Factory()
        private val requestProperties = mutableMapOf<String, String>()

        fun setUserAgent(userAgent: String) = apply { upstream.setUserAgent(userAgent) }

        /**
         * Tokens share one map with setDefaultRequestProperties, so the last value set for a
         * header name wins.
         */
        fun setAuthToken(authToken: String) = apply { requestProperties[AUTH_TOKEN_HEADER] = authToken }

        fun setSessionToken(sessionToken: String) = apply { requestProperties[SESSION_TOKEN_HEADER] = sessionToken }

        fun setTransferListener(transferListener: TransferListener) = apply { upstream.setTransferListener(transferListener) }

        override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>) =
            apply { requestProperties.putAll(defaultRequestProperties) }

        /**
         * The collected headers are pushed into the upstream factory on every call, so setters
         * called after one source is made apply only to the sources made later.
         */
        override fun createDataSource() =
            CustomDrmHttpDataSource(upstream.setDefaultRequestProperties(requestProperties).createDataSource())
    }

    companion object {
        const val AUTH_TOKEN_HEADER = "Authorization"
        const val SESSION_TOKEN_HEADER = "Session-Token"
    }
}
