/*
 * Binds the boolean notifyOnNewRelease of one StoredIxlavikReleasesSettings object so generic code
 * can read and toggle it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class NotifyOnNewReleaseReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredIxlavikReleasesSettings::class.java,
    "notifyOnNewRelease",
    "getNotifyOnNewRelease()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredIxlavikReleasesSettings).notifyOnNewRelease

    /**
     * Null or a non-Boolean throws on the cast and the flag keeps its value.
     */
    public override fun set(value: Any?) {
        (receiver as StoredIxlavikReleasesSettings).notifyOnNewRelease = value as Boolean
    }
}
