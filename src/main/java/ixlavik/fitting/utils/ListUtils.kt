package ixlavik.fitting.utils

/**
 * Maps each element to its index; for repeated elements, the index of the last one.
 */
fun <T> List<T>.associateWithIndex(): Map<T, Int> = withIndex().associate { it.value to it.index }
