/*
 * Binds the bounds property of one StoredWindowSettings object so untyped get and set can read and
 * write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BoundsReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredWindowSettings::class.java,
    "bounds",
    "getBounds()Ltheorycrafter/StoredWindowBounds;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredWindowSettings).bounds

    public override fun set(value: Any?) {
        (receiver as StoredWindowSettings).bounds = value as StoredWindowBounds
    }
}
