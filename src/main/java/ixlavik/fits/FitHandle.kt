package ixlavik.fits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.storage.StoredFit

/**
 * A stored fit, which may be loaded into the fitting engine. There is one handle per fit, so
 * handles are compared by identity. Its properties are snapshot state.
 */
class FitHandle internal constructor(val fitId: Int, storedFit: StoredFit) {

    internal var storedFit by mutableStateOf(storedFit)

    val name: String get() = storedFit.name

    val shipTypeId: Int get() = storedFit.shipTypeId

    val tags: List<String> get() = storedFit.tags

    val creationTime: Long get() = storedFit.creationTime

    val lastModifiedTime: Long get() = storedFit.lastModifiedTime

    override fun toString() = "FitHandle($fitId, $name)"
}
