/*
 * Wraps an Iterable so that each element passes through transform lazily, once per next call, with
 * no new collection built.
 */
package ixlavik.fitting.utils

private class TransformingIterable<T : Any, R : Any>(val original: Iterable<T>, val transform: (T) -> R) :
    Iterable<R> {
    override fun iterator() = object : Iterator<R> {
        val originalIterator = original.iterator()
        override fun hasNext() = originalIterator.hasNext()
        override fun next(): R = transform(originalIterator.next())
    }
}
