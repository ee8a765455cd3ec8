package compose

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * The text style in effect at this point of the composition.
 */
@Composable
fun localTextStyle(): TextStyle = LocalTextStyle.current
