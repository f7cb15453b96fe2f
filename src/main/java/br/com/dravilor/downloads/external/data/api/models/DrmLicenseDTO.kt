/*
 * Holds a Base64 license string and an optional message. getLicenseAsByteArray decodes the license
 * into a new byte stream on each call.
 */
package br.com.dravilor.downloads.external.data.api.models

import licensing.LicenseException

import android.util.Base64

import java.io.ByteArrayInputStream

data class DrmLicenseDTO(
    private val license: String,
    private val message: String?
) {
    private fun formatStringToByteArray(): ByteArrayInputStream {
        return try {
            ByteArrayInputStream(Base64.decode(license, Base64.DEFAULT))
        } catch (e: Exception) {
            // A null message becomes "Unknown error", and the decode exception is kept as the
            // cause.
            throw LicenseException(message ?: "Unknown error", e)
        }
    }

    fun getLicenseAsByteArray(): ByteArrayInputStream {
        return formatStringToByteArray()
    }
}
