/*
 * Wraps the lastXmlExportDirectory setting of one StoredSettings as a mutable property reference,
 * so it can be passed as a KMutableProperty0.
 */
package ixlavik

import java.io.File

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastXmlExportDirectoryReference(receiver: Any?) : MutablePropertyReference0Impl(
	receiver,
	StoredSettings::class.java,
	"lastXmlExportDirectory",
	"getLastXmlExportDirectory()Ljava/io/File;",
	0
) {
	override fun get() = (receiver as StoredSettings).lastXmlExportDirectory
	/**
	 * A null or non-File value throws at the cast.
	 */
	override fun set(value: Any?) {
		(receiver as StoredSettings).lastXmlExportDirectory = (value as File)
	}
}
