/*
 * Serializable window settings that hold only optional stored bounds, defaulting to none.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class SimpleStoredWindowSettings(
    override var bounds: StoredWindowBounds? = null,
) : StoredWindowSettings
