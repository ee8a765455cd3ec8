/*
 * Builds the tournament settings screen: an active-tournament picker, a checkbox for tagging new
 * fits, and editors for the composition export templates. Nothing is kept in local state; each
 * control reads its value from IxlavikContext.settings while composing and writes changes straight
 * back, so the screen updates when the settings change. The active descriptor is read once at the
 * top and passed down, so the picker, the checkbox label and its enabled flag all use the same
 * value.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.utils.VSpacer
import compose.widgets.DropdownField

import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.CheckboxedText

@Composable
fun TournamentSettingsPane() {
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxlarge),
        horizontalAlignment = Alignment.Start
    ) {
        // Read once here so that the picker and the checkbox below cannot disagree about which
        // tournament is active.
        val activeTournamentDescriptor = IxlavikContext.tournaments.activeTournamentDescriptor
        ActiveTournamentSection(activeTournamentDescriptor)
        // The example tag is added to the label only when a tournament is active, and the same
        // null check is passed as the third argument, so the checkbox's setting is tied to whether
        // a tournament is chosen.
        CheckboxedText("Tag new fits with the active tournament" + (if (activeTournamentDescriptor != null) " (e.g. #${activeTournamentDescriptor.suggestedFitTag})" else ""), IxlavikContext.settings.suggestTournamentFitTagForNewFits, activeTournamentDescriptor != null)
        CompositonExportTemplatesSection()
    }
}

@Composable
private fun ActiveTournamentSection(activeTournamentDescriptor: TournamentDescriptor?) {
    // Null is put first so the dropdown offers a "None" entry that clears the active tournament.
    // The other entries follow the iteration order of tournamentDescriptorById.values. remember
    // builds the list only once, so descriptors added to the map later are not shown here.
    val tournamentDescriptors = remember { buildList<TournamentDescriptor?> { add(null); addAll(tournamentDescriptorById.values) } }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Active Tournament", style = IxlavikTheme.textStyles.mediumHeading)
        VSpacer(IxlavikTheme.spacing.xsmall)
        DropdownField(
            items = tournamentDescriptors,
            selectedItem = activeTournamentDescriptor,
            onItemSelected = { _, descriptor -> IxlavikContext.settings.activeTournamentId = descriptor?.id },
            itemToString = { it?.name ?: "None" },
            modifier = Modifier.width(200.dp)
        )
        VSpacer(IxlavikTheme.spacing.small)
        Text("Active tournament will affect the following:", style = IxlavikTheme.textStyles.detailedText())
        VSpacer(IxlavikTheme.spacing.xxxsmall)
        Text("""
            • Only tournament-legal ships will appear in the "New Fit" dialog.
            • Only tournament-legal items (e.g. modules) will be suggested for completion in the fit editor.
            • Illegal items, or combinations of items that are illegal, will be highlighted in red in the fit editor.
            • Tournament-appropriate charges (e.g. ammo) will be auto-loaded into new modules.
            • "Pack Cargohold for Battle" dialog will not suggest tournament-inappropriate items.  
        """.trimIndent(), style = IxlavikTheme.textStyles.detailedText())
    }
}

@Composable
private fun CompositonExportTemplatesSection() {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Composition Export Templates", style = IxlavikTheme.textStyles.mediumHeading)
        VSpacer(IxlavikTheme.spacing.larger)
        // Each editor gets a getter for one template field and a lambda that copies the whole
        // settings object with just that field replaced.
        CompositionExportTemplateSettingEditor(
            "Title Template",
            listOf("compName" to "Composition name"),
            CompositionExportTemplatesSettings::titleTemplate,
            { templates, newTemplateValue -> templates.copy(titleTemplate = newTemplateValue) }
        )
        CompositionExportTemplateSettingEditor(
            "Ship Template",
            listOf(
                "shipCount" to "Number of identical ships in the composition",
                "shipName" to "Ship name",
                "shipShortName" to "Short ship name",
                "fitName" to "Name of the associated fit",
                "eftFit(sections)" to "EFT export of the associated fit, where 'sections' specifies which sections to include via a comma-separated list of 'charges', 'implants', 'boosters', 'cargo' and 'mutations'"
            ),
            CompositionExportTemplatesSettings::shipTemplate,
            { templates, newTemplateValue -> templates.copy(shipTemplate = newTemplateValue) }
        )
        CompositionExportTemplateSettingEditor(
            "Utility Template",
            listOf(
                "utilityCount" to "Number of utilities of the corresponding kind",
                "utilityName" to "Utility name",
                "utilitySummary" to "Utility summary"
            ),
            CompositionExportTemplatesSettings::utilityTemplate,
            { templates, newTemplateValue -> templates.copy(utilityTemplate = newTemplateValue) }
        )
        CompositionExportTemplateSettingEditor(
            "Notes Template",
            listOf(
                "note" to "Composition note",
                "plainShipList" to "Plain list of ships"
            ),
            CompositionExportTemplatesSettings::noteTemplate,
            { templates, newTemplateValue -> templates.copy(noteTemplate = newTemplateValue) }
        )
    }
}

@Composable
private fun CompositionExportTemplateSettingEditor(
    label: String,
    replacementTokens: List<Pair<String, String>>,
    template: (CompositionExportTemplatesSettings) -> String,
    templatesWithUpdatedTemplate: (CompositionExportTemplatesSettings, String) -> CompositionExportTemplatesSettings
) {
    // The text field has no local buffer: its value is re-read from the settings on every
    // composition, so it shows whatever is stored.
    val templateValue = template(IxlavikContext.settings.compositionExportTemplates)
    IxlavikTheme.TextField(
        value = templateValue,
        onValueChange = { IxlavikContext.settings.compositionExportTemplates = templatesWithUpdatedTemplate(IxlavikContext.settings.compositionExportTemplates, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        minLines = 2
    )
    VSpacer(IxlavikTheme.spacing.xxxsmall)
    Text(
        replacementTokens.joinToString(separator = "\n") { (key, description) -> "\u2022 \$$key$: $description" },
        style = IxlavikTheme.textStyles.detailedText()
    )
    VSpacer(IxlavikTheme.spacing.larger)
}
