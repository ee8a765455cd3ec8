package ixlavik.utils

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * An offset of [y] downwards only.
 */
fun DpOffsetY(y: Dp) = DpOffset(0.dp, y)

/**
 * The current content colour with the current content alpha.
 */
@Composable
fun localContentColorWithAlpha() = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
