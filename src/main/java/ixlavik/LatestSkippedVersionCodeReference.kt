/*
 * Binds the integer latestSkippedVersionCode of one StoredIxlavikReleasesSettings object so get
 * and set can read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LatestSkippedVersionCodeReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredIxlavikReleasesSettings::class.java,
    "latestSkippedVersionCode",
    "getLatestSkippedVersionCode()I",
    0,
) {
    public override fun get(): Any? = (receiver as StoredIxlavikReleasesSettings).latestSkippedVersionCode

    /**
     * Any Number works, and toInt truncates, so 12.8 stores 12.
     */
    public override fun set(value: Any?) {
        (receiver as StoredIxlavikReleasesSettings).latestSkippedVersionCode = (value as Number).toInt()
    }
}
