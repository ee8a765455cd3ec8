/*
 * Binds the double virtualFitScanResolution of one StoredLockTimeGraphSettings object so get and
 * set can read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class VirtualFitScanResolutionReference(
    receiver: Any?
) : MutablePropertyReference0Impl(
    receiver,
    StoredLockTimeGraphSettings::class.java,
    "virtualFitScanResolution",
    "getVirtualFitScanResolution()D",
    0
) {
    public override fun get(): Any? = (receiver as StoredLockTimeGraphSettings).virtualFitScanResolution

    public override fun set(value: Any?) {
        (receiver as StoredLockTimeGraphSettings).virtualFitScanResolution = (value as Number).toDouble()
    }
}
