package ixlavik.formats

import ixlavik.storage.StoredFit

/**
 * The fits read from another program's storage, and the remote effects between them.
 */
data class FitsImportResult(
    val totalFitsAttempted: Int,
    val successfulImports: List<StoredFit>,
    val remoteCommandFitEffects: List<ImportedRemoteFitEffect>,
    val remoteBonusEffects: List<ImportedRemoteFitEffect>,
    val remoteAttackEffects: List<ImportedRemoteFitEffect>,
    val unsuccessfulImports: List<UnloadedFit>,
)

/**
 * A fit that couldn't be read.
 */
data class UnloadedFit(val name: String, val shipName: String)

/**
 * [count] copies of [affectingFit] affecting [affectedFit].
 */
data class ImportedRemoteFitEffect(
    val affectingFit: StoredFit,
    val affectedFit: StoredFit,
    val count: Int,
    val active: Boolean,
)
