package ixlavik.ui.widgets

/**
 * A value, e.g. "1,200 HP", and what it is, e.g. "shield".
 */
data class ValueWithDescription(val value: String, val description: String)
