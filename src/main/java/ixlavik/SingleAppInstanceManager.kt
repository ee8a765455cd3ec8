/*
 * Lets only one copy of an application run by taking an exclusive lock on a file in the temp
 * directory. The first instance opens a loopback server socket on a background thread, writes its
 * port into the lock file and runs the bring-to-front callback when a client asks. A later
 * instance can't get the lock, so it reads the port, sends the command and returns false. A
 * shutdown hook closes the socket and releases the lock.
 */
package ixlavik

import ixlavik.utils.data
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import kotlin.concurrent.thread

object SingleAppInstanceManager {
    /**
     * Written before the port, so a reader can reject a file that lacks this layout.
     */
    private const val LOCK_FILE_MAGIC_NUMBER = 0xC0DE
    private const val PROTOCOL_VERSION = 1
    private const val COMMAND_BRING_TO_FRONT = 1

    private var lockFile: RandomAccessFile? = null
    private var lock: FileLock? = null

    private var serverSocket: ServerSocket? = null
    private var bringToFront: (() -> Unit)? = null

    @Volatile
    private var closed = false

    fun ensureFirstAppInstance(applicationName: String): Boolean {
        val lockFileDesc = File(System.getProperty("java.io.tmpdir"), "$applicationName.lock")
        lockFile = RandomAccessFile(lockFileDesc, "rw")
        // tryLock returns null while another process holds the lock, which marks this run as a
        // later instance.
        lock = lockFile!!.channel.tryLock()

        if (lock == null) {
            try {
                // The holder writes its port from a background thread, so the file can still be
                // empty; readInt then throws EOFException, caught below (the file is closed first).
                val instancePort = try { readPortFromLockFile(lockFile!!) } finally { lockFile?.close() }
                signalExistingInstance(instancePort)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Returns false even when signalling failed, so the caller treats this run as a second
            // instance either way.
            return false
        }

        thread(isDaemon = true) {
            // Port 0 lets the system choose a free port, and binding to loopback keeps it local.
            serverSocket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
            val port = serverSocket!!.localPort
            writePortToLockFile(lockFile!!, port)
            listenToIncomingCommands()
        }

        Runtime.getRuntime().addShutdownHook(thread(start = false) {
            close()
        })

        return true
    }

    fun setBringToFrontCallback(bringToFront: () -> Unit) {
        this.bringToFront = bringToFront
    }

    private fun writePortToLockFile(file: RandomAccessFile, port: Int) {
        // Truncating first leaves the file holding exactly two ints: the magic number, then the
        // port.
        file.setLength(0)
        file.writeInt(LOCK_FILE_MAGIC_NUMBER)
        file.writeInt(port)
        file.fd.sync()
    }

    private fun readPortFromLockFile(file: RandomAccessFile): Int {
        file.seek(0)
        if (file.readInt() != LOCK_FILE_MAGIC_NUMBER) throw IllegalStateException("Corrupt lock file")
        return file.readInt()
    }

    private fun listenToIncomingCommands() {
        while (!closed) {
            try {
                (serverSocket ?: break).accept().use { socket ->
                    val input = socket.getInputStream().data()
                    val version = input.readInt()
                    if (version != PROTOCOL_VERSION) {
                        System.err.println("Received unexpected version number via socket: $version")
                    } else {
                        val command = input.readInt()
                        when (command) {
                            COMMAND_BRING_TO_FRONT -> bringToFront?.invoke()
                            else -> System.err.println("Received unknown command via socket: $command")
                        }
                    }
                }
            } catch (e: Exception) {
                // close sets closed before closing the socket, so the accept failure that follows
                // is not printed.
                if (!closed) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun signalExistingInstance(port: Int) {
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            socket.getOutputStream().data().also {
                it.writeInt(PROTOCOL_VERSION)
                it.writeInt(COMMAND_BRING_TO_FRONT)
                it.flush()
            }
        }
    }

    private fun close() {
        // Makes repeated calls a no-op.
        if (closed) return

        try {
            closed = true
            serverSocket?.close()
            lock?.release()
            lockFile?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
