/*
 * Catalogues kinds of tactical module for tournament displays. Each entry pairs a label and an
 * icon with a matcher that, given EveData as context, decides whether a ModuleType belongs to it.
 * Matchers are checked independently, so one module can satisfy several entries: a warp scrambler
 * matches both WARP_SCRAMBLER and WARP_SCRAMBLER_OR_WDFG. Two flags decide where an entry is
 * listed. The composition summary uses the merged scrambler-or-WDFG and web-or-grappler entries,
 * while a fit uses their split forms.
 */
package ixlavik.ui.tournaments

import eve.data.EveData
import eve.data.SensorType
import eve.data.typeid.*
import eve.data.types.ModuleType
import org.jetbrains.compose.resources.DrawableResource
import ixlavik.sharedapp.generated.resources.*

enum class Utility(
    val displayName: String,
    val icon: DrawableResource,
    val showInCompositionSummary: Boolean = true,
    val showInFit: Boolean = true,
    val matcher: context(EveData) (ModuleType) -> Boolean,
) {
    // Every matcher runs with EveData as a context parameter. Target painter, remote sensor
    // dampener and nosferatu reach it through contextOf to call EveData members, while the other
    // entries call a check on the module itself. The five ECM entries split on ecmSensorType:
    // RADAR, MAGNETOMETRIC, GRAVIMETRIC and LADAR each have their own entry, and a null type falls
    // into Multispectral. An ECM whose type is one of those four or null therefore matches exactly
    // one ECM entry.
    ARMOR_COMMAND_BURST(
        displayName = "Armor Burst",
        icon = Res.drawable.util_armor_command_burst,
        matcher = { it.isArmorCommandBurst() },
    ),
    SHIELD_COMMAND_BURST(
        displayName = "Shield Burst",
        icon = Res.drawable.util_shield_command_burst,
        matcher = { it.isShieldCommandBurst() },
    ),
    SKIRMISH_COMMAND_BURST(
        displayName = "Skirmish Burst",
        icon = Res.drawable.util_skirmish_command_burst,
        matcher = { it.isSkirmishCommandBurst() },
    ),
    INFORMATION_COMMAND_BURST(
        displayName = "Information Burst",
        icon = Res.drawable.util_info_command_burst,
        matcher = { it.isInformationCommandBurst() },
    ),
    WARP_SCRAMBLER_OR_WDFG(
        displayName = "Scrambler or WDFG",
        icon = Res.drawable.util_warp_scrambler,
        showInFit = false,
        matcher = {
            it.isWarpScrambler() || it.isWarpDisruptionFieldGenerator()
        },
    ),
    WARP_SCRAMBLER(
        displayName = "Warp Scrambler",
        icon = Res.drawable.util_warp_scrambler,
        showInCompositionSummary = false,
        matcher = { it.isWarpScrambler() },
    ),
    WARP_DISRUPTION_FIELD_GENERATOR(
        displayName = "Warp Disruption Field Generator",
        icon = Res.drawable.util_wdfg,
        showInCompositionSummary = false,
        matcher = { it.isWarpDisruptionFieldGenerator() },
    ),
    WARP_DISRUPTOR(
        displayName = "Warp disruptor",
        icon = Res.drawable.util_warp_disruptor,
        matcher = { it.isWarpDisruptor() },
    ),
    WEBIFIER_OR_GRAPPLER(
        displayName = "Web or Grappler",
        icon = Res.drawable.util_stasis_webifier,
        showInFit = false,
        matcher = {
            it.isStasisWebifier() || it.isStasisGrappler()
        },
    ),
    STASIS_WEBIFIER(
        displayName = "Stasis Webifier",
        icon = Res.drawable.util_stasis_webifier,
        showInCompositionSummary = false,
        matcher = { it.isStasisWebifier() },
    ),
    STASIS_GRAPPLER(
        displayName = "Stasis Grappler",
        icon = Res.drawable.util_stasis_grappler,
        showInCompositionSummary = false,
        matcher = { it.isStasisGrappler() },
    ),
    TARGET_PAINTER(
        displayName = "Target Painter",
        icon = Res.drawable.util_target_painter,
        matcher = { contextOf<EveData>().isTargetPainter(it) },
    ),
    REMOTE_SENSOR_DAMPENERS(
        displayName = "Remote Sensor Dampener",
        icon = Res.drawable.util_remote_sensor_dampener,
        matcher = { contextOf<EveData>().isRemoteSensorDampener(it) },
    ),
    TRACKING_DISRUPTOR(
        displayName = "Tracking Disruptor",
        icon = Res.drawable.util_tracking_disruptor,
        matcher = { it.isTrackingDisruptor() },
    ),
    GUIDANCE_DISRUPTOR(
        displayName = "Guidance Disruptor",
        icon = Res.drawable.util_guidance_disruptor,
        matcher = { it.isGuidanceDisruptor() },
    ),
    ENERGY_NEUTRALIZER(
        displayName = "Energy Neutralizer",
        icon = Res.drawable.util_energy_neutralizer,
        showInCompositionSummary = false,
        matcher = { it.isEnergyNeutralizer() },
    ),
    ENERGY_NOSFERATU(
        displayName = "Energy Nosferatu",
        icon = Res.drawable.util_energy_nosferatu,
        showInCompositionSummary = false,
        matcher = { contextOf<EveData>().isEnergyNosferatu(it) },
    ),
    ECM_RADAR(
        displayName = "${SensorType.RADAR.displayName} ECM",
        icon = Res.drawable.util_radar_ecm,
        matcher = {
            it.isEcm() && it.ecmSensorType() == SensorType.RADAR
        },
    ),
    ECM_MAGNETOMETRIC(
        displayName = "${SensorType.MAGNETOMETRIC.displayName} ECM",
        icon = Res.drawable.util_magnetometric_ecm,
        matcher = {
            it.isEcm() && it.ecmSensorType() == SensorType.MAGNETOMETRIC
        },
    ),
    ECM_GRAVIMETRIC(
        displayName = "${SensorType.GRAVIMETRIC.displayName} ECM",
        icon = Res.drawable.util_gravimetric_ecm,
        matcher = {
            it.isEcm() && it.ecmSensorType() == SensorType.GRAVIMETRIC
        },
    ),
    ECM_LADAR(
        displayName = "${SensorType.LADAR.displayName} ECM",
        icon = Res.drawable.util_ladar_ecm,
        matcher = {
            it.isEcm() && it.ecmSensorType() == SensorType.LADAR
        },
    ),
    ECM_MULTISPECTRAL(
        displayName = "Multispectral ECM",
        icon = Res.drawable.util_multi_ecm,
        matcher = {
            it.isEcm() && it.ecmSensorType() == null
        },
    ),
    REMOTE_SENSOR_BOOSTER(
        displayName = "Remote Sensor Booster",
        icon = Res.drawable.util_remote_sensor_booster,
        matcher = { it.isRemoteSensorBooster() },
    ),
    REMOTE_TRACKING_COMPUTER(
        displayName = "Remote Tracking Computer",
        icon = Res.drawable.util_remote_tracking_computer,
        matcher = { it.isRemoteTrackingComputer() },
    ),
    ;

    // Both lists are filtered once, on first use of the companion, and keep the enum's declaration
    // order.
    companion object {
        /**
         * Leaves out the six entries whose showInCompositionSummary is false: the split scrambler,
         * WDFG, webifier and grappler entries, plus neutralizer and nosferatu. Those last two
         * therefore appear only in fits.
         */
        val summaryEntries = entries.filter { it.showInCompositionSummary }
        /**
         * Leaves out only the two merged entries, so every other utility is listed for fits,
         * including neutralizer and nosferatu.
         */
        val fitEntries = entries.filter { it.showInFit }
    }
}
