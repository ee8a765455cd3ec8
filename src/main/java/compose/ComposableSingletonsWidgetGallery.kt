package compose

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import compose.utils.requestFocusWhenMousePressed
import compose.widgets.HeaderRowScope
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import compose.widgets.VerticallyScrollableBoxScope
import compose.widgets.expandCollapseWithKeys
import compose.widgets.moveSelectionWithKeys

/**
 * Each lambda is held in a val of this object, so the same instance is reused on every
 * recomposition.
 */
object ComposableSingletonsWidgetGallery {
    private val lambda1: @Composable (HeaderRowScope) -> Unit = { rowScope ->
        with(rowScope) {
            // The bold style applies only to the header cells inside this provider.
            CompositionLocalProvider(LocalTextStyle provides TextStyle(fontWeight = FontWeight.Bold)) {
                TextCell(0, "No.")
                TextCell(1, "Name")
                TextCell(2, "Age")
                TextCell(3, "Net Worth")
                TextCell(4, "Nationality")
                TextCell(5, "Source of wealth")
            }
        }
    }

    private val lambda2: @Composable (VerticallyScrollableBoxScope) -> Unit = { boxScope ->
        with(boxScope) {
            // A node belongs under this one when its number starts with this node's digits
            val state = remember { TreeListState<Int> {
                val thisNumber = value
                val itNumber = when (it) {
                    is TreeListNode.Inner -> it.value
                    is TreeListNode.Leaf -> it.value
                }
                // This compares decimal digits, not numbers: 12 matches 12, 123 and 1299 but not
                // 21. A node also matches itself.
                itNumber.toString().startsWith(thisNumber.toString()) } }

            TreeList(
                state = state,
                nodes = (1..9).map { TreeListNode.Inner(it) },
                getNodesForParent = remember { { parent: Int -> (1..9).map {
                        // Children of values above 1000 are leaves, so the tree stops at five
                        // digits: parent 1234 gets leaves 12341 to 12349, while parent 123 gets
                        // inner nodes 1231 to 1239.
                        if(parent > 1000) TreeListNode.Leaf(parent * 10 + it)
                        else TreeListNode.Inner(parent * 10 + it)
                    } } },
                inner = { inner, level, isExpanded ->
                    TreeListitem(state, inner, inner.value, level, isExpanded)
                },
                leaf = { leaf, level ->
                    TreeListitem(state, leaf, leaf.value, level)
                },
                modifier = Modifier
                    .verticalScroll(scrollState)
                    .requestFocusWhenMousePressed()
                    .moveSelectionWithKeys(state, remember { { 9 } })
                    .expandCollapseWithKeys(state)
            )
        }
    }

    /**
     * The content gets at most 280 dp of height, so a long list scrolls instead of growing.
     */
    private val lambda3: @Composable (List<String>, @Composable (Modifier) -> Unit) -> Unit = { matches, content ->
        content(Modifier.heightIn(max = 280.dp))
    }

    /**
     * This is a single-line field with autocorrect off.
     */
    private val lambda4: @Composable (TextFieldValue, (TextFieldValue) -> Unit, Modifier) -> Unit = { value, onValueChange, modifier ->
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false
            ),
            singleLine = true
        )
    }

}
