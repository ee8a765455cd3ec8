/*
 * Checks that a stored collection of strings keeps its items across reopening and doesn't keep the
 * bytes of removed ones. An item removed in the middle is marked deleted and one at the end is cut
 * off; after a further opening, the file is as long as one written fresh with the same items.
 */
package ixlavik.utils

import ixlavik.storage.storedCollection
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.io.TempDir

class StoredCollectionTest {

    @TempDir
    lateinit var dir: Path

    private fun open(name: String) = storedCollection(kotlinx.io.files.Path(dir.resolve(name).toString()), String.serializer())

    @Test
    fun `items added and removed are read back after reopening, without the removed ones' bytes`() {
        open("items.dat").apply {
            add("a", "b", "c", "d")
            remove("b")  // in the middle: marked deleted
            removeMatching { it == "d" }  // at the end: cut off
            close()
        }
        open("items.dat").apply {
            assertEquals(listOf("a", "c"), items().toList())
            add("e")
            close()
        }
        open("compact.dat").apply { add("a", "c", "e"); close() }

        // Opened once more with no change, the file holding the marked item ends up the same
        // length as compact.dat, so that item's bytes aren't kept.
        assertEquals(listOf("a", "c", "e"), open("items.dat").apply { close() }.items().toList())
        assertEquals(File(dir.toFile(), "compact.dat").length(), File(dir.toFile(), "items.dat").length())
    }
}
