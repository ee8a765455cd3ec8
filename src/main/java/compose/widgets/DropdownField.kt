/*
 * Renders generic single-choice dropdowns in two styles: a filled surface showing the selected
 * label that opens a menu when clicked, and an exposed-menu variant whose anchor is drawn by the
 * caller. Each style has an item-based overload that finds the item's index and forwards it to an
 * index-based overload that does the drawing. Only the open/closed flag lives here; the selection
 * is held by the caller, who must pass the new item or index back after onItemSelected fires, or
 * the label stays the same.
 */
package compose.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import compose.utils.enabled
import compose.utils.withEnabledAlpha

/**
 * The default selectedItem calls items.first(), so an empty list throws unless a selected item is
 * passed. indexOf uses equals and returns the first match, so for items [a, b, a] with a selected,
 * index 0 is used.
 */
@Composable
fun <T> DropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = Any?::toString,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = MaterialTheme.shapes.small
) {
    val index = items.indexOf(selectedItem)
    if (index == -1) {
        throw IllegalArgumentException("selectedItem ($selectedItem) not in list: $items")
    }
    DropdownField(
        items = items,
        selectedIndex = index,
        onItemSelected = onItemSelected,
        itemToString = itemToString,
        modifier = modifier,
        enabled = enabled,
        shape = shape
    )
}

/**
 * selectedIndex must lie in 0 until items.size, or items[selectedIndex] throws when the label is
 * built.
 */
@Composable
fun <T> DropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = Any?::toString,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = MaterialTheme.shapes.small
) {
    // Kept across recompositions of this call site. It is opened by clicking the label and closed
    // by dismissing the menu or picking an item.
    val expanded = remember { mutableStateOf(false) }
    // Width and height in pixels of the label as last laid out, used to make the menu as wide as
    // the label. It stays Size.Zero until the first layout pass.
    var size by remember { mutableStateOf(Size.Zero) }

    // Sets the content alpha from the enabled flag for everything drawn inside.
    CompositionLocalProvider(
        LocalContentAlpha provides ContentAlpha.enabled(enabled)
    ) {
        Box(modifier = modifier) {
            androidx.compose.material.Surface(
                shape = shape,
                color = if (enabled) {
                    MaterialTheme.colors.primary
                } else {
                    MaterialTheme.colors.onSurface.withEnabledAlpha(false)
                }
            ) {
                Text(
                    text = itemToString(items[selectedIndex]),
                    modifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned {
                            // This modifier comes before padding, so the measured size includes
                            // the 12 dp side padding. It runs again whenever the label is laid out
                            // again, so a resized field also resizes its menu.
                            size = it.size.toSize()
                        }
                        .clickable(enabled) { expanded.value = true }
                        .padding(SelectedDropdownItemPadding),
                    color = if (enabled) {
                        MaterialTheme.colors.onPrimary
                    } else {
                        MaterialTheme.colors.onSurface
                    }
                )
            }
            // Converts the measured pixel width to dp at the current density; for example, 600 px
            // at density 2 gives a 300 dp menu.
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier
                    .width(with(LocalDensity.current) { size.width.toDp() })
            ) {
                // The menu is closed before the callback runs, so it still closes even when
                // onItemSelected is null.
                repeat(items.size) { i ->
                    DropdownMenuItem(
                        onClick = {
                            expanded.value = false
                            onItemSelected?.invoke(i, items[i])
                        },
                        contentPadding = DropdownItemPadding
                    ) {
                        Text(itemToString(items[i]))
                    }
                }
            }
        }
    }
}

/**
 * Same lookup and rules as the item-based DropdownField above, but its error message leaves out
 * the item and the list.
 */
@Composable
fun <T> ExposedDropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = Any?::toString,
    selectedItemContent: @Composable (String, Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val index = items.indexOf(selectedItem)
    if (index == -1) {
        throw IllegalArgumentException("selectedItem not in list")
    }
    ExposedDropdownField(
        items = items,
        selectedIndex = index,
        onItemSelected = onItemSelected,
        itemToString = itemToString,
        selectedItemContent = selectedItemContent,
        modifier = modifier
    )
}

/**
 * selectedItemContent gets the selected label and whether the menu is open, and draws the anchor.
 * The box sets expanded through onExpandedChange.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun <T> ExposedDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((Int, T) -> Unit)? = null,
    itemToString: (T) -> String = Any?::toString,
    selectedItemContent: @Composable (String, Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val expanded = remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = modifier
    ) {
        selectedItemContent(itemToString(items[selectedIndex]), expanded.value)
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.exposedDropdownSize(false)
        ) {
            repeat(items.size) { i ->
                DropdownMenuItem(
                    onClick = {
                        expanded.value = false
                        onItemSelected?.invoke(i, items[i])
                    },
                    contentPadding = DropdownItemPadding
                ) {
                    Text(itemToString(items[i]))
                }
            }
        }
    }
}

/**
 * Menu rows have horizontal padding only, with no vertical padding added.
 */
private val DropdownItemPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
/**
 * Adds 8 dp above and below the selected label, making the label taller than the padding given to
 * menu rows.
 */
private val SelectedDropdownItemPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
