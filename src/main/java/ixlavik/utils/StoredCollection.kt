package ixlavik.utils

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path
import ixlavik.raf.RandomAccessFile

/**
 * Generic storage layer for a file-based collection of items
 * @param M User metadata type (can be [Unit])
 * @param T Regular item type
 */
class StoredCollection<M, T>(
    storageFile: Path, private val userMetadataSerializer: Serializer<M>,
    initialUserMetadata: () -> M, userMetadataUpgrader: (M, Int, Sequence<T>) -> M,
    private val itemSerializer: Serializer<T>,
) {
    companion object {
        val UnitSerializer: Serializer<Unit> = object : Serializer<Unit> {
            override fun readItem(input: Source, formatVersion: Int) {}
            override val itemFormatVersion = 0
            override fun writeItem(output: Sink, item: Unit) {}
        }
    }

    /**
     * The file that stores this collection.
     *
     * It's opened on creation and only closed if [close] is called.
     */
    private val file = RandomAccessFile(storageFile, RandomAccessFile.Mode.READ_WRITE)

    /**
     * [StoredCollection] supports the ability to store an arbitrary object "next"
     * to the items in the collection, which is upgraded when the serialization format changes.
     */
    var userMetadata: M
        get() = currentUserMetadata
        set(metadata) {
            currentUserMetadata = metadata
            // User metadata always starts at byte 16, the same offset init reads it from.
            file.writeAt(16L) {
                userMetadataSerializer.writeItem(this, metadata)
            }
        }

    /**
     * Cached current version of [userMetadata].
     */
    private var currentUserMetadata: M

    /**
     * The position at which data starts in the file.
     */
    private var dataPosition: Long

    /**
     * [Entry]s corresponding to previously-read items.
     *
     * Each entry points to one item's data in the file (which may be deleted if applicable).
     * New items are pushed to this list on add.
     *
     * The exception is the "tail" items that have been deleted. As a small performance shortcut,
     * these are removed from the end immediately. Other entries, between non-deleted ones,
     * remain until a "rewrite" operation (read fully, transform, write back).
     */
    private val entries: MutableList<Entry<T>>

    /**
     * An auxiliary buffer to permit to avoid repeated allocations of data when possible (e.g. if reading items in a loop)
     */
    private val auxBuffer = Buffer()

    /**
     * The items contained in this collection.
     */
    fun items(): Sequence<T> = entries.asSequence().mapNotNull { it.item }

    /**
     * Add [items] to this collection.
     */
    fun add(items: Sequence<T>) {
        val currentFileLength = file.length()
        // Entry positions are relative to dataPosition, e.g. length 1000 and dataPosition 40 put
        // the first new entry at 960.
        var lastEnd = currentFileLength - dataPosition
        file.writeAt(currentFileLength) {
            for (item in items) {
                val currentLast = writeEntry(this, item, lastEnd, itemSerializer, auxBuffer)
                lastEnd += currentLast.totalBytes
                entries.add(currentLast)
            }
        }
        // The count is written only after the items, and init reads exactly entryCount entries, so
        // items written before the count is updated are ignored on the next open.
        writeEntryCount(file, entries.size)
        file.sync()
    }

    /**
     * Add [items] to this collection.
     */
    fun add(vararg items: T) {
        add(items.asSequence())
    }

    /**
     * Mark the elements matching [predicate] as deleted, and return the number of deleted elements.
     *
     * @param maxRemoveCount Maximum number of elements to remove,
     * by order of appearance in the file.
     */
    fun removeMatching(maxRemoveCount: Int = Int.MAX_VALUE, predicate: (T) -> Boolean): Int {
        // Lazy, so the predicate runs only up to the match after the limit; already deleted
        // entries are skipped and never counted twice.
        val itemsToDelete = sequence {
            entries.forEachIndexed { index, entry ->
                val item = entry.item ?: return@forEachIndexed
                if (predicate(item)) yield(index)
            }
        }
        var deletedCount = 0
        for (toDeleteIndex in itemsToDelete) {
            if (deletedCount >= maxRemoveCount) break
            val toDeleteEntry = entries[toDeleteIndex]
            // Replacing in place keeps the list size unchanged while the sequence above iterates
            // it.
            entries[toDeleteIndex] = toDeleteEntry.deleted()
            markEntryDeleted(file, dataPosition, toDeleteEntry)
            ++deletedCount
        }

        if (entries.isNotEmpty()) {
            // As a small, cheap improvement without requiring a rewrite, trim deleted items at the
            // end of the file
            val deletedTailEnd = entries.indexOfLast { !it.isDeleted() } + 1
            if (deletedTailEnd < entries.size) {
                val firstTailEntry = entries[deletedTailEnd]
                // Truncates at the start of the first trailing deleted entry, dropping all bytes
                // after the last live item.
                file.setLength(dataPosition + firstTailEntry.position)
                entries.removeTailFrom(deletedTailEnd)
                writeEntryCount(file, entries.size)
            }
        }
        file.sync()

        return deletedCount
    }

    /**
     * Removes the given [item] and returns `true` if it was a member of the collection.
     * If there are several such elements, only one of them is removed.
     */
    fun remove(item: T): Boolean {
        // Matches by equals and stops after the first match.
        return removeMatching(1) { it == item } == 1
    }

    /**
     * Close the underlying [file].
     */
    fun close() {
        file.close()
    }

    /**
     * Structure used to help with handling formats/serialization outside this class.
     */
    interface Serializer<T> {
        fun readItem(input: Source, formatVersion: Int): T
        val itemFormatVersion: Int
        fun writeItem(output: Sink, item: T)
    }

    init {
        val fileLength = file.length()
        // A new, empty file gets a fresh header with the current formats and initial user
        // metadata.
        if (fileLength == 0L) {
            initializeFile(
                file, itemSerializer.itemFormatVersion,
                initialUserMetadata(), userMetadataSerializer
            )
        }

        val metadata = readMetadata(file)
        // Older storage formats are converted before anything else is read.
        if (metadata.storageFormatVersion < 2) {
            println("Upgrading stored collection at $storageFile from version ${metadata.storageFormatVersion} to 2")
            upgrade(
                file, metadata.storageFormatVersion,
                metadata,
                initialUserMetadata, userMetadataSerializer,
            )
        }

		currentUserMetadata = file.readAt(16L) {
            userMetadataSerializer.readItem(this, metadata.userMetadataFormatVersion)
        }
        // Item data directly follows the user metadata, so its start depends on the metadata's
        // serialized size.
        dataPosition = file.position

        entries = ArrayList(metadata.entryCount)
        var lastEnd = 0L
        file.readAt(dataPosition) {
            repeat(metadata.entryCount) {
                val entry = readEntry(this, itemSerializer, metadata.itemFormatVersion, lastEnd, auxBuffer)
                lastEnd += entry.totalBytes
                entries += entry
            }
        }

        // Format changes or leftover deleted entries trigger a full compacting rewrite.
        val requiresRewrite =
            metadata.userMetadataFormatVersion != userMetadataSerializer.itemFormatVersion ||
                metadata.itemFormatVersion != itemSerializer.itemFormatVersion ||
                entries.any { it.isDeleted() }
        if (requiresRewrite) {
            if (metadata.userMetadataFormatVersion != userMetadataSerializer.itemFormatVersion) {
                // The upgrader sees items already decoded with the old item format version.
                currentUserMetadata = userMetadataUpgrader(
                    currentUserMetadata, metadata.userMetadataFormatVersion,
                    this.items()
                )
                file.writeAt(16L) {
                    userMetadataSerializer.writeItem(this, currentUserMetadata)
                }
                // The new metadata may have a different size, so item data now starts at a
                // different position.
                dataPosition = file.position
            }

            // All items are already in memory, so overwriting the file in place loses nothing;
            // live entries are packed to the front.
            var latestSupportedIndex = 0
            lastEnd = 0L
            file.writeAt(dataPosition) {
                entries.forEach { entry ->
                    entry.item?.let {
                        val newEntry = writeEntry(this, it, lastEnd, itemSerializer, auxBuffer)
                        lastEnd += newEntry.totalBytes
                        entries[latestSupportedIndex++] = newEntry
                    }
                }
            }

            // Removes any bytes left beyond the compacted data.
            file.setLength(file.position)
            entries.removeTailFrom(latestSupportedIndex)
            // Written last so the header records the new versions and count only once the data is
            // rewritten.
            writeMetadata(
                file, Metadata(
                    2,
                    itemFormatVersion = itemSerializer.itemFormatVersion,
                    entryCount = entries.size,
                    userMetadataFormatVersion = userMetadataSerializer.itemFormatVersion,
                )
            )
            file.sync()
        }
    }
}
