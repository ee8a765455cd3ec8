/*
 * Binds latestReleaseVersionCode, a map from String to Int, of one StoredIxlavikReleasesSettings
 * object so untyped get and set can read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNCHECKED_CAST")
internal class LatestReleaseVersionCodeReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredIxlavikReleasesSettings::class.java,
    "latestReleaseVersionCode",
    "getLatestReleaseVersionCode()Ljava/util/Map;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredIxlavikReleasesSettings).latestReleaseVersionCode

    /**
     * Only the Map type is checked at runtime, because key and value types are erased, so
     * mismatched entries pass this cast.
     */
    public override fun set(value: Any?) {
        (receiver as StoredIxlavikReleasesSettings).latestReleaseVersionCode = value as Map<String, Int>
    }
}
