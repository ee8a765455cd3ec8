package ixlavik.utils

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import ixlavik.raf.RandomAccessFile

// The file layout of a StoredCollection (storage format version 2):
// a header of four Ints (storage format version, item format version, entry count, user metadata
// format version), the user metadata from byte 16, then the entries. Each entry is an Int with the
// size of the item's bytes, a deleted-flag byte and the item's bytes.

private const val ENTRY_COUNT_POSITION = 8L
private const val ENTRY_HEADER_BYTES = 5L

/**
 * The header of a stored collection's file.
 */
internal class Metadata(
    val storageFormatVersion: Int,
    val itemFormatVersion: Int,
    val entryCount: Int,
    val userMetadataFormatVersion: Int,
)

/**
 * One item's place in the file; [position] is relative to the start of the item data. A deleted
 * entry has no [item].
 */
internal class Entry<T>(val position: Long, val totalBytes: Long, val item: T?) {
    fun isDeleted() = item == null
    fun deleted() = Entry<T>(position, totalBytes, null)
}

internal fun readMetadata(file: RandomAccessFile): Metadata = file.readAt(0L) {
    Metadata(readInt(), readInt(), readInt(), readInt())
}

internal fun writeMetadata(file: RandomAccessFile, metadata: Metadata) {
    file.writeAt(0L) {
        writeInt(metadata.storageFormatVersion)
        writeInt(metadata.itemFormatVersion)
        writeInt(metadata.entryCount)
        writeInt(metadata.userMetadataFormatVersion)
    }
}

internal fun <M> initializeFile(
    file: RandomAccessFile,
    itemFormatVersion: Int,
    initialUserMetadata: M,
    userMetadataSerializer: StoredCollection.Serializer<M>,
) {
    writeMetadata(file, Metadata(2, itemFormatVersion, 0, userMetadataSerializer.itemFormatVersion))
    file.writeAt(16L) {
        userMetadataSerializer.writeItem(this, initialUserMetadata)
    }
}

/**
 * Storage format version 2 is the first this program writes; files of earlier versions can't be
 * read.
 */
internal fun <M> upgrade(
    file: RandomAccessFile,
    fromStorageFormatVersion: Int,
    metadata: Metadata,
    initialUserMetadata: () -> M,
    userMetadataSerializer: StoredCollection.Serializer<M>,
): Nothing = throw UnsupportedOperationException("Unsupported storage format version $fromStorageFormatVersion")

internal fun <T> readEntry(
    source: Source,
    serializer: StoredCollection.Serializer<T>,
    itemFormatVersion: Int,
    position: Long,
    auxBuffer: Buffer,
): Entry<T> {
    val size = source.readInt()
    val deleted = source.readByte() != 0.toByte()
    auxBuffer.clear()
    source.readTo(auxBuffer, size.toLong())
    val item = if (deleted) null else serializer.readItem(auxBuffer, itemFormatVersion)
    auxBuffer.clear()
    return Entry(position, ENTRY_HEADER_BYTES + size, item)
}

internal fun <T> writeEntry(
    sink: Sink,
    item: T,
    position: Long,
    serializer: StoredCollection.Serializer<T>,
    auxBuffer: Buffer,
): Entry<T> {
    auxBuffer.clear()
    serializer.writeItem(auxBuffer, item)
    val size = auxBuffer.size
    sink.writeInt(size.toInt())
    sink.writeByte(0)
    sink.write(auxBuffer, size)
    return Entry(position, ENTRY_HEADER_BYTES + size, item)
}

internal fun writeEntryCount(file: RandomAccessFile, count: Int) {
    file.writeAt(ENTRY_COUNT_POSITION) { writeInt(count) }
}

internal fun <T> markEntryDeleted(file: RandomAccessFile, dataPosition: Long, entry: Entry<T>) {
    file.writeAt(dataPosition + entry.position + 4) { writeByte(1) }
}

internal fun <E> MutableList<E>.removeTailFrom(index: Int) {
    subList(index, size).clear()
}
