package compose

import androidx.compose.runtime.Composable

// Holds composable lambdas used by the widget gallery.
// Each of these private lambdas renders a text item.
object ComposableSingletonsWidgetGalleryKt {
    /**
     * Each lambda is a val on an object, so every use shares one instance.
     */
    private val lambda1511585214: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 1")
    }

    private val lambda_1818174169: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 2")
    }

    private val lambda_2054791994: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 3")
    }

    /**
     * Shows the same "Item 1" label as lambda1511585214.
     */
    private val lambda206271783: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 1")
    }
}
