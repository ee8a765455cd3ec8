/*
 * Binds upgradeLane of one StoredIxlavikReleasesSettings object so untyped get and set can read
 * and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class UpgradeLaneReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredIxlavikReleasesSettings::class.java,
    "upgradeLane",
    "getUpgradeLane()Ltheorycrafter/ReleaseType;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredIxlavikReleasesSettings).upgradeLane

    /**
     * Only a ReleaseType is accepted, and null throws because the cast is to a non-null type.
     */
    public override fun set(value: Any?) {
        (receiver as StoredIxlavikReleasesSettings).upgradeLane = value as ReleaseType
    }
}
