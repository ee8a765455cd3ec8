/*
 * Shows, as one fixed block of text, what the analytics collect and that fits, names and personal
 * information are not collected.
 */
package ixlavik

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Tells what the analytics collect when the user consents.
 */
@Composable
fun CollectedInformationDescription() {
    // trimIndent drops the raw string's shared leading indent and its blank first and last lines,
    // so the text shows flush left.
    Text(
        """
            The information collected is:
            • When the program is started, and its version.
            • The operating system and the screen size.
            • Which of the program's windows and actions are used.
            No fits, names or other personal information are collected.
        """.trimIndent()
    )
}
