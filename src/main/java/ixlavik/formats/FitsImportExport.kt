package ixlavik.formats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.awtClipboard
import compose.utils.setText
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import ixlavik.FitExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.fits.FitHandle
import ixlavik.fits.FitsContext
import ixlavik.storage.StoredFit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds the imported fits to the fits, with the command and projected effects between them; returns their handles.
 */
suspend fun FitsContext.addImportedFits(result: FitsImportResult): List<FitHandle> {
    val handles = add(result.successfulImports)
    fun fitOf(storedFit: StoredFit) = engineFitOf(handles[result.successfulImports.indexOfFirst { it === storedFit }])
    modifyAndSave {
        for (effect in result.remoteCommandFitEffects)
            setEnabled(addCommandEffect(target = fitOf(effect.affectedFit), source = fitOf(effect.affectingFit)), effect.active)
        for (effect in result.remoteBonusEffects) repeat(effect.count) {
            setEnabled(addFriendlyEffect(target = fitOf(effect.affectedFit), source = fitOf(effect.affectingFit)), effect.active)
        }
        for (effect in result.remoteAttackEffects) repeat(effect.count) {
            setEnabled(addHostileEffect(target = fitOf(effect.affectedFit), source = fitOf(effect.affectingFit)), effect.active)
        }
    }
    return handles
}

/**
 * The import and export actions of the fit list (and the copy actions of the fit editor); the dialogs they open are
 * shown by [rememberFitsImportExport].
 */
class FitsImportExport internal constructor(
    private val coroutineScope: CoroutineScope,
    private val clipboard: Clipboard,
) {

    internal var dialog: (@Composable () -> Unit)? by mutableStateOf(null)

    private val eveData get() = IxlavikContext.eveData

    private val settings get() = IxlavikContext.settings

    private fun dismissDialog() {
        dialog = null
    }

    private fun showMessage(title: String, text: String) {
        dialog = {
            InnerDialog(title = title, confirmText = "OK", dismissText = null, onConfirm = null, onDismiss = ::dismissDialog) {
                Text(text)
            }
        }
    }

    /**
     * Reads fits with [read] and adds them to the fits, then tells what was imported.
     */
    private fun import(read: suspend () -> FitsImportResult?) {
        coroutineScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { read() } ?: return@launch
            } catch (e: Exception) {
                showMessage("Import Failed", e.message ?: e.toString())
                return@launch
            }
            IxlavikContext.fits.addImportedFits(result)
            val failures = result.unsuccessfulImports.joinToString("") { "\n${it.name} (${it.shipName})" }
            showMessage(
                "Import Fits",
                "Imported ${result.successfulImports.size} of ${result.totalFitsAttempted} fits." +
                        if (failures.isEmpty()) "" else "\nCould not import:$failures"
            )
        }
    }

    /**
     * Asks for the Pyfa database and imports its fits.
     */
    fun importFromPyfa() {
        dialog = {
            PyfaDbSelectionDialog(
                onConfirm = { file -> import { loadFitsFromPyfa(eveData, file.file) } },
                onDismiss = ::dismissDialog
            )
        }
    }

    /**
     * Asks for a file, in the game's XML fittings format or in the EFT text format, and imports its fits.
     */
    fun importFromFile() = import {
        FileKit.openFilePicker(FileKitType.File("xml", "txt"), directory = PlatformFile(IxlavikPaths.USER_DESKTOP_DIR))?.let { fitsFromText(eveData, it.file.readText()) }
    }

    /**
     * Imports the fits of the clipboard's text.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun pasteFits() = import {
        val text = runCatching { clipboard.awtClipboard?.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
        fitsFromText(eveData, text ?: throw IllegalArgumentException("The clipboard holds no text"))
    }

    /**
     * Asks for a file and writes the fits to it in the game's XML fittings format.
     */
    fun exportToFile(fits: List<FitHandle>) {
        coroutineScope.launch {
            val directory = PlatformFile(settings.lastXmlExportDirectory ?: IxlavikPaths.USER_DESKTOP_DIR)
            val file = FileKit.openFileSaver(fits.singleOrNull()?.name ?: "fits", "xml", directory)?.file ?: return@launch
            withContext(Dispatchers.IO) { file.writeText(fitsToXml(eveData, fits.map { it.storedFit })) }
            settings.lastXmlExportDirectory = file.absoluteFile.parentFile
        }
    }

    /**
     * Copies the fit to the clipboard in the EFT text format, with the options of the settings.
     */
    fun copyToClipboard(fit: FitHandle) {
        clipboard.setText(fit.storedFit.toEft(eveData, settings.regularFitExportOptions.options))
    }

    /**
     * Asks for the export options and copies the fit to the clipboard in the EFT text format.
     */
    fun copyToClipboardWithOptions(fit: FitHandle) {
        dialog = {
            FitExportOptionsDialog(
                onConfirm = { options -> clipboard.setText(fit.storedFit.toEft(eveData, options)) },
                onDismiss = ::dismissDialog
            )
        }
    }
}

/**
 * The import and export actions; shows the dialog of the last one, if it has one.
 */
@Composable
fun rememberFitsImportExport(): FitsImportExport {
    val coroutineScope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val importExport = remember(coroutineScope, clipboard) { FitsImportExport(coroutineScope, clipboard) }
    importExport.dialog?.invoke()
    return importExport
}

/**
 * Asks which optional sections of the EFT text format to export; starts with, and keeps, the values of the
 * settings' dialog values, and can make them the options of the regular copy.
 */
@Composable
fun FitExportOptionsDialog(onConfirm: (EftExportOptions) -> Unit, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings
    var options by remember { mutableStateOf(settings.fitExportOptionsDialogValues.options) }
    var useForRegularCopy by remember { mutableStateOf(false) }
    InnerDialog(
        title = "Copy Fit with Options",
        confirmText = "Copy",
        dismissText = "Cancel",
        onConfirm = {
            settings.fitExportOptionsDialogValues = FitExportOptionSettings(options)
            if (useForRegularCopy)
                settings.regularFitExportOptions = FitExportOptionSettings(options)
            onConfirm(options)
        },
        onDismiss = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
            CheckboxedText("Charges", options.includeCharges, { options = options.copy(includeCharges = it) })
            CheckboxedText("Implants", options.includeImplants, { options = options.copy(includeImplants = it) })
            CheckboxedText("Boosters", options.includeBoosters, { options = options.copy(includeBoosters = it) })
            CheckboxedText("Cargo", options.includeCargo, { options = options.copy(includeCargo = it) })
            CheckboxedText("Mutations", options.includeMutations, { options = options.copy(includeMutations = it) })
            CheckboxedText("Use these options for the regular copy", useForRegularCopy, { useForRegularCopy = it })
        }
    }
}
