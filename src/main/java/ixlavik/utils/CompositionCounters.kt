package ixlavik.utils

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Counts how many times the composables with each tag have been composed; tests provide one to
 * check that an edit recomposes only what it changes.
 */
class CompositionCounters {
    private val counts = mutableMapOf<String, Int>()

    fun recomposed(tag: String) {
        counts[tag] = get(tag) + 1
    }

    operator fun get(tag: String): Int = counts[tag] ?: 0
}

/**
 * The counters the composables report to; null, and nothing is counted, unless provided.
 */
val LocalCompositionCounters = staticCompositionLocalOf<CompositionCounters?> { null }
