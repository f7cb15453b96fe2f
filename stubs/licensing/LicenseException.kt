// Stand-in for licensing.LicenseException, which is not served: the failure of a DRM license
// that can't be read, with the license server's message.
package licensing

class LicenseException(message: String, cause: Throwable?) : Exception(message, cause)
