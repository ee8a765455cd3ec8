package ixlavik.formats

import kotlinx.serialization.Serializable

/**
 * The optional sections of a fit exported in the EFT text format.
 */
@Serializable
data class EftExportOptions(
    val includeCharges: Boolean,
    val includeImplants: Boolean,
    val includeBoosters: Boolean,
    val includeCargo: Boolean,
    val includeMutations: Boolean,
) {
    companion object {
        val includeAll = EftExportOptions(true, true, true, true, true)
    }
}
