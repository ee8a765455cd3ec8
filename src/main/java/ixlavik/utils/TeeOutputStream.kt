/*
 * Duplicates a byte stream: each write and flush goes to first and then second, so a failure on
 * first stops the call before second sees it, while close uses finally so second is closed even
 * when first's close throws.
 */
package ixlavik.utils

import java.io.OutputStream

/**
 * An output stream writing everything to both [first] and [second].
 */
class TeeOutputStream(private val first: OutputStream, private val second: OutputStream) : OutputStream() {

    override fun write(b: Int) {
        first.write(b)
        second.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        first.write(b, off, len)
        second.write(b, off, len)
    }

    override fun flush() {
        first.flush()
        second.flush()
    }

    override fun close() {
        try {
            first.close()
        } finally {
            second.close()
        }
    }
}
