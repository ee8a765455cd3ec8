/*
 * Holds the saved settings for a set of graphs, with one nested settings object per graph kind
 * plus the window bounds that StoredWindowSettings requires, all serialized together with
 * kotlinx.serialization.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bounds are written under the key "window" instead of the property name. Every property has a
 * default, so decoding input that lacks a key falls back to null bounds or a fresh default object.
 * Bounds is the only mutable property.
 */
@Serializable
data class StoredGraphSettings(
    @SerialName("window")
    override var bounds: StoredWindowBounds? = null,
    val damage: StoredDamageGraphSettings = StoredDamageGraphSettings(),
    val remoteRepairs: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val neutralization: StoredNeutralizationGraphSettings = StoredNeutralizationGraphSettings(),
    val ecm: StoredEcmGraphSettings = StoredEcmGraphSettings(),
    val webification: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val targetRangeDampening: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val scanResDampening: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val turretRangeDisruption: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val targetPainting: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val lockTime: StoredLockTimeGraphSettings = StoredLockTimeGraphSettings(),
    val genericEffect: StoredGenericEffectGraphSettings = StoredGenericEffectGraphSettings()
) : StoredWindowSettings
