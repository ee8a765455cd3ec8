/*
 * Supplies the affecting-module selector row to a grid row, forwarding the selection and cancel
 * callbacks unchanged.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.types.ModuleType

/**
 * The [ModuleSelectorProvider] for selecting affecting modules.
 */
internal object AffectingModuleSelector : ModuleSelectorProvider {
    @Composable
    context(scope: GridScope.GridRowScope)
    override fun content(
        carousel: Carousel<ModuleType>?,
        onModuleSelected: (ModuleType) -> Unit,
        onEditingCancelled: () -> Unit,
    ) {
        with(scope) {
            // Requires a non-null carousel; a null one throws here.
            AffectingModuleSelectorRow(carousel!!, onModuleSelected, onEditingCancelled)
        }
    }
}
