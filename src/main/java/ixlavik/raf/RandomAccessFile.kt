package ixlavik.raf

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path
import kotlinx.io.readByteArray

/**
 * A file read and written at given positions through kotlinx.io sinks and sources.
 */
class RandomAccessFile(path: Path, mode: Mode) {

    enum class Mode(val javaMode: String) {
        READ_WRITE("rw"),
    }

    private val file = java.io.RandomAccessFile(path.toString(), mode.javaMode)

    /**
     * The position right after the bytes last written by [writeAt] or consumed by [readAt].
     */
    var position: Long = 0
        private set

    fun length(): Long = file.length()

    fun setLength(length: Long) = file.setLength(length)

    /**
     * Forces the written bytes to the storage device.
     */
    fun sync() = file.fd.sync()

    fun close() = file.close()

    /**
     * Writes at [position] what [block] writes into its sink.
     */
    fun writeAt(position: Long, block: Sink.() -> Unit) {
        val bytes = Buffer().apply(block).readByteArray()
        file.seek(position)
        file.write(bytes)
        this.position = position + bytes.size
    }

    /**
     * Runs [block] on a source of the bytes from [position] to the end of the file.
     */
    fun <R> readAt(position: Long, block: Source.() -> R): R {
        val bytes = ByteArray((file.length() - position).coerceAtLeast(0).toInt())
        file.seek(position)
        file.readFully(bytes)
        val source = Buffer().apply { write(bytes) }
        val result = source.block()
        this.position = position + bytes.size - source.size
        return result
    }
}
