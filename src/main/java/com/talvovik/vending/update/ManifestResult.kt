/*
 * Sealed outcome carrying either an UpdateManifest or, for NoUpdate and Bad, a reason string.
 */
package com.talvovik.vending.update

sealed class ManifestResult {
    data class Ok(val manifest: UpdateManifest) : ManifestResult()
    data class NoUpdate(val reason: String) : ManifestResult()
    data class Bad(val reason: String) : ManifestResult()
}
