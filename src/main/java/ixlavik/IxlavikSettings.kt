/*
 * Holds the program's user settings, each property read and written through a field of the passed
 * StoredSettings by way of the storedSetting and mutableStateOfStoredSetting delegate helpers from
 * the Settings base class. Inner classes group settings by window or feature and each wraps the
 * matching stored sub-object. Being inner, they can use the base class's helpers and its
 * accessLock and triggerWrite. Window groups extend WindowSettings, which keeps bounds in whole
 * units. Fit and tournament windows store only an id and resolve it through a lookup on each read.
 * Release settings pick the newest known release allowed by the chosen upgrade lane.
 */
package ixlavik

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.WindowState

import kotlin.collections.AbstractList
import kotlin.concurrent.withLock

import kotlinx.io.files.Path

import ixlavik.fits.FitHandle
import ixlavik.formats.EftExportOptions
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById

/**
 * Ixlavik-specific settings. The majority of the settings here are tied to UI elements.
 */
@Suppress("PropertyName")
class IxlavikSettings
/**
 * The file may be null; forTest passes null.
 */
internal constructor(
    storedSettings: StoredSettings,
    file: Path?,
) : Settings(storedSettings, file) {

    /**
     * Settings related to the main fit window.
     */
    val mainWindow = FitWindowSettings(storedSettings.mainWindow)

    /**
     * Settings related to the secondary fit windows.
     */
    val secondaryFitWindows = SecondaryFitWindowsSettings(storedSettings.secondaryFitWindows)

    // Adds an open flag to the stored bounds, so this window's open state is kept along with its
    // position and size.
    val marketTreeWindow = WindowSettingsWithOpenState(storedSettings.marketTreeWindow)

    val graphs = GraphSettings(storedSettings.graphs)

    val tournamentWindow = TournamentWindowSettings(storedSettings.tournamentWindow)

    val doctrinesWindow = WindowSettingsWithOpenState(storedSettings.doctrinesWindow)

    // Uses the plain storedSetting delegate, unlike most properties here, which go through
    // mutableStateOfStoredSetting.
    var defaultSkillSetId by storedSetting(storedSettings::defaultSkillSetId)

    val packForBattleDialogSettings = PackForBattleDialogSettings(
        storedSettings.packForBattleDialogSettings
    )

    var activeTournamentId by mutableStateOfStoredSetting(storedSettings::activeTournamentId)

    // Declared without `by`, so the property holds the state object itself, and readers use
    // `.value`, as newFitTags does.
    var suggestTournamentFitTagForNewFits = mutableStateOfStoredSetting(
        storedSettings::suggestTournamentFitTagForNewFits
    )

    // Returns a one-element list holding the active tournament's suggested tag only when the
    // suggest option is on and an active tournament with a non-null suggestedFitTag exists. With
    // no active tournament, no suggested tag, or the option off, it returns an empty list.
    fun newFitTags(): List<String> {
        val activeTournamentDescriptor = IxlavikContext.tournaments.activeTournamentDescriptor
        val tournamentTag = activeTournamentDescriptor?.suggestedFitTag

        return if (
            IxlavikContext.settings.suggestTournamentFitTagForNewFits.value
            && tournamentTag != null
        ) {
            listOf(tournamentTag)
        } else {
            emptyList()
        }
    }

    val doNotAskAboutNonCurrentButActiveTournament = mutableStateOfStoredSetting(
        storedSettings::doNotAskAboutNonCurrentButActiveTournament
    )

    var colorThemeStyle by mutableStateOfStoredSetting(storedSettings::colorThemeStyle)

    /**
     * The UI scale factor in percent.
     */
    var uiScaleFactorPct by mutableStateOfStoredSetting(storedSettings::uiScalePct)

    var fitExportOptionsDialogValues by mutableStateOfStoredSetting(
        storedSettings::fitExportOptionsDialogValues
    )

    var regularFitExportOptions by mutableStateOfStoredSetting(
        storedSettings::regularFitExportOptions
    )

    var compositionExportOptions by mutableStateOfStoredSetting(
        storedSettings::compositionExportOptions
    )
    var compositionExportTemplates by mutableStateOfStoredSetting(
        storedSettings::compositionExportTemplates
    )
    var compositionMinUtilityIconGroup by mutableStateOfStoredSetting(
        storedSettings::compositionMinUtilityIconGroup
    )

    var pinnedFitSearches by mutableStateOfStoredSetting(storedSettings::pinnedFitSearches)

    // Also uses the plain storedSetting delegate rather than the mutable-state variant.
    var lastXmlExportDirectory by storedSetting(storedSettings::lastXmlExportDirectory)


    val fitOptimizer = FitOptimizerSettings(storedSettings.fitOptimizer)

    // Groups the fit optimizer's parameters; each property reads and writes the matching field of
    // the stored optimizer settings.
    inner class FitOptimizerSettings(private val storedSettings: StoredFitOptimizerSettings) {

        var concurrentExecutions by mutableStateOfStoredSetting(storedSettings::concurrentExecutions)
        var coolingRate by mutableStateOfStoredSetting(storedSettings::coolingRate)
        var iterationsPerTemperature by mutableStateOfStoredSetting(storedSettings::iterationsPerTemperature)

        // The limit and its enabled flag are separate stored fields, so the limit value stays
        // stored while the flag is false.
        var priceLimit by mutableStateOfStoredSetting(storedSettings::priceLimit)
        var priceLimitEnabled by mutableStateOfStoredSetting(storedSettings::priceLimitEnabled)
    }

    inner class EveItemPricesSettings(private val storedSettings: StoredEveItemPricesSettings) {

        /**
         * Each setting is exposed twice: as the state object (the `...State` property) and as a
         * delegated var over that same object, so both forms see the same value.
         */
        val showInFitEditorState = mutableStateOfStoredSetting(storedSettings::showInFitEditor)
        var showInFitEditor by showInFitEditorState
        val showInFitEditorSuggestedItemsState = mutableStateOfStoredSetting(storedSettings::showInFitEditorSuggestedItems)
        var showInFitEditorSuggestedItems by showInFitEditorSuggestedItemsState
        val colorizeState = mutableStateOfStoredSetting(storedSettings::colorize)
        var colorize by colorizeState

        /**
         * The prices the user set for item types, by type id; they replace the market prices.
         */
        var priceOverrides by mutableStateOfStoredSetting(storedSettings::priceOverrides)
    }

    val prices = EveItemPricesSettings(storedSettings.prices)

    inner class IxlavikReleasesSettings(
        private val storedSettings: StoredIxlavikReleasesSettings,
    ) {
        var notifyOnNewRelease by mutableStateOfStoredSetting(storedSettings::notifyOnNewRelease)
        var upgradeLane by mutableStateOfStoredSetting(storedSettings::upgradeLane)

        // Maps a release type id to the latest version code recorded for it; only
        // updateReleaseVersionCodes replaces it.
        private var latestReleaseVersionCode by storedSetting(storedSettings::latestReleaseVersionCode)

        // Walks ReleaseType.entries in declaration order and stops at the first entry above
        // upgradeLane, so it relies on the lane order matching enum order. Types without a
        // recorded code are skipped, and the pair with the highest code wins. For example, with
        // entries A, B, C, lane B and recorded codes A→120, B→130, C→140, it returns (B, 130).
        // With no recorded code it returns null.
        fun latestUpgradeableReleaseTypeAndVersionCode(): Pair<ReleaseType, Int>? {
            return ReleaseType.entries
                .takeWhile { it <= upgradeLane }
                .mapNotNull { releaseType ->
                    val versionCode = latestReleaseVersionCode[releaseType.id]
                    if (versionCode != null)
                        releaseType to versionCode
                    else
                        null
                }
                .maxByOrNull { it.second }
        }

        // Returns only the type part of the result above, or null when no upgradeable release is
        // known.
        fun latestUpgradeableReleaseType(): ReleaseType? {
            return latestUpgradeableReleaseTypeAndVersionCode()?.first
        }

        var latestSkippedVersionCode by mutableStateOfStoredSetting(
            storedSettings::latestSkippedVersionCode
        )

        fun resetLatestSkippedVersionCode() {
            latestSkippedVersionCode = 0
        }

        // Replaces the whole map. A release type that `releases` has no info for is dropped from
        // the map rather than keeping its earlier code.
        fun updateReleaseVersionCodes(releases: IxlavikReleases) {
            latestReleaseVersionCode = ReleaseType.entries.mapNotNull { releaseType ->
                val info = releases.get(releaseType)
                if (info != null) {
                    releaseType.id to info.versionCode
                } else {
                    null
                }
            }.toMap()
        }
    }

    val ixlavikReleases = IxlavikReleasesSettings(storedSettings.ixlavikReleases)

    inner class AnalyticsSettings(storedSettings: StoredAnalyticsSettings) {
        var consent by mutableStateOfStoredSetting(storedSettings::consent)
    }

    val analytics = AnalyticsSettings(storedSettings.analytics)

    @Stable
    open inner class WindowSettings(storedWindowSettings: StoredWindowSettings) {
        // Null until setBounds has stored something, so getPosition and getSize return null until
        // then.
        private var bounds by storedSetting(storedWindowSettings::bounds)
        fun getPosition() = bounds?.position
        fun getSize() = bounds?.size

        // An unspecified position returns early, leaving the earlier bounds in place.
        fun setBounds(windowState: WindowState) {
            if (!windowState.position.isSpecified) return

            // With density 1, roundToPx turns each Dp value into the same number rounded to an Int
            // (100.4.dp becomes 100), so bounds are stored without regard to the screen's real
            // density.
            val density = Density(1f)
            bounds = StoredWindowBounds(
                x = with(density) { windowState.position.x.roundToPx() },
                y = with(density) { windowState.position.y.roundToPx() },
                width = with(density) { windowState.size.width.roundToPx() },
                height = with(density) { windowState.size.height.roundToPx() },
            )
        }
    }

    @Stable
    inner class WindowSettingsWithOpenState(
        storedWindowSettings: StoredWindowSettingsWithOpenState
    ) : WindowSettings(storedWindowSettings) {
        var open by storedSetting(storedWindowSettings::open)
    }

    inner class FitWindowSettings(
        storedWindowSettings: StoredFitWindowSettings,
    ) : WindowSettings(storedWindowSettings) {
        /**
         * Only the fit id is stored. getFitHandle resolves it through IxlavikContext.fits on each
         * call and returns whatever handleById gives for that id.
         */
        private var fitId by storedSetting(storedWindowSettings::fitId)
        fun getFitHandle(): FitHandle? = fitId?.let { fitId -> IxlavikContext.fits.handleById(fitId) }
        /**
         * Throws IllegalStateException through error when no fit id is stored or the lookup gives
         * null.
         */
        fun requireFitHandle(): FitHandle = getFitHandle() ?: error("Fit handle must be non-null")
        fun setFitHandle(fitHandle: FitHandle?) {
            fitId = fitHandle?.fitId
        }
    }

    // A read-only list view over the wrapper list. Wrappers are added to windowsSettings and to
    // storedSettings together under accessLock, so both lists keep the same size and order.
    inner class SecondaryFitWindowsSettings(
        private val storedSettings: MutableList<StoredFitWindowSettings>
    ) : AbstractList<FitWindowSettings>() {
        private val windowsSettings = storedSettings.mapTo(mutableListOf()) {
            FitWindowSettings(it)
        }

        /**
         * Reads go through accessLock, as do the additions in onWindowAdded.
         */
        override val size: Int get() = accessLock.withLock { windowsSettings.size }

        override fun get(index: Int): FitWindowSettings {
            return accessLock.withLock { windowsSettings[index] }
        }

        /**
         * First looks, under the lock, for a slot whose fit handle is null and assigns the new fit
         * to it. Only when none exists does it append a new stored entry and wrapper under the
         * lock. It then calls triggerWrite after the lock is released and returns the new wrapper.
         */
        fun onWindowAdded(fitHandle: FitHandle): FitWindowSettings {
            // Reuse a window settings slot that has no fit; otherwise add a new one
            return accessLock.withLock {
                windowsSettings
                    .firstOrNull { it.getFitHandle() == null }
                    ?.also { it.setFitHandle(fitHandle) }
            } ?: run {

                val windowSettings = accessLock.withLock {
                    val storedWindowSettings = StoredFitWindowSettings(fitHandle.fitId)
                    storedSettings += storedWindowSettings

                    FitWindowSettings(storedWindowSettings).also {
                        windowsSettings += it
                    }
                }

                triggerWrite()

                windowSettings
            }
        }

        /**
         * Clears the fit but keeps the entry, so onWindowAdded can later reuse the slot together
         * with its stored bounds. The list therefore never shrinks.
         */
        fun onWindowRemoved(windowSettings: FitWindowSettings) {
            windowSettings.setFitHandle(null)
        }
    }

    @Stable
    inner class PackForBattleDialogSettings(storedSettings: StoredPackForBattleDialogSettings) {
        /**
         * battleDuration is read through a delegate. The ammo and item flags below are exposed as
         * state objects.
         */
        var battleDuration by
            mutableStateOfStoredSetting(storedSettings::battleDuration)

        val selectTech1Ammo =
            mutableStateOfStoredSetting(storedSettings::selectTech1Ammo)

        val selectFactionAmmo =
            mutableStateOfStoredSetting(storedSettings::selectFactionAmmo)

        val selectPirateAmmo =
            mutableStateOfStoredSetting(storedSettings::selectPirateAmmo)

        val selectTech2Ammo =
            mutableStateOfStoredSetting(storedSettings::selectTech2Ammo)

        val selectScripts =
            mutableStateOfStoredSetting(storedSettings::selectScripts)

        val selectCommandBurstCharges =
            mutableStateOfStoredSetting(storedSettings::selectCommandBurstCharges)

        val selectCapBoosters =
            mutableStateOfStoredSetting(storedSettings::selectCapBoosters)

        val selectInterdictionProbes =
            mutableStateOfStoredSetting(storedSettings::selectInterdictionProbes)

        val selectBoosters =
            mutableStateOfStoredSetting(storedSettings::selectBoosters)

        val selectImplants =
            mutableStateOfStoredSetting(storedSettings::selectImplants)
    }

    @Stable
    inner class TournamentWindowSettings(
        storedWindowSettings: StoredTournamentWindowSettings
    ) : WindowSettings(storedWindowSettings) {
        /**
         * Only the id is stored; getTournamentDescriptor looks it up in tournamentDescriptorById,
         * so an id missing from that map gives null.
         */
        private var tournamentId by storedSetting(storedWindowSettings::tournamentId)

        fun getTournamentDescriptor(): TournamentDescriptor? = tournamentId?.let {
            tournamentId -> tournamentDescriptorById[tournamentId]
        }

        fun setTournamentDescriptor(tournament: TournamentDescriptor?) {
            tournamentId = tournament?.id
        }
    }

    // Uses graphSettings both as the stored window bounds of the graph window and as the source of
    // the nested per-graph groups. Each group wraps one sub-object, such as neutralization, ecm,
    // damage or genericEffect.
    @Stable
    inner class GraphSettings(private val graphSettings: StoredGraphSettings) : WindowSettings(
        graphSettings
    ) {
        inner class NeutralizationGraphSettings {
            val includeDrones =
                mutableStateOfStoredSetting(graphSettings.neutralization::includeDrones)

            var includeNosferatus =
                mutableStateOfStoredSetting(graphSettings.neutralization::includeNosferatus)
        }

        val neutralization = NeutralizationGraphSettings()

        inner class EcmGraphSettings {
            val includeDrones =
                mutableStateOfStoredSetting(graphSettings.ecm::includeDrones)

            val showChanceToJam =
                mutableStateOfStoredSetting(graphSettings.ecm::showChanceToJam)

            val virtualTargetSensorType =
                mutableStateOfStoredSetting(graphSettings.ecm::vtSensorType)

            val virtualTargetSensorStrength =
                mutableStateOfStoredSetting(graphSettings.ecm::vtSensorStrength)
        }

        val ecm = EcmGraphSettings()

        val includeWebDrones =
            mutableStateOfStoredSetting(graphSettings.webification::includeDrones)

        val includeTargetingRangeDampeningDrones =
            mutableStateOfStoredSetting(
                graphSettings.targetRangeDampening::includeDrones
            )

        val includeScanResolutionDampeningDrones =
            mutableStateOfStoredSetting(
                graphSettings.scanResDampening::includeDrones
            )

        val includeTurretRangeDisruptingDrones =
            mutableStateOfStoredSetting(
                graphSettings.turretRangeDisruption::includeDrones
            )

        val includeTargetPaintingDrones =
            mutableStateOfStoredSetting(graphSettings.targetPainting::includeDrones)

        val includeRepairBots =
            mutableStateOfStoredSetting(graphSettings.remoteRepairs::includeDrones)

        val virtualFitScanResolution =
            mutableStateOfStoredSetting(graphSettings.lockTime::virtualFitScanResolution)

        /**
         * Holds damage graph options along with the virtual target's signature radius and maximum
         * velocity, each a state object over graphSettings.damage.
         */
        @Stable
        inner class DamageGraphSettings {
            val showVolley = mutableStateOfStoredSetting(graphSettings.damage::showVolley)
            val includeDrones = mutableStateOfStoredSetting(graphSettings.damage::includeDrones)
            val includeWreckingShots = mutableStateOfStoredSetting(
                graphSettings.damage::includeWreckingShots
            )
            val ammoSelection = mutableStateOfStoredSetting(graphSettings.damage::ammoSelection)

            val virtuaTargetSignatureRadius = mutableStateOfStoredSetting(
                graphSettings.damage::vtSigRadius
            )
            val virtualTargetMaxVelocity = mutableStateOfStoredSetting(
                graphSettings.damage::vtMaxVelocity
            )
        }

        val damage = DamageGraphSettings()

        /**
         * Exposes the generic effect's strength, optimal range and falloff range from
         * graphSettings.genericEffect as state objects.
         */
        inner class GenericEffectGraphSettings {
            val effectStrength = mutableStateOfStoredSetting(
                graphSettings.genericEffect::effect
            )
            val optimalRange = mutableStateOfStoredSetting(
                graphSettings.genericEffect::optimal
            )
            val falloffRange = mutableStateOfStoredSetting(
                graphSettings.genericEffect::falloff
            )
        }

        val genericEffect = GenericEffectGraphSettings()
    }

    companion object {
        /**
         * Builds settings with no file, the all-level-5 built-in skill set, no active tournament,
         * and include-all EFT options for both fit export settings. Every other StoredSettings
         * field takes its constructor default.
         */
        fun forTest() = IxlavikSettings(
            storedSettings = StoredSettings(
                defaultSkillSetId = BuiltInSkillSets.AllLevel5.skillSetId,
                activeTournamentId = null,
                fitExportOptionsDialogValues = FitExportOptionSettings(
                    options = EftExportOptions.includeAll
                ),
                regularFitExportOptions = FitExportOptionSettings(
                    options = EftExportOptions.includeAll
                ),
            ),
            file = null,
        )
    }
}
