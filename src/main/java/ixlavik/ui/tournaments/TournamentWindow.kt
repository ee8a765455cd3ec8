/*
 * Shows the tournament window, only while the window manager's tournament state is Open, and lets
 * the user pick and edit the tournament's compositions. The content is keyed on the tournament id,
 * loads the tournament asynchronously, lists compositions on the left and edits the selected one
 * in the center. Both panels share one snackbar host and one focus requester. The selected
 * composition's action menu offers copying, XML export, a damage graph and
 * applyCrossShipAssistiveEffects. That function reconciles command and friendly remote effects
 * between the fits of active ships inside one save and reports the counts in a snackbar.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.window.WindowPosition
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.utils.OperatingSystem
import compose.utils.hostOs
import compose.widgets.LocalSnackbarHostState
import compose.widgets.ProvideLocalSnackbarHostState
import compose.widgets.SnackbarHostState
import eve.data.EveData
import eve.data.typeid.isCommandBurst
import kotlinx.coroutines.launch
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.fitting.Fit
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.isDoctrines
import ixlavik.tournaments.isRemoteRepairer
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.FitWindowKeyShortcuts
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TitledPanel
import ixlavik.ui.fiteditor.KeyShortcutsIcon
import ixlavik.ui.widgets.DisplayedKeyShortcut
import ixlavik.ui.widgets.KeyShortcutDescription
import ixlavik.ui.widgets.KeyShortcutsTooltip
import ixlavik.ui.widgets.ThreePanelScaffold
import ixlavik.ui.widgets.lowercaseTextShiftMultiplier
import ixlavik.ui.widgets.uppercaseTextShiftMultiplier
import java.util.Locale

/**
 * Tooltip rows for the composition editor's shortcuts; the edit-fit row shows a symbol with no
 * shift on macOS and the text "alt" elsewhere, each followed by "enter".
 */
internal val COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS = listOf(
    KeyShortcutDescription(
        "Edit ship", *arrayOf(
            DisplayedKeyShortcut("enter", shiftMultiplier = lowercaseTextShiftMultiplier),
            DisplayedKeyShortcut("F2", shiftMultiplier = uppercaseTextShiftMultiplier),
        ),
    ),
    KeyShortcutDescription(
        "Edit fit", *arrayOf(
            DisplayedKeyShortcut(
                listOf(
                    if (hostOs == OperatingSystem.MacOS) "\u2325" to 0.0f else "alt" to 0.1f,
                    "enter" to lowercaseTextShiftMultiplier
                ),
            )
        ),
    ),
    KeyShortcutDescription(
        "Clear slot", *arrayOf(
            DisplayedKeyShortcut("del", shiftMultiplier = 0.1f),
            DisplayedKeyShortcut("\u232b", shiftMultiplier = 0.05f),
        )
    ),
    KeyShortcutDescription(
        "Toggle active state", *arrayOf(
            DisplayedKeyShortcut("space", shiftMultiplier = lowercaseTextShiftMultiplier),
            DisplayedKeyShortcut("T", shiftMultiplier = uppercaseTextShiftMultiplier),
        ),
    ),
)

/**
 * Reuses the fit window's copy shortcut, so the same keys copy a fit there and a composition here.
 */
val CopyCompositionToClipboardKeyShortcut = FitWindowKeyShortcuts.copyFitToClipboard

/**
 * Shown next to the "Apply Command and Repair Effects" menu item.
 */
val ApplyCrossFitFriendlyEffectsKeyShortcut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey.E)

/**
 * Composes nothing unless the window manager holds an Open tournament state; that state's settings
 * supply the window's position and size.
 */
@Composable
fun TournamentWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val windowState = windowManager.tournamentWindowState as? TournamentWindowState.Open ?: return
    val tournamentDescriptor = windowState.tournamentDescriptor
    val windowSettings = windowState.windowSettings
    // Stored settings win; the remembered lambdas give the platform default position and the
    // theme's default size as fallbacks, and keep their identity across recompositions.
    val state = rememberWindowStateAndUpdateSettings(
        settings = windowSettings,
        defaultPosition = remember { { WindowPosition.PlatformDefault } },
        defaultSize = remember { { IxlavikTheme.sizes.tournamentWindowDefaultSize } },
    )
    IxlavikWindow(
        onCloseRequest = remember(windowManager) { windowManager::closeTournamentWindow },
        state = state,
        title = tournamentDescriptor.name,
    ) {
        // force recomposition on tournament change in order to reset all state to remove leftover values
        key(tournamentDescriptor.id) {
            TournamentWindowContent(tournamentDescriptor = tournamentDescriptor)
        }

        // Restarts whenever the Open state object or the native window changes, so the watcher
        // always follows the current state.
        LaunchedEffect(windowState, window) {
            watchTournamentWindowState(windowState, window)
        }
        // Runs again for each new descriptor, so choosing another tournament while the window is
        // open brings it forward.
        LaunchedEffect(tournamentDescriptor) {
            window.toFront()
        }
    }
}

@Composable
fun TournamentWindowContent(tournamentDescriptor: TournamentDescriptor) {
    // Stays null until loading finishes, and the left panel shows nothing meanwhile; a new
    // descriptor restarts the load.
    val tournament by produceState<Tournament?>(null, tournamentDescriptor) {
        value = IxlavikContext.tournaments.loadTournament(tournamentDescriptor)
    }
    ProvideLocalSnackbarHostState {
        // The selected composition, or null when nothing is selected; the left panel writes it
        // through the setter.
        val (compSelection, setCompSelection) = remember { mutableStateOf<Composition?>(null) }
        // Keyed on the deleted flag, so when the selected composition gets marked deleted the
        // selection is cleared and the center panel empties.
        LaunchedEffect(compSelection?.deleted) {
            if (compSelection?.deleted == true)
                setCompSelection(null)
        }

        // Shared between panels: the list requests it when the user types through a selection, and
        // the editor receives it through its modifier.
        val compositionEditorFocusRequester = remember { FocusRequester() }
        ThreePanelScaffold(
            modifier = Modifier.fillMaxSize(),
            leftPanel = {
                TitledPanel(
                    title = tournamentDescriptor.compositionsWindowTitle,
                    modifier = Modifier.width(IxlavikTheme.sizes.compositionListWidth),
                    content = {
                        tournament?.let {
                            // Gets only the setter, so it changes the selection without reading
                            // it.
                            CompositionsPanel(
                                tournament = it,
                                compSelection = setCompSelection,
                                onSelectionTypedThrough = { compositionEditorFocusRequester.requestFocus() },
                            )
                        }
                    },
                )
            },
            centerPanel = {
                val comp = compSelection
                if (comp != null) {
                    // Reset all internal composition editor state on composition selection change
                    key(comp) {
                        TitledPanel(
                            title = comp.name,
                            actionsButton = {
                                CompositionActionButton(composition = comp)
                            },
                            content = {
                                Box(modifier = Modifier.fillMaxSize()) {
                                    // Edits from a starting copy; the surrounding key(comp)
                                    // discards its state when another composition is selected.
                                    CompositionEditor(
                                        initialComp = comp,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .focusRequester(compositionEditorFocusRequester),
                                    )
                                    // Overlaid in the bottom-end corner of the editor, inset by
                                    // the theme's edge margins.
                                    KeyShortcutsIcon(
                                        modifier = Modifier
                                            .align(Alignment.BottomEnd)
                                            .padding(
                                                end = IxlavikTheme.spacing.horizontalEdgeMargin,
                                                bottom = IxlavikTheme.spacing.verticalEdgeMargin,
                                            ),
                                    ) {
                                        KeyShortcutsTooltip(COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
                                    }
                                }
                            },
                        )
                    }
                }
            },
            snackbarHostState = LocalSnackbarHostState.current,
        )
    }
}

/**
 * Builds the selected composition's action menu; label text follows compositionLabel, for example
 * "Copy Doctrine" for a doctrines tournament.
 */
@Composable
private fun CompositionActionButton(composition: Composition) {
    val snackbarState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    val compositionExporter = rememberCompositionExporter()
    val compositionLabel = compositionLabel(composition.tournament, capitalized = true)

    ActionsMenuButton(contentDescription = "$compositionLabel Actions") {
        menuItem(
            text = "Copy $compositionLabel",
            icon = { Icon(Icons.Outlined.ContentCopy, contentDescription = null) },
            shortcut = CopyCompositionToClipboardKeyShortcut,
            onClick = { compositionExporter.copyToClipboard(composition) },
        )
        menuItem(
            text = "Copy $compositionLabel with Options…",
            icon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
            shortcut = null,
            onClick = { compositionExporter.copyToClipboardWithOptions(composition) },
        )
        menuItem(
            text = "Export $compositionLabel to XML File…",
            icon = { Icon(Icons.Outlined.FileDownload, contentDescription = null) },
            shortcut = null,
            onClick = { compositionExporter.exportToXml(composition) },
        )
        separator()

        val windowManager = LocalIxlavikWindowManager.current
        // Enabled only if at least one slot holds an active ship that has a fit.
        menuItem(
            text = "$compositionLabel Damage Graph",
            enabled = composition.ships.any { it != null && it.active && it.fitId != null },
            icon = { Icon(Icons.Outlined.BarChart, contentDescription = null) },
            shortcut = null,
            onClick = {
                windowManager.showCompositionDamageGraphWindow(composition)
            },
        )
        separator()

        // Enabled when any ship has a fit, even an inactive one; inactive ships are then skipped
        // inside the applying function.
        menuItem(
            text = "Apply Command and Repair Effects",
            enabled = composition.ships.any { it?.fitId != null },
            icon = { Icon(Icons.Outlined.AutoAwesome, contentDescription = null) },
            shortcut = ApplyCrossFitFriendlyEffectsKeyShortcut,
            onClick = {
                coroutineScope.launch {
                    // Launched in the remembered scope because the function suspends while showing
                    // its snackbar.
                    applyCrossShipAssistiveEffects(IxlavikContext.eveData, composition, snackbarState)
                }
            },
        )
    }
}

/**
 * Set command effects for all of the fit's remote command burst effect sources,
 * and set friendly effects for repairs modules
 * between all the ships in the composition.
 *
 * Inactive ships, and ships that don't have a fit, are ignored.
 */
internal suspend fun applyCrossShipAssistiveEffects(
    data: EveData,
    composition: Composition,
    snackbarState: SnackbarHostState,
) {
    // Data class equality compares both ship and fit, which matters for the set of command effect
    // pairs below.
    data class ShipAndFit(val ship: Composition.Ship, val fit: Fit)

    val fitContext = IxlavikContext.fits

    // Don't even look at inactive ships
    val shipsAndFits = composition.ships.mapNotNull {
        if (it == null || !it.active) null
        else {
            // A ship whose fit id resolves to no handle is dropped like an inactive one.
            val fitHandle = it.fitId?.let(fitContext::handleById) ?: return@mapNotNull null
            ShipAndFit(ship = it, fit = fitContext.engineFitOf(fitHandle))
        }
    }
    // Targets are deduplicated by fit, so each fit receives effects once, while every entry still
    // acts as a source.
    val shipsWithUniqueFits = shipsAndFits.distinctBy { it.fit }
    // A set collapses command pairs repeated by equal entries; the repair list keeps one pair per
    // source entry, because repair counts add up per entry.
    val neededCommandEffects = mutableSetOf<Pair<ShipAndFit, ShipAndFit>>()
    val neededRepairEffects = mutableListOf<Pair<ShipAndFit, ShipAndFit>>()
    for (fromFit in shipsAndFits) {
        // Every module of the source fit is checked for command bursts and remote repairers.
        val remoteModules = fromFit.fit.modules.all
        val applyCommandEffects = remoteModules.any { data.isCommandBurst(it.type) }
        val applyRepairEffects = remoteModules.any { data.isRemoteRepairer(it.type) }

        for (toFit in shipsWithUniqueFits) {
            // Added before the self check, so a fit may also repair itself from its other copies.
            if (applyRepairEffects) {
                neededRepairEffects.add(fromFit to toFit)
            }
            // Fits are compared, so a different entry using the same fit sends no command effect
            // onto its own fit.
            if (toFit.fit == fromFit.fit) {
                // No command effect from a fit onto itself
                continue
            }

            if (applyCommandEffects) {
                neededCommandEffects.add(fromFit to toFit)
            }
        }
    }

    // Counters for the summary snackbar.
    var removedEffectCount = 0
    var addedCommandEffectCount = 0
    var addedRepairEffectCount = 0
    // All removals and additions happen inside this one modify-and-save block.
    fitContext.modifyAndSave {
        // Sums ship amounts per (source fit, target fit). Example: entry A with fit X, amount 2
        // and a repairer, and entry B with fit Y, amount 1: (X, Y) gets 2 and (X, X) gets 2 − 1 =
        // 1.
        val neededRepairEffectCountBySourceAndTargetFit = neededRepairEffects
            .groupingBy { it.first.fit to it.second.fit }
            .fold(initialValue = 0) { acc, it ->
                if (it.first === it.second) {
                    // A ship entry repairing its own fit counts only its other copies (entries are
                    // compared by identity, as two rows may hold equal ships). An entry
                    // with amount 3 gives 2 effects of that fit on itself, and an entry with
                    // amount 1 gives none.
                    acc + it.first.ship.amountOrOne - 1
                } else {
                    acc + it.first.ship.amountOrOne
                }
            }

        // Remove any preexisting assistive effects that are not needed
        for (target in shipsAndFits) {
            // Copied with toList because effects are removed while iterating.
            for (commandEffect in target.fit.remoteEffects.command.allExcludingAuxiliary.toList()) {
                // Any command effect on an active fit whose (source, target) pair is no longer
                // needed is removed.
                val effectIsNeeded = neededCommandEffects.any { needed ->
                    commandEffect.source == needed.first.fit && commandEffect.target == needed.second.fit
                }
                if (!effectIsNeeded) {
                    removeCommandEffect(target.fit, commandEffect)
                    removedEffectCount += 1
                }
            }

            // Targeted repair effects may exist on a single fit from multiple sources, so we must take into account
            // multiple ships with the same fit in the composition
            val existingEffectCountBySourceFit = target.fit.remoteEffects.friendly
                .allExcludingAuxiliary
                .groupingBy { it.source }
                .eachCount()
                .toMutableMap()

            // Removes friendly effects while their source has more than needed, decrementing the
            // running count. Example: 3 effects from X where 1 is needed gives two removals. A fit
            // shared by several entries is visited again, but by then its counts already match.
            for (profileFriendlyEffect in target.fit.remoteEffects.friendly.allExcludingAuxiliary.toList()) {
                // Looked up by the effect's own source and target; pairs with no needed repairs
                // count as zero.
                val neededCount =
                    neededRepairEffectCountBySourceAndTargetFit[profileFriendlyEffect.source to profileFriendlyEffect.target]
                        ?: 0
                val existingCount = existingEffectCountBySourceFit[profileFriendlyEffect.source] ?: 0
                if (existingCount > neededCount) {
                    removeFriendlyEffect(target.fit, profileFriendlyEffect)
                    existingEffectCountBySourceFit[profileFriendlyEffect.source] = existingCount - 1
                    removedEffectCount += 1
                }
            }
        }

        // Add missing assistive effects
        for ((from, to) in neededCommandEffects) {
            // At most one command effect per source is kept on a target.
            val commandEffectExists = to.fit.remoteEffects.command.allExcludingAuxiliary.any { it.source == from.fit }
            if (!commandEffectExists) {
                addCommandEffect(target = to.fit, source = from.fit)
                addedCommandEffectCount += 1
            }
        }

        // The same fit pair can appear once per source entry. Existing effects are recounted each
        // time, so after the first pass the difference is zero or negative, and repeat then runs
        // no times.
        for ((from, to) in neededRepairEffects) {
            val neededRepairEffectCount = neededRepairEffectCountBySourceAndTargetFit[from.fit to to.fit] ?: 0
            // Skips pairs that need nothing, such as a single-copy entry paired with its own fit.
            if (neededRepairEffectCount == 0) continue

            val existingRepairEffectCount = to.fit.remoteEffects.friendly.allExcludingAuxiliary.count {
                it.source == from.fit
            }

            repeat(neededRepairEffectCount - existingRepairEffectCount) {
                addFriendlyEffect(target = to.fit, source = from.fit)
                addedRepairEffectCount += 1
            }
        }
    }

    // Reports the three counts only when something changed; otherwise a fixed message is shown.
    if (addedCommandEffectCount + addedRepairEffectCount + removedEffectCount != 0) {
        snackbarState.showSnackbar(
            """
                $addedCommandEffectCount command effects were applied
                $addedRepairEffectCount repair effects were applied
                $removedEffectCount existing effects were removed
            """.trimIndent(),
        )
    } else {
        snackbarState.showSnackbar("No new effects were applied or removed")
    }
}

/**
 * Gives "doctrine" for doctrines tournaments, else "composition". Capitalizing and pluralizing
 * happen before shortening, so shortening looks at the final length.
 */
fun compositionLabel(
    tournament: Tournament,
    capitalized: Boolean = false,
    plural: Boolean = false,
    shortened: Boolean = false,
): String {
    var compositionName = if (tournament.isDoctrines) "doctrine" else "composition"

    if (capitalized) {
        compositionName = compositionName.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    if (plural) {
        compositionName += "s"
    }

    // Cuts words longer than 8 characters: "Compositions" becomes "Comp." and "doctrines" becomes
    // "doct.", while "doctrine", at exactly 8, stays whole.
    if (shortened && compositionName.length > 8) {
        compositionName = compositionName.take(4) + "."
    }

    return compositionName
}
