/*
 * Small adapters from Java streams and kotlinx-io paths to the standard Java types.
 */
package ixlavik.utils

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

fun InputStream.data() = DataInputStream(this)

fun OutputStream.data() = DataOutputStream(this)

fun Path.toFile() = File(toString())

/**
 * A path that doesn't exist gives no metadata, so it counts as not a directory.
 */
fun Path.isDirectory() = SystemFileSystem.metadataOrNull(this)?.isDirectory == true
