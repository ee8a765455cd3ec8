/*
 * Maps each drawable name to a Compose DrawableResource whose one resource item points at a PNG
 * under the drawables path. Res.drawable serves only as the receiver of the extension properties
 * below, and each of those builds its resource lazily on first access and returns the same
 * instance afterwards. The opt-in covers ResourceItem and the DrawableResource constructor used
 * here, which belong to the library's internal resource API.
 */
@file:OptIn(InternalResourceApi::class)

package ixlavik.sharedapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The accessor of the program's resources, written by hand in the form the Compose resources
 * plugin generates; each drawable is a file in src/main/resources under [DRAWABLES_PATH].
 */
object Res {
    /**
     * Holds no members of its own; the drawables are added to it as extension properties, so code
     * refers to them as Res.drawable.name.
     */
    object drawable
}

/**
 * A path relative to the resources root, to which a name and ".png" are appended; for example,
 * util_wdfg resolves to this path followed by "/util_wdfg.png".
 */
private const val DRAWABLES_PATH = "composeResources/ixlavik.sharedapp.generated.resources/drawable"

/**
 * The resource id is "drawable:" followed by the name, and the single item has no qualifiers, so
 * the same file serves every configuration.
 */
private fun drawable(name: String) =
    DrawableResource("drawable:$name", setOf(ResourceItem(setOf(), "$DRAWABLES_PATH/$name.png", -1, -1)))

/**
 * Each name must match a PNG file name exactly, without the extension, or the resource will point
 * at a file that does not exist.
 */
val Res.drawable.util_armor_command_burst: DrawableResource by lazy { drawable("util_armor_command_burst") }
val Res.drawable.util_energy_neutralizer: DrawableResource by lazy { drawable("util_energy_neutralizer") }
val Res.drawable.util_energy_nosferatu: DrawableResource by lazy { drawable("util_energy_nosferatu") }
val Res.drawable.util_gravimetric_ecm: DrawableResource by lazy { drawable("util_gravimetric_ecm") }
val Res.drawable.util_guidance_disruptor: DrawableResource by lazy { drawable("util_guidance_disruptor") }
val Res.drawable.util_info_command_burst: DrawableResource by lazy { drawable("util_info_command_burst") }
val Res.drawable.util_ladar_ecm: DrawableResource by lazy { drawable("util_ladar_ecm") }
val Res.drawable.util_magnetometric_ecm: DrawableResource by lazy { drawable("util_magnetometric_ecm") }
val Res.drawable.util_multi_ecm: DrawableResource by lazy { drawable("util_multi_ecm") }
val Res.drawable.util_radar_ecm: DrawableResource by lazy { drawable("util_radar_ecm") }
val Res.drawable.util_remote_sensor_booster: DrawableResource by lazy { drawable("util_remote_sensor_booster") }
val Res.drawable.util_remote_sensor_dampener: DrawableResource by lazy { drawable("util_remote_sensor_dampener") }
val Res.drawable.util_remote_tracking_computer: DrawableResource by lazy { drawable("util_remote_tracking_computer") }
val Res.drawable.util_shield_command_burst: DrawableResource by lazy { drawable("util_shield_command_burst") }
val Res.drawable.util_skirmish_command_burst: DrawableResource by lazy { drawable("util_skirmish_command_burst") }
val Res.drawable.util_stasis_grappler: DrawableResource by lazy { drawable("util_stasis_grappler") }
val Res.drawable.util_stasis_webifier: DrawableResource by lazy { drawable("util_stasis_webifier") }
val Res.drawable.util_target_painter: DrawableResource by lazy { drawable("util_target_painter") }
val Res.drawable.util_tracking_disruptor: DrawableResource by lazy { drawable("util_tracking_disruptor") }
val Res.drawable.util_warp_disruptor: DrawableResource by lazy { drawable("util_warp_disruptor") }
val Res.drawable.util_warp_scrambler: DrawableResource by lazy { drawable("util_warp_scrambler") }
val Res.drawable.util_wdfg: DrawableResource by lazy { drawable("util_wdfg") }
