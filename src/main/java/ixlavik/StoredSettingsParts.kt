/*
 * Serializable data classes hold settings for dialogs, the fit optimizer, prices, releases,
 * analytics, graphs and export templates, plus a serializer that stores a File as its path. Every
 * property except FitExportOptionSettings.options has a default, so kotlinx.serialization decodes
 * a missing key to that default. Most properties are vars, which lets delegates taking a
 * KMutableProperty0 read and write them in place. The classes with val properties are changed only
 * by replacing the whole object.
 */
package ixlavik

import eve.data.SensorType
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import ixlavik.formats.EftExportOptions
import ixlavik.ui.graphs.AmmoSelection

/**
 * The UI scale factor the program starts with.
 */
const val DefaultApplicationUiScale = 1.0f

/**
 * The ammo, script, charge, probe, booster and implant flags are independent, so any combination
 * can be stored, including all of them false.
 */
@Serializable
data class StoredPackForBattleDialogSettings(
    var battleDuration: Int = 5,
    var selectTech1Ammo: Boolean = true,
    var selectFactionAmmo: Boolean = true,
    var selectPirateAmmo: Boolean = false,
    var selectTech2Ammo: Boolean = true,
    var selectScripts: Boolean = true,
    var selectCommandBurstCharges: Boolean = true,
    var selectCapBoosters: Boolean = true,
    var selectInterdictionProbes: Boolean = false,
    var selectBoosters: Boolean = false,
    var selectImplants: Boolean = false,
)

/**
 * priceLimit keeps its value while priceLimitEnabled is false, so turning the flag back on brings
 * the earlier limit back.
 */
@Serializable
data class StoredFitOptimizerSettings(
    var concurrentExecutions: Int = 2,
    var coolingRate: Double = 0.95,
    var iterationsPerTemperature: Int = 100,
    var priceLimit: Double = 100_000_000.0,
    var priceLimitEnabled: Boolean = false,
)

/**
 * [priceOverrides] are the prices the user set for item types, by type id.
 */
@Serializable
data class StoredEveItemPricesSettings(
    var showInFitEditor: Boolean = true,
    var showInFitEditorSuggestedItems: Boolean = true,
    var colorize: Boolean = false,
    var priceOverrides: Map<Int, Double> = emptyMap(),
)

/**
 * [latestReleaseVersionCode] is keyed by [ReleaseType.id].
 */
@Serializable
data class StoredIxlavikReleasesSettings(
    var notifyOnNewRelease: Boolean = true,
    var upgradeLane: ReleaseType = ReleaseType.Stable,
    var latestReleaseVersionCode: Map<String, Int> = emptyMap(),
    var latestSkippedVersionCode: Int = 0,
)

/**
 * A file without this key decodes to Undecided.
 */
@Serializable
data class StoredAnalyticsSettings(
    var consent: AnalyticsConsent = AnalyticsConsent.Undecided,
)

/**
 * The numbers are only starting values. A decoded file replaces them with whatever it holds, and
 * no range is checked here.
 */
@Serializable
data class StoredDamageGraphSettings(
    var showVolley: Boolean = false,
    var includeDrones: Boolean = true,
    var includeWreckingShots: Boolean = false,
    var ammoSelection: AmmoSelection = AmmoSelection.Loaded,
    var vtSigRadius: Double = 125.0,
    var vtMaxVelocity: Double = 0.0,
)

/**
 * A single flag whose default, like includeDrones in the other graph settings, is true.
 */
@Serializable
data class StoredOptionalDronesGraphSettings(
    var includeDrones: Boolean = true,
)

/**
 * The two flags are independent and both start true.
 */
@Serializable
data class StoredNeutralizationGraphSettings(
    var includeDrones: Boolean = true,
    var includeNosferatus: Boolean = true,
)

/**
 * The sensor type is an enum, so a stored value must name an existing SensorType entry to decode.
 */
@Serializable
data class StoredEcmGraphSettings(
    var includeDrones: Boolean = true,
    var showChanceToJam: Boolean = true,
    var vtSensorType: SensorType = SensorType.RADAR,
    var vtSensorStrength: Double = 20.0,
)

/**
 * One value, 300.0 unless the file holds another.
 */
@Serializable
data class StoredLockTimeGraphSettings(
    var virtualFitScanResolution: Double = 300.0,
)

/**
 * Three independent values with no check between them, so for example falloff may exceed optimal.
 */
@Serializable
data class StoredGenericEffectGraphSettings(
    var effect: Double = 100.0,
    var optimal: Double = 10_000.0,
    var falloff: Double = 5_000.0,
)

/**
 * options has no default, so encoded data must contain it. Being a val, it changes only when the
 * whole object is replaced.
 */
@Serializable
data class FitExportOptionSettings(val options: EftExportOptions)

/**
 * Every template starts as an empty string and is a val, so changing one means copying the object.
 */
@Serializable
data class CompositionExportTemplatesSettings(
    val titleTemplate: String = "",
    val shipTemplate: String = "",
    val utilityTemplate: String = "",
    val noteTemplate: String = "",
)

/**
 * Serializes a file as its path.
 */
object FileAsPathSerializer : KSerializer<File> {
    /**
     * A primitive STRING descriptor makes a File appear in the encoded form as a plain string.
     */
    override val descriptor = PrimitiveSerialDescriptor("ixlavik.FileAsPath", PrimitiveKind.STRING)
    /**
     * value.path is the path as it was given, so a relative path stays relative and is not made
     * absolute.
     */
    override fun serialize(encoder: Encoder, value: File) = encoder.encodeString(value.path)
    /**
     * A File is built from the decoded string with no check that it exists.
     */
    override fun deserialize(decoder: Decoder) = File(decoder.decodeString())
}
