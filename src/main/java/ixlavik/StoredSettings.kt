/*
 * Holds the application's persisted settings as one kotlinx-serializable tree, from window layouts
 * and export options to prices, releases and analytics state. Nested settings objects sit in val
 * properties and are changed in place, while plain values and whole option objects are var and
 * replaced outright.
 */
package ixlavik

import java.io.File
import kotlin.math.roundToInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ixlavik.formats.EftExportOptions

/**
 * Every property has a default, so decoding stored data that lacks a key yields that default
 * instead of failing. The SerialName annotations keep the stored keys secondaryWindows,
 * fitExportOptionsDialog and fitExportOptions apart from the property names, so renaming those
 * properties leaves the stored format unchanged. uiScalePct stores the default scale as a whole
 * percent; for example, a scale of 1.25 rounds to 125. lastXmlExportDirectory is written and read
 * through FileAsPathSerializer.
 */
@Serializable
data class StoredSettings(
    val mainWindow: StoredFitWindowSettings = StoredFitWindowSettings(),
    @SerialName("secondaryWindows")
    val secondaryFitWindows: MutableList<StoredFitWindowSettings> = mutableListOf(),
    val marketTreeWindow: StoredWindowSettingsWithOpenState = StoredWindowSettingsWithOpenState(),
    val tournamentWindow: StoredTournamentWindowSettings = StoredTournamentWindowSettings(),
    val doctrinesWindow: StoredWindowSettingsWithOpenState = StoredWindowSettingsWithOpenState(),

    var defaultSkillSetId: Int = BuiltInSkillSets.Default.skillSetId,

    val packForBattleDialogSettings: StoredPackForBattleDialogSettings = StoredPackForBattleDialogSettings(),

    var activeTournamentId: String? = null,
    var suggestTournamentFitTagForNewFits: Boolean = true,
    var doNotAskAboutNonCurrentButActiveTournament: Boolean = false,

    var colorThemeStyle: ColorThemeStyle = ColorThemeStyle.System,
    var uiScalePct: Int = (DefaultApplicationUiScale * 100).roundToInt(),

    @SerialName("fitExportOptionsDialog")
    var fitExportOptionsDialogValues: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),
    @SerialName("fitExportOptions")
    var regularFitExportOptions: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),

    val graphs: StoredGraphSettings = StoredGraphSettings(),

    var compositionExportOptions: CompositionExportOptionSettings = CompositionExportOptionSettings(true, true, true, true, false),
    var compositionExportTemplates: CompositionExportTemplatesSettings = CompositionExportTemplatesSettings("", "", "", ""),
    var compositionMinUtilityIconGroup: Int = 4,

    var pinnedFitSearches: List<String> = listOf(),

    @Serializable(with = FileAsPathSerializer::class)
    var lastXmlExportDirectory: File? = null,

    val fitOptimizer: StoredFitOptimizerSettings = StoredFitOptimizerSettings(),

    val prices: StoredEveItemPricesSettings = StoredEveItemPricesSettings(),

    val ixlavikReleases: StoredIxlavikReleasesSettings = StoredIxlavikReleasesSettings(),

    var launchCount: Long = 0,
    val analytics: StoredAnalyticsSettings = StoredAnalyticsSettings()
)
