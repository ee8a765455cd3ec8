/*
 * Keeps each tournament's compositions as a Compose-observable list mirrored into a
 * StoredCollection of StoredComposition records, one file per tournament. A Composition setter
 * replaces its immutable Values and calls Tournament.save, which drops the stored record with that
 * id and adds a new one carrying the composition's current list index as its position. On load,
 * records are sorted by position to rebuild the order. TournamentsContext opens each tournament's
 * storage on the IO dispatcher at most once, caches it by descriptor id under a lock, and closes
 * them all together.
 */
package ixlavik.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.types.ShipType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.Serializable
import ixlavik.storage.storedCollection
import ixlavik.utils.StoredCollection

/**
 * The compositions of a tournament (or the doctrines); every change is stored at once.
 */
class Tournament internal constructor(
    val descriptor: TournamentDescriptor,
    private val eveData: EveData,
    private val storage: StoredCollection<Unit, StoredComposition>,
) {

    /**
     * Only the relative order of stored positions matters here; records at positions 2, 0 and 1
     * load as the second, third and first composition.
     */
    var compositions: List<Composition> by mutableStateOf(
        storage.items().sortedBy { it.position }.map { Composition(this, it.id, it.toValues()) }.toList()
    )
        private set

    /**
     * Adds an empty composition at [index].
     */
    fun addComposition(name: String, index: Int = compositions.size): Composition {
        // The new id is one more than the largest stored id, or 1 when storage is empty; with
        // stored ids 1 and 4, the new id is 5.
        val id = (storage.items().maxOfOrNull { it.id } ?: 0) + 1
        val composition = Composition(this, id, Composition.Values(name, "", emptyList()))
        compositions = compositions.toMutableList().apply { add(index, composition) }
        // Only the compositions from index onward moved, so only their positions need rewriting.
        savePositionsFrom(index)
        return composition
    }

    fun deleteComposition(composition: Composition) {
        // The composition leaves the list before anything else, so any later save of it finds
        // index -1 and writes nothing back.
        compositions = compositions - composition
        composition.deleted = true
        storage.removeMatching { it.id == composition.id }
    }

    fun moveComposition(composition: Composition, index: Int) {
        // Here index counts positions in the list without the composition, and every position is
        // saved again, because all entries between the old and new places shift.
        compositions = (compositions - composition).toMutableList().apply { add(index, composition) }
        savePositionsFrom(0)
    }

    private fun savePositionsFrom(index: Int) {
        for (i in index until compositions.size)
            save(compositions[i])
    }

    /**
     * A composition's position is its current index in the list, and it is rewritten on every
     * save.
     */
    internal fun save(composition: Composition) {
        val position = compositions.indexOf(composition)
        if (position < 0) return
        // Removing the record before adding the new one keeps a single record per id.
        storage.removeMatching(1) { it.id == composition.id }
        storage.add(composition.values.toStored(composition.id, position))
    }

    internal fun close() = storage.close()

    private fun StoredComposition.toValues() = Composition.Values(
        name = name,
        note = note,
        ships = ships.map { ship ->
            ship?.let { Composition.Ship(eveData.shipType(it.shipTypeId), it.amount, it.fitId, it.active) }
        }
    )
}

/**
 * Whether the tournament holds the user's doctrines.
 */
val Tournament.isDoctrines: Boolean
    get() = descriptor.id == Doctrines.id

/**
 * A composition of ships; a null ship is an empty slot.
 */
class Composition internal constructor(
    val tournament: Tournament,
    internal val id: Int,
    values: Values,
) {

    internal data class Values(val name: String, val note: String, val ships: List<Ship?>)

    /**
     * Observable state, so anything reading name, note or ships is notified when a setter replaces
     * the values.
     */
    internal var values by mutableStateOf(values)
        private set

    /**
     * Every setter stores the whole composition at once, so each property change causes a storage
     * write.
     */
    private fun update(newValues: Values) {
        values = newValues
        tournament.save(this)
    }

    var name: String
        get() = values.name
        set(value) = update(values.copy(name = value))

    var note: String
        get() = values.note
        set(value) = update(values.copy(note = value))

    var ships: List<Ship?>
        get() = values.ships
        set(value) = update(values.copy(ships = value))

    /**
     * Whether the composition was deleted from its tournament.
     */
    var deleted by mutableStateOf(false)
        /**
         * Set only by Tournament.deleteComposition.
         */
        internal set

    /**
     * [amount] ships of [shipType], with the fit of [fitId] (if any); inactive ships are left out of
     * the composition's summaries.
     */
    data class Ship(val shipType: ShipType, val amount: Int?, val fitId: Int?, val active: Boolean) {
        /**
         * A ship with no amount counts as one ship.
         */
        val amountOrOne: Int get() = amount ?: 1
    }
}

/**
 * The record of a composition as stored; position is its list index at the last save.
 */
@Serializable
internal data class StoredComposition(
    val id: Int,
    val position: Int,
    val name: String,
    val note: String,
    val ships: List<StoredShip?>,
)

@Serializable
internal data class StoredShip(val shipTypeId: Int, val amount: Int?, val fitId: Int?, val active: Boolean)

/**
 * Only the ship type's id is kept, and the type is found again through EveData when the collection
 * is loaded.
 */
private fun Composition.Values.toStored(id: Int, position: Int) = StoredComposition(
    id = id,
    position = position,
    name = name,
    note = note,
    ships = ships.map { ship -> ship?.let { StoredShip(it.shipType.itemId, it.amount, it.fitId, it.active) } }
)

/**
 * The tournaments of the user's files (in [directory]), the active one chosen in the settings.
 */
class TournamentsContext internal constructor(
    private val eveData: EveData,
    private val directory: Path,
    private val activeTournamentId: () -> String?,
) {

    // Holds one open Tournament per descriptor id; it is guarded by synchronizing on the map
    // itself.
    private val tournamentById = mutableMapOf<String, Tournament>()

    // Null when no tournament is active, or when the id is not in tournamentDescriptorById.
    val activeTournamentDescriptor: TournamentDescriptor?
        get() = activeTournamentId()?.let { tournamentDescriptorById[it] }

    /**
     * The tournament in progress; an active tournament other than it is over.
     */
    val currentTournamentDescriptor: TournamentDescriptor? = AllianceTournament21

    val activeRules: TournamentRules?
        get() = activeTournamentDescriptor?.rules

    /**
     * Loads the tournament's compositions (once; later calls return the same [Tournament]).
     */
    suspend fun loadTournament(descriptor: TournamentDescriptor): Tournament = withContext(Dispatchers.IO) {
        // The lock makes concurrent loads of the same tournament share one Tournament and one open
        // storage.
        synchronized(tournamentById) {
            tournamentById.getOrPut(descriptor.id) {
                SystemFileSystem.createDirectories(directory)
                // Each tournament is stored in its own file named after its id, such as
                // "at21.dat".
                val storage = storedCollection(Path(directory, "${descriptor.id}.dat"), StoredComposition.serializer())
                Tournament(descriptor, eveData, storage)
            }
        }
    }

    // Clearing the cache after closing makes a later load open the storage again.
    internal fun close() {
        synchronized(tournamentById) {
            tournamentById.values.forEach { it.close() }
            tournamentById.clear()
        }
    }
}
