/*
 * Adds two factory functions to the ItemSelectionTextFieldProvider companion. Each returns an
 * anonymous provider that keeps the given label and placeholder, and on every Provide call passes
 * the value, change callback, modifier and read-only flag on to a themed text field composable.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

/**
 * The desktop plain text field provider. Every field it provides is single-line,
 * whatever label and placeholder are given.
 */
fun ItemSelectionTextFieldProvider.Companion.TextField(
	label: @Composable (() -> Unit)?,
	placeholder: @Composable (() -> Unit)?
): ItemSelectionTextFieldProvider = object: ItemSelectionTextFieldProvider {
	@Composable
	override fun Provide(
		value: TextFieldValue,
		onValueChange: (TextFieldValue) -> Unit,
		modifier: Modifier,
		readOnly: Boolean
	) {
		IxlavikTheme.TextField(
			value = value,
			onValueChange = onValueChange,
			modifier = modifier,
			readOnly = readOnly,
			label = label,
			placeholder = placeholder,
			singleLine = true
		)
	}
}

/**
 * The outlined counterpart of the plain provider, also always single-line. Label and placeholder
 * are captured once when the provider is built, so showing different ones needs a new provider.
 */
fun ItemSelectionTextFieldProvider.Companion.OutlinedTextField(
	label: @Composable (() -> Unit)?,
	placeholder: @Composable (() -> Unit)?
): ItemSelectionTextFieldProvider = object: ItemSelectionTextFieldProvider {
	@Composable
	override fun Provide(
		value: TextFieldValue,
		onValueChange: (TextFieldValue) -> Unit,
		modifier: Modifier,
		readOnly: Boolean
	) {
		IxlavikTheme.OutlinedTextField(
			value = value,
			onValueChange = onValueChange,
			modifier = modifier,
			readOnly = readOnly,
			label = label,
			placeholder = placeholder,
			singleLine = true
		)
	}
}
