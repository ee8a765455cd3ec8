/*
 * Imports fits from a Pyfa saved-data SQLite database into StoredFit objects, and offers a dialog
 * for choosing that database file. loadFitsFromPyfa opens one read-only connection, and every
 * loader runs its queries on it; the connection is closed once the import returns. The import
 * first reads the fits list and all module and drone mutator rows in bulk. It then builds each fit
 * with separate per-table queries for modules, drones, cargo, implants, boosters, subsystems and
 * tactical mode. Only after every fit is built are command and projected links resolved, through a
 * map from Pyfa fit ID to imported fit, and projected links are then sorted into bonus and attack
 * effects.
 */
package ixlavik.formats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import compose.widgets.SingleLineText
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.isRegularFile
import eve.data.Effect
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlinx.coroutines.launch
import org.sqlite.SQLiteConfig
import ixlavik.fits.defaultStoredTacticalMode
import ixlavik.fits.defaultSubsystems
import ixlavik.fitting.items.Module
import ixlavik.storage.StoredFit
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.currentTimeMillis

/**
 * Gives the slot of a modules row that has no item, which is an empty slot. Any dummySlot value
 * not listed here yields null. loadFitModules then groups that row under null, which switches the
 * whole fit to its non-sequential path.
 */
private val ModuleSlotTypeByPyfaDummySlot = mapOf(
    1 to ModuleSlotType.LOW,
    2 to ModuleSlotType.MEDIUM,
    3 to ModuleSlotType.HIGH,
    4 to ModuleSlotType.RIG
)

/**
 * Throws IllegalArgumentException from require when the path is missing or is not a regular file.
 * The connection is opened inside use, so it is closed even when loading throws. Returning from
 * inside the use block still closes it before the result reaches the caller.
 */
fun loadFitsFromPyfa(eveData: EveData, dbFile: File): FitsImportResult {
    require(dbFile.exists() && dbFile.isFile) { "Pyfa database file not found: $dbFile" }

    // Configure for read-only access
    val config = SQLiteConfig().apply {
        // Opening read-only means none of the import's statements can alter the user's Pyfa data.
        setReadOnly(true)
    }
    // absoluteFile makes a relative path resolve against the working directory. The read-only
    // setting reaches the driver only through toProperties.
    DriverManager.getConnection("jdbc:sqlite:${dbFile.absoluteFile}", config.toProperties()).use { connection ->
        val (result, duration) = measureTimedValue {
            loadFromPyfa(eveData, connection)
        }
        // The duration is printed in whole milliseconds, for example "Reading fits from Pyfa took
        // 153ms", on standard output.
        println("Reading fits from Pyfa took ${duration.toString(DurationUnit.MILLISECONDS, 0)}")

        return result
    }
}

/**
 * Mutators are read once for the whole database, so each module or drone row only needs a map
 * lookup. Each fit is loaded inside its own try block, so one bad fit is recorded as unloaded and
 * the loop goes on. Remote links are resolved only after the loop, because a link may name a fit
 * that appears later in the fits table.
 */
private fun loadFromPyfa(eveData: EveData, connection: Connection): FitsImportResult {
    val pyfaFits = loadPyfaFits(connection)
    val moduleMutatorsByModuleId = loadModuleMutatorsByModuleId(connection)
    val droneMutatorsByDroneGroupId = loadDroneMutatorsByDroneGroupId(connection)

    val storedFits = mutableListOf<StoredFit>()
    // Holds only fits that loaded successfully. Any command or projected link to a fit that failed
    // is therefore dropped later.
    val storedFitsByPyfaId = mutableMapOf<Int, StoredFit>()
    val unsuccessfulImports = mutableListOf<UnloadedFit>()

    for (pyfaFit in pyfaFits) {
        try {
            val storedFit = loadFullFit(eveData, connection, moduleMutatorsByModuleId, droneMutatorsByDroneGroupId, pyfaFit)
            if (storedFit != null) {
                storedFits.add(storedFit)
                storedFitsByPyfaId[pyfaFit.id] = storedFit
            } else {
                // loadFullFit returns null only when shipTypeOrNull found no ship type. The same
                // lookup here therefore falls back to the "Unknown Ship" name.
                unsuccessfulImports.add(UnloadedFit(pyfaFit.name, eveData.shipTypeOrNull(pyfaFit.shipTypeId)?.name ?: "Unknown Ship"))
            }
        } catch (e: Exception) {
            // Any exception from a per-fit query or conversion is printed and counted against this
            // fit alone.
            e.printStackTrace()
            unsuccessfulImports.add(UnloadedFit(pyfaFit.name, eveData.shipTypeOrNull(pyfaFit.shipTypeId)?.name ?: "Unknown Ship"))
        }
    }

    // Both link loaders read whole tables but keep only rows whose two fits are in
    // storedFitsByPyfaId.
    val predefinedCommandFitEffects = loadCommandFits(connection, storedFitsByPyfaId)
    val predefinedProjectedFitEffects = loadProjectedFits(connection, storedFitsByPyfaId)
    // Only projected links are classified. A single link can land in both lists when its source
    // fit carries both assistive and offensive projected effects, or in neither.
    val predefinedRemoteBonusEffects = mutableListOf<ImportedRemoteFitEffect>()
    val predefinedRemoteAttackEffects = mutableListOf<ImportedRemoteFitEffect>()

    // Whether any fitted low, medium or high slot module matches the predicate
    fun StoredFit.anyModules(predicate: (StoredFit.StoredModule) -> Boolean): Boolean {
        // Only the low, medium and high racks are checked; the rig rack is not. Null entries are
        // empty slots and never match.
        return lowSlotRack.any { it != null && predicate(it) }
            || medSlotRack.any { it != null && predicate(it) }
            || highSlotRack.any { it != null && predicate(it) }
    }

    // Whether any effect of the fit's modules or drones matches the predicate
    fun StoredFit.anyEffects(predicate: (Effect) -> Boolean): Boolean {
        // Looks up each type with the non-null lookups, relying on the item IDs having come from
        // successful lookups during import.
        return anyModules { module ->
            eveData.moduleType(module.itemId).effectReferences.any { predicate(eveData.effects[it]) }
        } || droneGroups.any { droneGroup ->
            eveData.droneType(droneGroup.droneTypeId).effectReferences.any { predicate(eveData.effects[it]) }
        }
    }

    // Classification looks only at the affecting (source) fit, never at the affected fit.
    for (effect in predefinedProjectedFitEffects) {
        if (effect.affectingFit.anyEffects { it.isProjected && it.isAssistive }) {
            predefinedRemoteBonusEffects.add(effect)
        }
        if (effect.affectingFit.anyEffects { it.isProjected && it.isOffensive }) {
            predefinedRemoteAttackEffects.add(effect)
        }
    }

    // totalFitsAttempted counts every fits row, so it equals the successful count plus the
    // unsuccessful count.
    return FitsImportResult(
        totalFitsAttempted = pyfaFits.size,
        successfulImports = storedFits,
        remoteCommandFitEffects = predefinedCommandFitEffects,
        remoteBonusEffects = predefinedRemoteBonusEffects,
        remoteAttackEffects = predefinedRemoteAttackEffects,
        unsuccessfulImports = unsuccessfulImports
    )
}

/**
 * Closes both the ResultSet and the Statement after the block, even when it throws. The block must
 * therefore finish reading rows before it returns.
 */
private inline fun <T> Connection.useResultRows(query: String, block: (ResultSet) -> T): T {
    return createStatement().use { statement ->
        statement.executeQuery(query).use { rs ->
            block(rs)
        }
    }
}

/**
 * Reads the current row only; the caller must already have advanced it with next().
 */
private fun getPyfaFit(rs: ResultSet): PyfaFit {
    return PyfaFit(
        id = rs.getInt("ID"),
        name = rs.getString("name"),
        shipTypeId = rs.getInt("shipID")
    )
}

/**
 * No ORDER BY is used, so fits come back in whatever order SQLite returns them.
 */
private fun loadPyfaFits(connection: Connection): List<PyfaFit> {
    val query = "SELECT ID, name, shipID FROM fits"

    return buildList {
        connection.useResultRows(query) { rs ->
            while (rs.next()) {
                add(getPyfaFit(rs))
            }
        }
    }
}

private fun getPyfaMutator(rs: ResultSet): PyfaMutator {
    return PyfaMutator(
        attrId = rs.getInt("attrID"),
        value = rs.getDouble("value")
    )
}

/**
 * Keyed by the modules row ID, not by the module's item type.
 */
private fun loadModuleMutatorsByModuleId(connection: Connection): Map<Int, List<PyfaMutator>> {
    return loadMutatorsByItemId(connection, "mutators", "moduleID")
}

/**
 * Keyed by the drones row groupID, which loadFitDrones reads as well.
 */
private fun loadDroneMutatorsByDroneGroupId(connection: Connection): Map<Int, List<PyfaMutator>> {
    return loadMutatorsByItemId(connection, "mutatorsDrones", "groupID")
}

/**
 * The table and column names are spliced into the SQL text, and the callers pass only fixed
 * literals. Rows are grouped by item ID in the order they are read. For example, rows (5, 20, 1.1)
 * and (5, 30, 0.9) give {5: [attr 20 → 1.1, attr 30 → 0.9]}.
 */
private fun loadMutatorsByItemId(connection: Connection, tableName: String, itemIdColumnName: String): Map<Int, List<PyfaMutator>> {
    val query = """
        SELECT $itemIdColumnName, attrID, value
        FROM $tableName 
    """

    // Built with mutable lists so getOrPut can append, then returned as read-only List values.
    return buildMap<Int, MutableList<PyfaMutator>> {
        connection.useResultRows(query) { rs ->
            while (rs.next()) {
                val itemId = rs.getInt(itemIdColumnName)
                getOrPut(itemId) { mutableListOf() }.add(getPyfaMutator(rs))
            }
        }
    }
}

/**
 * Returns null only for an unknown ship type; a failing query throws instead. Subsystems and
 * tactical mode are loaded only for ships that use them, and are null otherwise. A missing or
 * unknown tactical mode falls back to the ship's default.
 */
private fun loadFullFit(
    eveData: EveData,
    connection: Connection,
    moduleMutatorsByModuleId: Map<Int, List<PyfaMutator>>,
    droneMutatorsByDroneGroupId: Map<Int, List<PyfaMutator>>,
    pyfaFit: PyfaFit
): StoredFit? {
    val shipType = eveData.shipTypeOrNull(pyfaFit.shipTypeId)
        ?: return null
    val modulesBySlotType = loadFitModules(eveData, connection, moduleMutatorsByModuleId, pyfaFit)
    val drones = loadFitDrones(eveData, connection, droneMutatorsByDroneGroupId, pyfaFit)
    val cargo = loadFitCargo(eveData, connection, pyfaFit)
    val implants = loadFitImplants(eveData, connection, pyfaFit)
    val boosters = loadFitBoosters(eveData, connection, pyfaFit)

    val subsystems = if (shipType.usesSubsystems) {
        loadFitSubsystems(eveData, connection, pyfaFit, shipType)
    } else {
        null
    }

    val tacticalMode = if (shipType.hasTacticalModes) {
        loadFitTacticalMode(eveData, connection, pyfaFit) ?: defaultStoredTacticalMode(eveData, shipType)
    } else {
        null
    }

    val projectedModules = loadFitProjectedModules(eveData, connection, moduleMutatorsByModuleId, pyfaFit)
    val projectedDrones = loadFitProjectedDrones(eveData, connection, droneMutatorsByDroneGroupId, pyfaFit)

    // Arguments are positional, so they must follow StoredFit's constructor order. The high,
    // medium, low and rig racks are passed in that order. A slot type with no rows gives an empty
    // rack through orEmpty.
    return StoredFit(
        null,
        currentTimeMillis(),
        currentTimeMillis(),
        pyfaFit.name,
        emptyList(),
        null,
        shipType.itemId,
        null,
        false,
        tacticalMode,
        subsystems,
        modulesBySlotType[ModuleSlotType.HIGH].orEmpty(),
        modulesBySlotType[ModuleSlotType.MEDIUM].orEmpty(),
        modulesBySlotType[ModuleSlotType.LOW].orEmpty(),
        modulesBySlotType[ModuleSlotType.RIG].orEmpty(),
        drones,
        cargo,
        implants,
        boosters,
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        projectedModules,
        projectedDrones,
        emptyList()
    )
}

/**
 * The row ID is used only to find mutators; a module without any gets an empty list. JDBC getInt
 * returns 0 for SQL NULL, which is why 0 means "none" for the charge, base item and mutaplasmid
 * columns.
 */
private fun getPyfaModule(rs: ResultSet, mutatorsByModuleId: Map<Int, List<PyfaMutator>>): PyfaModule {
    val moduleId = rs.getInt("ID")

    return PyfaModule(
        dummySlot = rs.getInt("dummySlot"),
        position = rs.getInt("position"),
        baseModuleTypeId = rs.getInt("itemID"),
        originalBaseModuleTypeId = rs.getInt("baseItemID"),
        state = rs.getInt("state"),
        chargeTypeId = rs.getInt("chargeID"),
        mutaplasmidTypeId = rs.getInt("mutaplasmidID"),
        mutators = mutatorsByModuleId[moduleId] ?: emptyList()
    )
}

/**
 * Returns racks keyed by slot type. In the sequential path each rack keeps nulls for empty or
 * unconvertible rows, so module order matches Pyfa's position order. For example, high rows at
 * position 0 (empty, dummySlot 3) and position 1 (module A) give [null, A]. Because list index
 * follows sort order rather than the position value, positions 0 and 2 still give a two-entry
 * rack.
 */
private fun loadFitModules(
    eveData: EveData,
    connection: Connection,
    mutatorsByModuleId: Map<Int, List<PyfaMutator>>,
    pyfaFit: PyfaFit
): Map<ModuleSlotType, List<StoredFit.StoredModule?>> {
    val query = """
        SELECT ID, itemID, baseItemID, chargeID, state, position, dummySlot, mutaplasmidID
        FROM modules
        WHERE fitID = ? AND projected = 0
    """

    // Only non-projected rows of this fit are read; projected ones go to loadFitProjectedModules.
    val pyfaModules = buildList {
        connection.prepareStatement(query).use { stmt ->
            stmt.setInt(1, pyfaFit.id)

            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    add(getPyfaModule(rs, mutatorsByModuleId))
                }
            }
        }
    }

    // Group by slot type (HIGH, MEDIUM, LOW, RIG)
    val pyfaModulesBySlotType = pyfaModules.groupBy { pyfaModule ->
        if (pyfaModule.baseModuleTypeId == 0) {
            // Without a base module type id, the slot is taken from the dummySlot
            ModuleSlotTypeByPyfaDummySlot[pyfaModule.dummySlot]
        } else {
            // An unknown module type id yields a null slot type. A mutated module's slot is that of
            // the type it was made from.
            eveData.moduleTypeOrNull(pyfaModule.moduleTypeId)?.slotType
        }
    }

    // Modules whose slot type couldn't be determined are grouped under null
    val safeForSequentialMapping = null !in pyfaModulesBySlotType.keys

    // When any row has no slot type, this falls back to a compact form. Racks then keep query
    // order, drop every null, and lose empty-slot placement: the [null, A] example becomes [A].
    return buildMap {
        if (safeForSequentialMapping) {
            // Map each slot's modules in position order, keeping the ones that couldn't be converted
            for ((slotType, modules) in pyfaModulesBySlotType) {
                // The !! cannot fail here, since the null key was ruled out before this branch.
                put(slotType!!, modules.sortedBy { it.position }.map { it.toStoredModule(eveData) })
            }
        } else {
            // Skip modules without a slot type and those that couldn't be converted
            for ((slotType, modules) in pyfaModulesBySlotType) {
                if (slotType != null) {
                    put(slotType, modules.mapNotNull { it.toStoredModule(eveData) })
                }
            }
        }
    }
}

/**
 * Projected modules have no rack, so position and dummySlot are ignored. Rows that do not convert
 * are dropped, and the rest keep query order.
 */
private fun loadFitProjectedModules(
    eveData: EveData,
    connection: Connection,
    mutatorsByModuleId: Map<Int, List<PyfaMutator>>,
    pyfaFit: PyfaFit
): List<StoredFit.StoredModule> {
    val query = """
        SELECT ID, itemID, baseItemID, chargeID, state, position, dummySlot, mutaplasmidID
        FROM modules
        WHERE fitID = ? AND projected = 1
    """

    return buildList {
        connection.prepareStatement(query).use { stmt ->
            stmt.setInt(1, pyfaFit.id)

            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    getPyfaModule(rs, mutatorsByModuleId).toStoredModule(eveData)?.let { add(it) }
                }
            }
        }
    }
}

/**
 * The projected flag becomes a literal 1 or 0 in the SQL text, and only the fit ID is bound. The
 * ResultSet is not in its own use block; it is closed when the statement is closed.
 */
private fun loadFitDrones(
    eveData: EveData,
    connection: Connection,
    mutatorsByDroneGroupId: Map<Int, List<PyfaMutator>>,
    pyfaFit: PyfaFit,
    projected: Boolean
): List<StoredFit.StoredDroneGroup> {
    val query = """
        SELECT groupID, itemID, baseItemID, amount, amountActive, mutaplasmidID 
        FROM drones 
        WHERE fitID = ? AND projected = ${if (projected) "1" else "0"}
    """

    return buildList {
        connection.prepareStatement(query).use { stmt ->
            stmt.setInt(1, pyfaFit.id)

            val rs = stmt.executeQuery()
            while (rs.next()) {
                // This groupID is the key loadDroneMutatorsByDroneGroupId uses, and it is not a
                // drone type.
                val groupId = rs.getInt("groupID")

                val droneTypeId = rs.getInt("itemID")
                val originalDroneTypeId = rs.getInt("baseItemID")

                val amount = rs.getInt("amount")
                val amountActive = rs.getInt("amountActive")

                val mutaplasmidTypeId = rs.getInt("mutaplasmidID")

                // Prefer the base drone type id when there is one
                val droneType = eveData.droneTypeOrNull(if (originalDroneTypeId == 0) droneTypeId else originalDroneTypeId)
                // Skip unknown drone types
                if (droneType == null) continue

                // A non-zero mutaplasmid ID that eveData cannot resolve gives null here, and the
                // drone is then stored without a mutation.
                val mutaplasmid = if (mutaplasmidTypeId != 0) {
                    eveData.mutaplasmid(mutaplasmidTypeId)
                } else {
                    null
                }

                val mutated = mutaplasmid != null
                val mutation = if (mutated) {
                    val mutators = mutatorsByDroneGroupId[groupId].orEmpty()
                    StoredFit.StoredMutation(mutaplasmidTypeId, mutators.map { it.attrId to it.value })
                } else {
                    null
                }

                add(
                    StoredFit.StoredDroneGroup(
                        droneTypeId = droneType.itemId,
                        initialCount = amount,
                        active = amountActive > 0,
                        mutation = mutation
                    )
                )
            }
        }
    }
}

/**
 * Non-projected drones of the fit.
 */
private fun loadFitDrones(
    eveData: EveData,
    connection: Connection,
    mutatorsByDroneGroupId: Map<Int, List<PyfaMutator>>,
    pyfaFit: PyfaFit
): List<StoredFit.StoredDroneGroup> = loadFitDrones(eveData, connection, mutatorsByDroneGroupId, pyfaFit, false)

/**
 * Projected drones of the fit.
 */
private fun loadFitProjectedDrones(
    eveData: EveData,
    connection: Connection,
    mutatorsByDroneGroupId: Map<Int, List<PyfaMutator>>,
    pyfaFit: PyfaFit
): List<StoredFit.StoredDroneGroup> = loadFitDrones(eveData, connection, mutatorsByDroneGroupId, pyfaFit, true)

/**
 * Amounts are copied as stored without checks, and rows keep query order.
 */
private fun loadFitCargo(
    eveData: EveData,
    connection: Connection,
    pyfaFit: PyfaFit
): List<StoredFit.StoredCargoItem> {
    val query = "SELECT itemID, amount FROM cargo WHERE fitID = ?"

    return buildList {
        connection.prepareStatement(query).use { stmt ->
            stmt.setInt(1, pyfaFit.id)

            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val cargoTypeId = rs.getInt("itemID")
                    val amount = rs.getInt("amount")

                    val cargoType = eveData.cargoItemTypeOrNull(cargoTypeId)
                    // Discard any invalid cargo items
                    if (cargoType == null) continue

                    add(
                        StoredFit.StoredCargoItem(
                            cargoItemTypeId = cargoTypeId,
                            amount = amount
                        )
                    )
                }
            }
        }
    }
}

/**
 * Implants are linked to fits through the fitImplants table, so only implants joined to this fit
 * ID are read.
 */
private fun loadFitImplants(
    eveData: EveData,
    connection: Connection,
    pyfaFit: PyfaFit
): List<StoredFit.StoredImplant> {
    val query = """
        SELECT i.itemID, i.active 
        FROM implants i 
        JOIN fitImplants fi ON i.ID = fi.implantID 
        WHERE fi.fitID = ?
    """

    return buildList {
        connection.prepareStatement(query).use { stmt ->
            stmt.setInt(1, pyfaFit.id)

            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val implantTypeId = rs.getInt("itemID")
                    val active = rs.getBoolean("active")

                    // Don't allow invalid implant types to be imported
                    if (eveData.implantTypes.getOrNull(implantTypeId) == null) continue

                    add(
                        StoredFit.StoredImplant(
                            implantTypeId = implantTypeId,
                            active = active
                        )
                    )
                }
            }
        }
    }
}

/**
 * The side-effect statement is prepared once and rebound to each booster's row ID. Both statements
 * therefore stay open together on the one connection.
 */
private fun loadFitBoosters(
    eveData: EveData,
    connection: Connection,
    pyfaFit: PyfaFit
): List<StoredFit.StoredBooster> {
    val boostersQuery = """
        SELECT ID, itemID, active
        FROM boosters
        WHERE fitID = ?
    """
    val sideEffectsQuery = """
        SELECT effectID
        from boosterSideEffects
        where boosterID = ? AND active = 1
    """

    return buildList {
        connection.prepareStatement(sideEffectsQuery).use { sideEffectsStatement ->
            connection.prepareStatement(boostersQuery).use { boosterStatement ->
                boosterStatement.setInt(1, pyfaFit.id)

                boosterStatement.executeQuery().use { rs ->
                    while (rs.next()) {
                        val boosterTypeId = rs.getInt("itemID")
                        val active = rs.getBoolean("active")

                        // Don't allow invalid booster types to be imported
                        val boosterType = eveData.boosterTypeOrNull(boosterTypeId) ?: continue

                        // Side effects read from the database are kept only when this booster type
                        // declares them. For example, if the type declares effects 10 and 11 and
                        // the rows hold 11 and 99, only 11 is enabled.
                        val sideEffectLookup = boosterType.sideEffects.associateBy { it.effectId }

                        // The booster's row ID (not its item type) is what boosterSideEffects
                        // refers to.
                        val boosterId = rs.getInt("ID")
                        sideEffectsStatement.setInt(1, boosterId)
                        val activeSideEffects = sideEffectsStatement.executeQuery().use { sideEffectsResultSet ->
                            buildList {
                                while (sideEffectsResultSet.next()) {
                                    val effectId = sideEffectsResultSet.getInt("effectID")
                                    val sideEffect = sideEffectLookup[effectId] ?: continue
                                    add(sideEffect)
                                }
                            }
                        }

                        add(
                            StoredFit.StoredBooster(
                                boosterTypeId = boosterTypeId,
                                active = active,
                                enabledSideEffectIds = activeSideEffects.map { it.effectId }
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Subsystems are ordinary non-projected rows of the modules table; only item IDs that eveData
 * resolves as subsystem types are kept. Each kind holds one type, and when several rows share a
 * kind the last one read wins, because put overwrites.
 */
private fun loadFitSubsystems(
    eveData: EveData,
    connection: Connection,
    pyfaFit: PyfaFit,
    shipType: ShipType
): ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem> {
    val query = """
        SELECT m.itemID 
        FROM modules m 
        WHERE m.fitID = ? AND m.projected = 0 
    """

    val allModuleTypeIds = buildList {
        connection.prepareStatement(query).use { stmt ->
            stmt.setInt(1, pyfaFit.id)

            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val moduleTypeId = rs.getInt("itemID")
                    add(moduleTypeId)
                }
            }
        }
    }

    val subsystemTypesByKind = buildMap {
        for (typeId in allModuleTypeIds) {
            val type = eveData.subsystemTypeOrNull(typeId) ?: continue
            put(type.kind, type)
        }
    }

    // Lazy, so the ship's default subsystems are computed only when some kind has no imported
    // subsystem.
    val defaultSubsystemByKind by lazy { defaultSubsystems(eveData, shipType) }
    return valueByEnum { subsystemKind: SubsystemType.Kind ->
        val subsystemType = subsystemTypesByKind[subsystemKind]
            ?: defaultSubsystemByKind[subsystemKind]

        StoredFit.StoredSubsystem(subsystemType)
    }
}

/**
 * Reads modeID from the fit's own row. A NULL column reads as 0 through getInt, and a missing row,
 * 0 or an unknown ID all give null. loadFullFit replaces that null with the ship's default mode.
 */
private fun loadFitTacticalMode(
    eveData: EveData,
    connection: Connection,
    pyfaFit: PyfaFit
): StoredFit.StoredTacticalMode? {
    val query = "SELECT modeID FROM fits WHERE ID = ?"

    return connection.prepareStatement(query).use { stmt ->
        stmt.setInt(1, pyfaFit.id)

        stmt.executeQuery().use { rs ->
            if (rs.next()) {
                val tacticalModeTypeId = rs.getInt("modeID")
                val tacticalModeType = eveData.tacticalModeTypeOrNull(tacticalModeTypeId)
                if (tacticalModeType != null) {
                    StoredFit.StoredTacticalMode(tacticalModeType)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }
}

/**
 * The booster fit becomes the affecting fit and the boosted fit the affected fit. Every link
 * counts once, and rows naming a fit that was not imported are skipped.
 */
private fun loadCommandFits(
    connection: Connection,
    storedFitsByPyfaId: Map<Int, StoredFit>
): List<ImportedRemoteFitEffect> {
    val query = "SELECT boostedID, boosterID, active FROM commandFits"

    return buildList {
        connection.useResultRows(query) { rs ->
            while (rs.next()) {
                // The fit which is projecting the boosts
                val boosterFit = storedFitsByPyfaId[rs.getInt("boosterID")] ?: continue
                // The fit affected by the boosts
                val boostedFit = storedFitsByPyfaId[rs.getInt("boostedID")] ?: continue
                val active = rs.getBoolean("active")

                add(
                    ImportedRemoteFitEffect(
                        affectingFit = boosterFit,
                        affectedFit = boostedFit,
                        count = 1,
                        active = active
                    )
                )
            }
        }
    }
}

/**
 * Pyfa's amount becomes the link count, for example 3 copies of the source fit projected onto the
 * victim.
 */
private fun loadProjectedFits(
    connection: Connection,
    storedFitsByPyfaId: Map<Int, StoredFit>
): List<ImportedRemoteFitEffect> {
    val query = "SELECT sourceID, victimID, amount, active FROM projectedFits"

    return buildList {
        connection.useResultRows(query) { rs ->
            while (rs.next()) {
                // The fit which is projecting the remote effect
                val sourceFit = storedFitsByPyfaId[rs.getInt("sourceID")] ?: continue
                // The fit affected by the remote effect
                val victimFit = storedFitsByPyfaId[rs.getInt("victimID")] ?: continue
                val amount = rs.getInt("amount")
                val active = rs.getBoolean("active")

                add(
                    ImportedRemoteFitEffect(
                        affectingFit = sourceFit,
                        affectedFit = victimFit,
                        count = amount,
                        active = active
                    )
                )
            }
        }
    }
}

/**
 * Starts at Pyfa's default database path under the user's home directory. Confirm is enabled only
 * while the current path is a regular file. The file picker can replace the path, and cancelling
 * the picker keeps the previous one.
 */
@Composable
fun PyfaDbSelectionDialog(
    onConfirm: (PlatformFile) -> Unit,
    onDismiss: () -> Unit
) {
    val defaultPyfaPath = "${System.getProperty("user.home")}/.pyfa/saveddata.db"
    val currentFile = remember {
        mutableStateOf(PlatformFile(defaultPyfaPath))
    }

    // Rechecked on every recomposition, so changing currentFile re-evaluates it and updates the
    // message and the confirm button.
    val currentPathExists = currentFile.value.isRegularFile()
    val coroutineScope = rememberCoroutineScope()
    // Reads currentFile at click time, so the file confirmed is the latest one chosen even though
    // the lambda is remembered.
    val onConfirmAction = remember(onConfirm) {
        {
            onConfirm(currentFile.value)
        }
    }

    InnerDialog(
        title = "Select Pyfa Database File",
        confirmText = "Use This File",
        dismissText = "Cancel",
        onConfirm = onConfirmAction,
        onDismiss = onDismiss,
        confirmEnabled = currentPathExists,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
        buttons = {
            val launchFileExplorer = remember(coroutineScope) {
                {
                    // The picker runs in a coroutine because the call suspends. A null result,
                    // from a cancelled picker, leaves the current file unchanged.
                    coroutineScope.launch {
                        val selectedFile = FileKit.openFilePicker()
                        if (selectedFile != null) {
                            currentFile.value = selectedFile
                        }
                    }
                    // Makes the lambda return Unit instead of the launched Job, so it fits
                    // onClick.
                    Unit
                }
            }

            IxlavikTheme.FlatButtonWithText(
                text = "Choose File…",
                onClick = launchFileExplorer
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
            // Shown in the theme's error colour while no regular file exists at the path.
            if (!currentPathExists) {
                val errorColor = IxlavikTheme.colors.base().errorContent
                SingleLineText("Could not locate Pyfa database at:", color = errorColor)
            } else {
                SingleLineText("Found Pyfa database at:")
            }

            // Lets the user select and copy the full path.
            SelectionContainer {
                Text(
                    text = currentFile.value.absolutePath(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * A row of Pyfa's fits table.
 */
private data class PyfaFit(val id: Int, val name: String, val shipTypeId: Int)

/**
 * A mutated attribute's value, from Pyfa's mutators or mutatorsDrones table.
 */
private data class PyfaMutator(val attrId: Int, val value: Double)

/**
 * A row of Pyfa's modules table. [baseModuleTypeId] is 0 for an empty slot; for a mutated module it
 * is the mutated type and [originalBaseModuleTypeId] the type it was made from (0 otherwise).
 */
private data class PyfaModule(
    val dummySlot: Int,
    val position: Int,
    val baseModuleTypeId: Int,
    val originalBaseModuleTypeId: Int,
    val state: Int,
    val chargeTypeId: Int,
    val mutaplasmidTypeId: Int,
    val mutators: List<PyfaMutator>,
)

/**
 * The module type the row stands for: the type a mutated module was made from, like drones.
 */
private val PyfaModule.moduleTypeId: Int
    get() = if (originalBaseModuleTypeId == 0) baseModuleTypeId else originalBaseModuleTypeId

/**
 * Pyfa's module states: -1 offline, 0 online, 1 active, 2 overheated.
 */
private val ModuleStateByPyfaState = mapOf(
    -1 to Module.State.OFFLINE,
    0 to Module.State.ONLINE,
    1 to Module.State.ACTIVE,
    2 to Module.State.OVERLOADED
)

/**
 * The stored module; null for an empty slot or an unknown module type. A charge the module can't
 * load, and the mutation of an unknown mutaplasmid, are dropped.
 */
private fun PyfaModule.toStoredModule(eveData: EveData): StoredFit.StoredModule? {
    val moduleType = eveData.moduleTypeOrNull(moduleTypeId) ?: return null
    val charge = eveData.chargeTypeOrNull(chargeTypeId)?.takeIf { moduleType.canLoadCharge(it) }
    // The mutation is kept only when the mutaplasmid ID is non-zero and eveData resolves it. Its
    // mutators are attached to the stored base module type, not to the mutated item type.
    val mutation = if ((mutaplasmidTypeId != 0) && (eveData.mutaplasmid(mutaplasmidTypeId) != null))
        StoredFit.StoredMutation(mutaplasmidTypeId, mutators.map { it.attrId to it.value })
    else
        null

    // Pyfa states not in ModuleStateByPyfaState fall back to ONLINE, so a state of 5 is stored as
    // ONLINE.
    return StoredFit.StoredModule(
        itemId = moduleType.itemId,
        state = ModuleStateByPyfaState[state] ?: Module.State.ONLINE,
        chargeTypeId = charge?.itemId,
        mutation = mutation
    )
}
