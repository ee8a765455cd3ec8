package ixlavik.utils

import java.util.concurrent.CompletableFuture
import kotlin.reflect.KProperty

/**
 * Suggests the items matching a text typed by the user.
 */
typealias AutoSuggest<T> = suspend (String) -> List<T>

/**
 * Suggests the [items] whose text ([transform]) has, for each word of the query, a word starting
 * with it (ignoring case). Nothing is suggested for a query shorter than [minHitsPerCharacter]
 * characters, except that an empty query suggests all the items when [canBeEmpty]. Items whose text
 * starts with the query come first, then the order of [comparator] (or of [items]).
 */
fun <T> autoSuggest(
    items: Iterable<T>,
    minHitsPerCharacter: Int,
    transform: (T) -> String,
    comparator: Comparator<in T>? = null,
    canBeEmpty: Boolean = false,
): AutoSuggest<T> {
    val entries = items.map { it to transform(it).lowercase().split(' ', '-').filter(String::isNotEmpty) }
    val sortedItems = if (comparator == null) items.toList() else items.sortedWith(comparator)
    return { query ->
        val queryWords = query.lowercase().split(' ', '-').filter(String::isNotEmpty)
        when {
            queryWords.isEmpty() -> if (canBeEmpty) sortedItems else emptyList()
            query.trim().length < minHitsPerCharacter -> emptyList()
            else -> {
                val matching = entries.filter { (_, words) ->
                    queryWords.all { queryWord -> words.any { it.startsWith(queryWord) } }
                }.map { it.first }.toSet()
                sortedItems.filter { it in matching }.sortedBy { !transform(it).startsWith(query.trim(), ignoreCase = true) }
            }
        }
    }
}

/**
 * The suggestions of [source] for which [predicate] is true.
 */
fun <T> filterResults(source: AutoSuggest<T>, predicate: (T) -> Boolean): AutoSuggest<T> =
    { query -> source(query).filter(predicate) }

/**
 * The suggestions of this, followed by those of [other].
 */
operator fun AutoSuggest<*>.plus(other: AutoSuggest<*>): AutoSuggest<Any> =
    { query -> this(query).filterNotNull() + other(query).filterNotNull() }

/**
 * Suggests [items] for an empty (or blank) query, and what this suggests for any other.
 */
fun <T> AutoSuggest<T>.onEmptyQueryReturn(items: () -> List<T>): AutoSuggest<T> =
    { query -> if (query.isBlank()) items() else this(query) }

/**
 * A value computed on a background thread.
 */
class Background<T> internal constructor(internal val future: CompletableFuture<T>)

/**
 * Starts computing [block] on a background thread.
 */
fun <T> onBackgroundThread(block: () -> T) = Background(CompletableFuture.supplyAsync(block))

/**
 * The computed value, waiting for the computation to complete if it hasn't yet.
 */
fun <T> Background<T>.getOrWaitForCompleted(): T = future.join()

operator fun <T> Background<T>.getValue(thisRef: Any?, property: KProperty<*>): T = getOrWaitForCompleted()
