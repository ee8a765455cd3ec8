package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import compose.utils.setText
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import eve.data.EveData
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFilePicker
import ixlavik.CompositionExportOptionSettings
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.fitting.Fit
import ixlavik.fits.FitHandle
import ixlavik.formats.EftExportOptions
import ixlavik.formats.addImportedFits
import ixlavik.formats.fitsFromXml
import ixlavik.formats.fitsToXml
import ixlavik.formats.toEft
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.ui.shortName
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Copies compositions to the clipboard, as text, and exports their fits to XML files.
 */
class CompositionExporter internal constructor(
    private val clipboard: Clipboard,
    private val snackbarHostState: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {

    internal var compositionToCopyWithOptions: Composition? by mutableStateOf(null)

    /**
     * Copies the composition's text, with the export options of the settings.
     */
    fun copyToClipboard(composition: Composition) {
        val settings = IxlavikContext.settings
        copyToClipboard(composition, settings.compositionExportOptions)
    }

    internal fun copyToClipboard(composition: Composition, options: CompositionExportOptionSettings) {
        val settings = IxlavikContext.settings
        clipboard.setText(compositionText(composition, options, settings.compositionExportTemplates))
        showMessage("Copied ${compositionLabel(composition.tournament)} \"${composition.name}\" to clipboard")
    }

    /**
     * Asks for the export options, keeps them in the settings, and copies the composition's text
     * with them.
     */
    fun copyToClipboardWithOptions(composition: Composition) {
        compositionToCopyWithOptions = composition
    }

    /**
     * Asks for a folder and writes the fits of the composition into an XML file in it.
     */
    fun exportToXml(composition: Composition) {
        coroutineScope.launch {
            val settings = IxlavikContext.settings
            val directory = FileKit.openDirectoryPicker(directory = PlatformFile(settings.lastXmlExportDirectory ?: IxlavikPaths.USER_DESKTOP_DIR))
                ?.file ?: return@launch
            settings.lastXmlExportDirectory = directory
            val file = withContext(Dispatchers.IO) { writeCompositionXml(composition, directory) }
            snackbarHostState.showSnackbar("Exported to ${file.path}")
        }
    }

    private fun showMessage(message: String) {
        coroutineScope.launch { snackbarHostState.showSnackbar(message) }
    }
}

/**
 * An exporter of compositions, which shows its options dialog itself.
 */
@Composable
fun rememberCompositionExporter(): CompositionExporter {
    val clipboard = LocalClipboard.current
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    val exporter = remember(clipboard, snackbarHostState, coroutineScope) {
        CompositionExporter(clipboard, snackbarHostState, coroutineScope)
    }
    exporter.compositionToCopyWithOptions?.let { composition ->
        CopyWithOptionsDialog(
            onCopy = { exporter.copyToClipboard(composition, it) },
            onDismiss = { exporter.compositionToCopyWithOptions = null }
        )
    }
    return exporter
}

@Composable
private fun CopyWithOptionsDialog(onCopy: (CompositionExportOptionSettings) -> Unit, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings
    var options by remember { mutableStateOf(settings.compositionExportOptions) }
    InnerDialog(
        title = "Copy with Options",
        confirmText = "Copy",
        dismissText = "Cancel",
        onConfirm = {
            settings.compositionExportOptions = options
            onCopy(options)
        },
        onDismiss = onDismiss,
    ) {
        @Composable
        fun Option(text: String, value: Boolean, withValue: CompositionExportOptionSettings.(Boolean) -> CompositionExportOptionSettings) =
            CheckboxedText(text, value, onCheckedChange = { options = options.withValue(it) })

        Option("Include inactive ships", options.includeInactiveShips) { copy(includeInactiveShips = it) }
        Option("Include replacement ships", options.includeReplacementShips) { copy(includeReplacementShips = it) }
        Option("Include utilities", options.includeUtilities) { copy(includeUtilities = it) }
        Option("Include note", options.includeNote) { copy(includeNote = it) }
        Option("Use templates (Settings→Tournaments)", options.useTemplates) { copy(useTemplates = it) }
    }
}

/**
 * The ships of the composition that the options include: inactive ships, and the replacements
 * listed past the tournament's composition size, only when asked for.
 */
internal fun Composition.exportedShips(options: CompositionExportOptionSettings): List<Composition.Ship> {
    val compositionSize = tournament.descriptor.rules?.compositionSize
    var fieldedCount = 0
    return ships.filterNotNull().filter { ship ->
        if (!ship.active)
            return@filter options.includeInactiveShips
        val isReplacement = (compositionSize != null) && (fieldedCount >= compositionSize)
        fieldedCount += ship.amountOrOne
        !isReplacement || options.includeReplacementShips
    }
}

private fun Composition.Ship.fit(): Fit? =
    fitId?.let(IxlavikContext.fits::handleById)?.let(IxlavikContext.fits::engineFitOf)

/**
 * The line of a utility in a summary: its count, name and offline count.
 */
internal fun utilitySummaryText(utility: Utility, counts: UtilityCounts) =
    "${counts.online} ${utility.displayName}" + if (counts.offline > 0) " (+${counts.offline} offline)" else ""

private val TemplateToken = Regex("""\$(\w+)(?:\(([^)$]*)\))?\$""")

/**
 * The template with its `$token$`s replaced by [values]; a token's argument (`$token(args)$`) is
 * passed to its value. Unknown tokens are kept as they are.
 */
private fun String.expandTemplate(values: Map<String, (String?) -> String>) = replace(TemplateToken) { match ->
    values[match.groupValues[1]]?.invoke(match.groups[2]?.value) ?: match.value
}

/**
 * The export options of an EFT fit section list such as "charges,cargo".
 */
private fun eftExportOptions(sections: String?): EftExportOptions {
    val names = sections.orEmpty().split(',').map { it.trim().lowercase() }
    return EftExportOptions(
        includeCharges = "charges" in names,
        includeImplants = "implants" in names,
        includeBoosters = "boosters" in names,
        includeCargo = "cargo" in names,
        includeMutations = "mutations" in names,
    )
}

/**
 * The composition as text, with [options]: its name, a line per ship, the utilities and the note,
 * each through its template when the options say to use templates and it has one.
 */
internal fun compositionText(
    composition: Composition,
    options: CompositionExportOptionSettings,
    templates: CompositionExportTemplatesSettings,
): String {
    val eveData = IxlavikContext.eveData
    fun template(template: String) = template.takeIf { options.useTemplates && it.isNotBlank() }
    val ships = composition.exportedShips(options)
    fun plainShipLine(ship: Composition.Ship) = "${ship.amountOrOne}x ${ship.shipType.name}"

    val title = template(templates.titleTemplate)?.expandTemplate(mapOf("compName" to { composition.name }))
        ?: composition.name
    val shipLines = ships.map { ship ->
        val fit = ship.fit()
        val fitName = fit?.let { IxlavikContext.fits.handleOf(it).name }
        template(templates.shipTemplate)?.expandTemplate(
            mapOf(
                "shipCount" to { ship.amountOrOne.toString() },
                "shipName" to { ship.shipType.name },
                "shipShortName" to { ship.shipType.shortName() },
                "fitName" to { fitName.orEmpty() },
                "eftFit" to { sections ->
                    fit?.let { IxlavikContext.fits.handleOf(it).storedFit.toEft(eveData, eftExportOptions(sections)) }.orEmpty()
                },
            )
        ) ?: (plainShipLine(ship) + if (fitName != null) " ($fitName)" else "")
    }
    val utilityLines = if (!options.includeUtilities) emptyList() else {
        val fitsAndAmounts = ships.filter { it.active }.mapNotNull { ship -> ship.fit()?.let { it to ship.amountOrOne } }
        eveData.utilityCounts(fitsAndAmounts, Utility.summaryEntries).map { (utility, counts) ->
            template(templates.utilityTemplate)?.expandTemplate(
                mapOf(
                    "utilityCount" to { counts.online.toString() },
                    "utilityName" to { utility.displayName },
                    "utilitySummary" to { utilitySummaryText(utility, counts) },
                )
            ) ?: utilitySummaryText(utility, counts)
        }
    }
    val note = if (!options.includeNote) "" else {
        template(templates.noteTemplate)?.expandTemplate(
            mapOf(
                "note" to { composition.note },
                "plainShipList" to { ships.joinToString("\n", transform = ::plainShipLine) },
            )
        ) ?: composition.note
    }
    return listOf(
        (listOf(title) + shipLines).joinToString("\n"),
        utilityLines.joinToString("\n"),
        note.trim(),
    ).filter { it.isNotBlank() }.joinToString("\n\n")
}

private val ShipLine = Regex("""^(\d+)\s*x\s+(.+?)(?:\s+\((.*)\))?$""")

/**
 * Reads a composition from text in the form [compositionText] writes without templates: the name
 * on the first line, then a line per ship such as "2x Caracal (Fit name)". Returns null when the
 * text names no ship.
 */
internal fun EveData.parseCompositionText(text: String): Pair<String, List<Composition.Ship>>? {
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val ships = lines.mapNotNull { line ->
        val (amount, shipName, fitName) = ShipLine.matchEntire(line)?.destructured ?: return@mapNotNull null
        val shipType = shipTypeOrNull(shipName) ?: return@mapNotNull null
        val fitHandle = IxlavikContext.fits.handles.firstOrNull { (it.shipTypeId == shipType.itemId) && (it.name == fitName) }
        Composition.Ship(shipType, amount.toInt().takeIf { it != 1 }, fitHandle?.fitId, active = true)
    }
    if (ships.isEmpty()) return null
    val name = lines.first().takeIf { ShipLine.matchEntire(it) == null } ?: "Pasted"
    return name to ships
}

/**
 * Writes the fits of the composition's ships, in the game's XML fittings format, into a file in
 * [directory] named after the composition; returns the file.
 */
internal fun writeCompositionXml(composition: Composition, directory: File): File {
    val fitHandles = composition.ships.mapNotNull { it?.fitId?.let(IxlavikContext.fits::handleById) }.distinct()
    val fileName = composition.name.replace(Regex("""[\\/:*?"<>|]"""), "_")
    return File(directory, "$fileName.xml").also {
        it.writeText(fitsToXml(IxlavikContext.eveData, fitHandles.map(FitHandle::storedFit)))
    }
}

/**
 * Reads the fittings of an XML file in the game's format into new fits, and adds a composition,
 * named after the file, of a ship for each fit.
 */
internal suspend fun importCompositionXml(tournament: Tournament, file: File): Composition {
    val eveData = IxlavikContext.eveData
    val result = withContext(Dispatchers.IO) { fitsFromXml(eveData, file.readText()) }
    val ships = IxlavikContext.fits.addImportedFits(result).map { handle ->
        Composition.Ship(eveData.shipType(handle.shipTypeId), amount = null, fitId = handle.fitId, active = true)
    }
    return tournament.addComposition(file.nameWithoutExtension).also { it.ships = ships }
}

/**
 * Asks for an XML file and imports a composition from it.
 */
internal suspend fun importCompositionFromFile(tournament: Tournament): Composition? {
    val file = FileKit.openFilePicker(type = FileKitType.File("xml"), directory = PlatformFile(IxlavikPaths.USER_DESKTOP_DIR))?.file ?: return null
    return importCompositionXml(tournament, file)
}
