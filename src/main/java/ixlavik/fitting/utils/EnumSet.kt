/*
 * Represents a set of enum values as one Long bitmask, with one bit per ordinal. Instances come
 * from buildEnumSet, which checks that the entries fit in 64 bits and runs an initializer that
 * calls add; callers get a read-only Set. Iteration walks the set bits from lowest to highest and
 * maps each ordinal back through allEntries.
 */
package ixlavik.fitting.utils

import kotlin.enums.EnumEntries
import kotlin.enums.enumEntries

class EnumSet<T : Enum<T>>(private val allEntries: EnumEntries<T>) : AbstractSet<T>() {
    companion object {
        inline fun <reified T : Enum<T>> buildEnumSet(initialize: EnumSet<T>.() -> Unit): Set<T> {
            // The limit matters because shl uses only the low six bits of its shift, so ordinal 64
            // would give 1L shl 64 == 1L and collide with ordinal 0.
            require(enumEntries<T>().size <= Long.SIZE_BITS) { "Enum size exceeds ${Long.SIZE_BITS}" }
            return EnumSet(enumEntries<T>()).apply(initialize)
        }

        inline fun <reified T : Enum<T>> of(v: T) = buildEnumSet<T> { add(v) }
        inline fun <reified T : Enum<T>> of(v1: T, v2: T) = buildEnumSet<T> { add(v1); add(v2) }
        inline fun <reified T : Enum<T>> of(v1: T, v2: T, v3: T) = buildEnumSet<T> { add(v1); add(v2); add(v3) }
        inline fun <reified T : Enum<T>> of(v1: T, v2: T, v3: T, v4: T) =
            buildEnumSet<T> { add(v1); add(v2); add(v3); add(v4) }

        inline fun <reified T : Enum<T>> of(v1: T, v2: T, v3: T, v4: T, v5: T) =
            buildEnumSet<T> { add(v1); add(v2); add(v3); add(v4); add(v5) }

        inline fun <reified T : Enum<T>> of(v1: T, v2: T, v3: T, v4: T, v5: T, v6: T) =
            buildEnumSet<T> { add(v1); add(v2); add(v3); add(v4); add(v5); add(v6) }

        inline fun <reified T : Enum<T>> range(min: T, max: T) =
            buildEnumSet<T> {
                val entries = enumEntries<T>()
                // Adds every entry between the two ordinals inclusive, so range(B, D) with
                // ordinals 1..3 adds three entries; if min comes after max the loop is empty and
                // so is the set.
                for (i in min.ordinal..max.ordinal) {
                    add(entries[i])
                }
            }
    }

    // Bit i is set when the entry with ordinal i is in the set
    private var bitmask: Long = 0

    private inline fun flag(entry: T) = 1L shl entry.ordinal

    override val size: Int
        get() = bitmask.countOneBits()

    override fun isEmpty(): Boolean = bitmask == 0L

    fun add(v: T) {
        bitmask = bitmask or flag(v)
    }

    override operator fun contains(element: T): Boolean = (bitmask and flag(element)) != 0L

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        // Starts at the lowest set bit; for bitmask 0b1010 the iterator starts at index 1 and
        // stops after lastIndex 64 - 60 - 1 = 3, and an empty mask gives index 64 and lastIndex
        // -1, so hasNext is false at once.
        var index = bitmask.countTrailingZeroBits()
        val lastIndex = 64 - bitmask.countLeadingZeroBits() - 1

        private fun advance() {
            ++index
            while (index <= lastIndex && ((bitmask and (1L shl index)) == 0L)) {
                ++index
            }
        }

        override fun hasNext() = index <= lastIndex
        override fun next(): T = allEntries[index].also { advance() }
    }
}
