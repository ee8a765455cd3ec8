/*
 * Serializable flags choosing what a composition export includes; every flag defaults to true, so
 * a key missing from the input enables that flag.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property useTemplates is read and written under the key useTemplate.
 */
@Serializable
data class CompositionExportOptionSettings(val includeInactiveShips: Boolean = true,
                                           val includeReplacementShips: Boolean = true,
                                           val includeUtilities: Boolean = true,
                                           val includeNote: Boolean = true,
                                           @SerialName("useTemplate") val useTemplates: Boolean = true)
