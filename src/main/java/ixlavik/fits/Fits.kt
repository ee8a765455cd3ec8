/*
 * FitsContext links the stored fits, kept in a StoredCollection whose metadata is the next fit id,
 * with their live copies in the fitting engine. Three structures are shared: the handles list
 * (snapshot state) and the two maps between handles and engine fits, guarded by
 * synchronized(this). Loading runs in two passes, first creating every fit and then adding remote
 * effects, because those name other fits by id. Edits go through engine.modify, and
 * saveChangedFits then turns each loaded fit back into a StoredFit, rewriting only those that
 * differ. engineFitOf works only after load or add has registered the fit.
 */
package ixlavik.fits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.types.ModuleOrDroneType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path
import kotlinx.serialization.builtins.serializer
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.storage.JsonItemSerializer
import ixlavik.storage.StoredFit
import ixlavik.utils.StoredCollection
import ixlavik.utils.currentTimeMillis

/**
 * The user's fits, kept in [file] and all loaded into [engine]. Changes made through
 * [modifyAndSave] are stored.
 */
class FitsContext internal constructor(
    private val eveData: EveData,
    file: Path,
    private val skillLevels: (skillSetId: Int?) -> (SkillType) -> Int,
) {

    /**
     * The engine gets a dispatcher backed by one daemon thread, which does not keep the JVM alive
     * on exit.
     */
    val engine = FittingEngine(
        eveData = eveData,
        validateFits = false,
        coroutineContext = Executors.newSingleThreadExecutor { Thread(it, "Fitting engine").apply { isDaemon = true } }
            .asCoroutineDispatcher()
    )

    /**
     * The user metadata is the id the next added fit gets.
     */
    private val storage = StoredCollection(
        storageFile = file,
        userMetadataSerializer = NextFitIdSerializer,
        initialUserMetadata = { 1 },
        userMetadataUpgrader = { nextFitId, _, _ -> nextFitId },
        itemSerializer = JsonItemSerializer(StoredFit.serializer()),
    )

    /**
     * All the fits, in the order they were added.
     */
    var handles: List<FitHandle> by mutableStateOf(storage.items().sortedBy { it.id }.map { FitHandle(it.id!!, it) }.toList())
        /**
         * Always replaced with a new list rather than mutated, so snapshot observers see each
         * change.
         */
        private set

    /**
     * This map and handleByFit always change together, under the lock, so each is the reverse of
     * the other.
     */
    private val fitByHandle = mutableMapOf<FitHandle, Fit>()

    /**
     * Reverse lookup used by toStoredFit to turn an effect's source fit into a stored fit id.
     */
    private val handleByFit = mutableMapOf<Fit, FitHandle>()

    /**
     * Linear search; null for an unknown or removed id.
     */
    fun handleById(fitId: Int): FitHandle? = handles.find { it.fitId == fitId }

    /**
     * Fits made by withTemporaryFit and removed fits have no handle, so they throw here.
     */
    fun handleOf(fit: Fit): FitHandle = handleOfOrNull(fit) ?: throw IllegalArgumentException("$fit is not a stored fit")

    /**
     * Locked because the maps are written inside engine.modify while other threads read them.
     */
    internal fun handleOfOrNull(fit: Fit): FitHandle? = synchronized(this) { handleByFit[fit] }

    /**
     * The fit of [handle] in [engine].
     */
    fun engineFitOf(handle: FitHandle): Fit = synchronized(this) { fitByHandle[handle] }
        ?: throw IllegalArgumentException("$handle is not loaded")

    /**
     * Loads all the stored fits into [engine].
     */
    internal suspend fun load() {
        // Example of why there are two passes: if fit 1 had a command effect from fit 2 and
        // effects were added while fit 1 loads, fit 2 would not exist yet and sourceOf would drop
        // the effect.
        engine.modify(silent = true) {
            // Inside the scope, load resolves to the private ModificationScope.load extension,
            // which builds one engine fit per handle.
            val loaded = handles.associateWith { load(it.storedFit) }
            synchronized(this@FitsContext) {
                for ((handle, fit) in loaded) {
                    fitByHandle[handle] = fit
                    handleByFit[fit] = handle
                }
            }
            // Runs only after every fit is in fitByHandle, so sources resolve whatever their
            // order.
            for ((handle, fit) in loaded)
                loadRemoteEffects(fit, handle.storedFit)
        }
    }

    /**
     * Modifies fits in [engine] and stores the fits that changed.
     */
    suspend fun <R> modifyAndSave(block: FittingEngine.ModificationScope.() -> R): R =
        engine.modify {
            // Runs in the same modification after block, so storage matches the engine state it
            // left. It compares every loaded fit, not only those block touched.
            block().also { saveChangedFits() }
        }

    /**
     * Adds the fits (their ids are given anew) and loads them into [engine].
     */
    suspend fun add(storedFits: List<StoredFit>): List<FitHandle> = engine.modify {
        // Ids are taken from the metadata and advanced under the lock. Example: metadata 5 and two
        // fits give ids 5 and 6 and leave 7. remove never lowers it, so ids are not reused.
        val added = synchronized(this@FitsContext) {
            var nextFitId = storage.userMetadata
            val fits = storedFits.map { it.copy(id = nextFitId++) }
            storage.userMetadata = nextFitId
            storage.add(fits.asSequence())
            fits.map { FitHandle(it.id!!, it) }.also { handles = handles + it }
        }
        // Each fit is created outside the lock and registered in both maps right after.
        for (handle in added) {
            val fit = load(handle.storedFit)
            synchronized(this@FitsContext) {
                fitByHandle[handle] = fit
                handleByFit[fit] = handle
            }
        }
        // As in load, remote effects are added only once all the new fits are registered.
        for (handle in added)
            loadRemoteEffects(engineFitOf(handle), handle.storedFit)
        // The handles come in the order of storedFits.
        added
    }

    /**
     * Adds a new empty fit of [shipType].
     */
    suspend fun newFit(name: String, shipType: ShipType, tags: List<String> = emptyList()): FitHandle {
        // The same instant serves as both creation and modification time.
        val now = currentTimeMillis()
        // id is null because add assigns it. A tactical mode and subsystems (the first of each
        // kind) are set only for ships that have them, and every rack and list starts empty.
        val storedFit = StoredFit(
            id = null, creationTime = now, lastModifiedTime = now, name = name, tags = tags, skillSetId = null,
            shipTypeId = shipType.itemId, pilotSecurityStatus = null, isFlagship = false,
            tacticalMode = if (shipType.hasTacticalModes) defaultStoredTacticalMode(eveData, shipType) else null,
            subsystems = if (shipType.usesSubsystems) defaultSubsystems(eveData, shipType).let { defaults ->
                valueByEnum { StoredFit.StoredSubsystem(defaults[it]) }
            } else null,
            highSlotRack = emptyList(), medSlotRack = emptyList(), lowSlotRack = emptyList(), rigSlotRack = emptyList(),
            droneGroups = emptyList(), cargoItems = emptyList(), implants = emptyList(), boosters = emptyList(),
            environments = emptyList(), commandEffects = emptyList(), hostileEffects = emptyList(),
            friendlyEffects = emptyList(), moduleEffects = emptyList(), droneEffects = emptyList(),
            incomingDamageEffects = emptyList(),
        )
        // One stored fit in yields exactly one handle, so single() cannot fail here.
        return add(listOf(storedFit)).single()
    }

    /**
     * Adds a copy of the fit of [handle], named [name].
     */
    suspend fun copy(handle: FitHandle, name: String): FitHandle {
        val now = currentTimeMillis()
        // The copy keeps the source's tags, modules and remote effects. Its id is replaced by add.
        return add(listOf(handle.storedFit.copy(name = name, creationTime = now, lastModifiedTime = now))).single()
    }

    /**
     * Removes the fits, and the remote effects of other fits they're the source of.
     */
    suspend fun remove(handlesToRemove: Collection<FitHandle>) {
        engine.modify {
            // handles, storage and both maps change together under the lock. Handles whose fit was
            // never loaded yield no engine fit and are skipped.
            val fits = synchronized(this@FitsContext) {
                handles = handles - handlesToRemove.toSet()
                val ids = handlesToRemove.map { it.fitId }.toSet()
                storage.removeMatching { it.id in ids }
                handlesToRemove.mapNotNull { handle ->
                    fitByHandle.remove(handle)?.also { handleByFit.remove(it) }
                }
            }
            // The removed fits leave the engine first. saveChangedFits then rewrites other fits
            // whose stored form changed: toStoredFit drops effects whose source is missing from
            // handleByFit, so references to removed fits leave storage.
            fits.forEach { remove(it) }
            saveChangedFits()
        }
    }

    /**
     * Changes storage only, through update; the engine fit is not touched.
     */
    fun rename(handle: FitHandle, name: String) = update(handle) { it.copy(name = name) }

    fun setTags(handle: FitHandle, tags: List<String>) = update(handle) { it.copy(tags = tags) }

    /**
     * The fits matching each word of [query]: a word starting with `#` matches a tag, and any
     * other word a part of the fit's name, its ship's name or a tag (ignoring case).
     */
    fun search(query: String): List<FitHandle> {
        // Splitting on single spaces and dropping blanks makes repeated spaces harmless. An empty
        // query gives no words, so all() is true and every fit matches.
        val words = query.split(' ').filter { it.isNotBlank() }
        return handles.filter { handle ->
            words.all { word ->
                if (word.startsWith("#"))
                    // A # word must equal a tag, ignoring case: "#pvp" matches "PvP" but not
                    // "pvp-fleet", which a plain "pvp" matches through contains.
                    handle.tags.any { it.equals(word.drop(1), ignoreCase = true) }
                else
                    handle.name.contains(word, ignoreCase = true) ||
                        eveData.shipTypeOrNull(handle.shipTypeId)?.name?.contains(word, ignoreCase = true) == true ||
                        handle.tags.any { it.contains(word, ignoreCase = true) }
            }
        }
    }

    /**
     * Runs [block] with a fit of [shipType] that is not stored, and removes the fit afterwards.
     */
    suspend fun <R> withTemporaryFit(shipType: ShipType, block: suspend FittingEngine.(Fit) -> R): R {
        // Built with skillLevels(null) and never put in the maps, so handleOfOrNull returns null
        // for it and isFlagship is false.
        val fit = engine.modify { newFit(shipType, skillLevels(null)) }
        try {
            // block runs outside any modification, with the engine as receiver.
            return engine.block(fit)
        } finally {
            // In finally, so the fit is removed even when block throws or is cancelled.
            engine.modify { remove(fit) }
        }
    }

    /**
     * Taking the lock means no store runs while storage closes.
     */
    internal fun close() = synchronized(this) { storage.close() }

    /**
     * Runs synchronously under the lock, outside engine.modify, and always stamps a new
     * lastModifiedTime.
     */
    private fun update(handle: FitHandle, transform: (StoredFit) -> StoredFit) = synchronized(this) {
        store(handle, transform(handle.storedFit).copy(lastModifiedTime = currentTimeMillis()))
    }

    /**
     * The caller must hold the lock, as update and saveChangedFits do. The old record with the
     * handle's id is removed before the new one is added, and setting handle.storedFit lets
     * snapshot readers see the new values.
     */
    private fun store(handle: FitHandle, storedFit: StoredFit) {
        storage.removeMatching(1) { it.id == handle.fitId }
        storage.add(storedFit)
        handle.storedFit = storedFit
    }

    /**
     * toStoredFit always sets a new lastModifiedTime, which hasSameContentAs ignores, so an
     * unchanged fit is not rewritten.
     */
    private fun saveChangedFits() = synchronized(this) {
        for ((handle, fit) in fitByHandle) {
            val storedFit = handle.storedFit
            val newStoredFit = fit.toStoredFit(storedFit)
            if (!newStoredFit.hasSameContentAs(storedFit))
                store(handle, newStoredFit)
        }
    }

    /**
     * Stored type ids missing from the game data are skipped through the OrNull lookups, so the
     * fit loads with the items that remain. The ship type itself is looked up with shipType, not
     * shipTypeOrNull.
     */
    private fun FittingEngine.ModificationScope.load(storedFit: StoredFit): Fit {
        val fit = newFit(eveData.shipType(storedFit.shipTypeId), skillLevels(storedFit.skillSetId))
        storedFit.tacticalMode?.let { mode ->
            eveData.tacticalModeTypeOrNull(mode.tacticalModeTypeId)?.let { setTacticalMode(fit, it) }
        }
        storedFit.subsystems?.values?.forEach { subsystem ->
            eveData.subsystemTypeOrNull(subsystem.subsystemTypeId)?.let { setSubsystem(fit, it) }
        }
        storedFit.pilotSecurityStatus?.let { fit.ship.setPilotSecurityStatus(this, it) }
        for (slotType in ModuleSlotType.entries) {
            // Racks hold null for empty slots and each module is fitted at its list index.
            // Example: [null, X] puts X in slot 1.
            storedFit.rack(slotType).forEachIndexed { slotIndex, storedModule ->
                val moduleType = storedModule?.let { eveData.moduleTypeOrNull(it.itemId)?.mutatedBy(it.mutation) } ?: return@forEachIndexed
                val module = fitModule(fit, moduleType, slotIndex)
                // The charge is set only if it exists in the game data and the module type can
                // load it.
                storedModule.chargeTypeId?.let { eveData.chargeTypeOrNull(it) }?.let {
                    if (moduleType.canLoadCharge(it)) setCharge(module, it)
                }
                setState(module, storedModule.state)
                storedModule.spoolupCycles?.let { module.setSpoolupCycles(this, SpoolupCycles(it)) }
                storedModule.adaptationCycles?.let { module.setAdaptationCycles(this, AdaptationCycles(it)) }
            }
        }
        for (droneGroup in storedFit.droneGroups) {
            val type = eveData.droneTypeOrNull(droneGroup.droneTypeId)?.mutatedBy(droneGroup.mutation) ?: continue
            // The drone group is created with its stored count and then gets its active flag.
            setActive(fit.addDroneGroup(type, droneGroup.initialCount), droneGroup.active)
        }
        for (item in storedFit.cargoItems)
            eveData.cargoItemTypeOrNull(item.cargoItemTypeId)?.let { addCargoItem(fit, it, item.amount) }
        for (implant in storedFit.implants)
            eveData.implantTypeOrNull(implant.implantTypeId)?.let { setEnabled(fitImplant(fit, it), implant.active) }
        for (booster in storedFit.boosters) {
            val type = eveData.boosterTypeOrNull(booster.boosterTypeId) ?: continue
            fitBooster(fit, type).let {
                setEnabled(it, booster.active)
                // Only side effects of the booster's type whose ids were stored are enabled;
                // stored ids the type lacks are ignored.
                setEnabledSideEffects(it, type.sideEffects.filter { sideEffect -> sideEffect.effectId in booster.enabledSideEffectIds }.toSet())
            }
        }
        for (environment in storedFit.environments)
            eveData.environmentTypeOrNull(environment.environmentTypeId)?.let { fit.addEnvironment(it) }
        return fit
    }

    /**
     * Adds the effects of other fits (and the incoming damage, which may come from other fits),
     * once all the fits are loaded.
     */
    private fun FittingEngine.ModificationScope.loadRemoteEffects(fit: Fit, storedFit: StoredFit) {
        // Resolves an id through handles and fitByHandle. It gives null for a removed fit or one
        // not yet registered, and such effects are skipped.
        fun sourceOf(fitId: Int) = synchronized(this@FitsContext) { handleById(fitId)?.let { fitByHandle[it] } }
        fun List<StoredFit.StoredRemoteEffect>.addEach(add: (Fit) -> ixlavik.fitting.RemoteEffect) {
            for (effect in this)
                sourceOf(effect.sourceFitId)?.let { setEnabled(add(it), effect.enabled) }
        }
        storedFit.commandEffects.addEach { addCommandEffect(target = fit, source = it) }
        storedFit.friendlyEffects.addEach { addFriendlyEffect(target = fit, source = it) }
        storedFit.hostileEffects.addEach { addHostileEffect(target = fit, source = it) }
        // Precedence is damage type, then charge, then source fit, then drone. Example: a record
        // with both chargeTypeId and sourceFitId becomes Ammo. A record with none of them, or with
        // an unresolved id, is dropped.
        val incomingDamageEffects = storedFit.incomingDamageEffects.mapNotNull { effect ->
            when {
                effect.damageType != null -> DamageEffect.ExactType(effect.damageType)
                effect.chargeTypeId != null -> eveData.chargeTypeOrNull(effect.chargeTypeId)?.let { DamageEffect.Ammo(it) }
                effect.sourceFitId != null -> sourceOf(effect.sourceFitId)?.let { DamageEffect.Fit(it) }
                // The drone damage uses a group of one drone of that type on this fit.
                effect.droneTypeId != null -> eveData.droneTypeOrNull(effect.droneTypeId)?.let { DamageEffect.Drone(DroneGroup(fit, it, 1)) }
                else -> null
            }
        }
        // Called only when something resolved, so an empty list is never set.
        if (incomingDamageEffects.isNotEmpty())
            setIncomingDamage(fit, incomingDamageEffects)
        // Each module goes into the first empty slot of its rack on the auxiliary fit, or after
        // the last slot. Example: [A, null] gives index 1 and [A, B] gives index 2.
        for (storedModule in storedFit.moduleEffects) {
            val moduleType = eveData.moduleTypeOrNull(storedModule.itemId)?.mutatedBy(storedModule.mutation) ?: continue
            val auxiliaryFit = auxiliaryFitOf(fit)
            val slotIndex = auxiliaryFit.modules.slotsInRack(moduleType.slotType).indexOf(null).takeIf { it >= 0 }
                ?: auxiliaryFit.modules.slotsInRack(moduleType.slotType).size
            setState(fitModule(auxiliaryFit, moduleType, slotIndex), storedModule.state)
        }
        for (droneGroup in storedFit.droneEffects) {
            val type = eveData.droneTypeOrNull(droneGroup.droneTypeId)?.mutatedBy(droneGroup.mutation) ?: continue
            setActive(auxiliaryFitOf(fit).addDroneGroup(type, droneGroup.initialCount), droneGroup.active)
        }
    }

    /**
     * The type mutated as [mutation] tells; the type itself if there's no mutation, or the game data can't make it.
     */
    private fun <T : ModuleOrDroneType> T.mutatedBy(mutation: StoredFit.StoredMutation?): T = mutation?.let {
        // The type is mutated only when the mutaplasmid is known and mutatedType returns a type;
        // otherwise the unmutated type is used.
        eveData.mutaplasmid(it.mutaplasmidTypeId)?.let { mutaplasmid -> eveData.mutatedType(this, mutaplasmid, it.attributeValues.toMap()) }
    } ?: this

    /**
     * The stored form of the fit; what the engine doesn't keep is taken from [previous].
     */
    private fun Fit.toStoredFit(previous: StoredFit): StoredFit {
        // A mutated type is stored as its base type id plus the mutation, which mutatedBy reverses
        // on load.
        fun ModuleOrDroneType.baseTypeId() = (mutation?.baseType ?: this).itemId
        // Only attribute values covered by the mutaplasmid's ranges are kept.
        fun ModuleOrDroneType.storedMutation() = mutation?.mutaplasmid?.let { mutaplasmid ->
            StoredFit.StoredMutation(mutaplasmid.id, attributeValues.filterKeys { it in mutaplasmid.attributeRanges }.toList())
        }
        fun Module.toStored() = StoredFit.StoredModule(
            itemId = type.baseTypeId(),
            state = state,
            chargeTypeId = loadedCharge?.type?.itemId,
            mutation = type.storedMutation(),
            spoolupCycles = spoolupCycles?.count,
            adaptationCycles = adaptationCycles?.count,
        )
        // Nulls are kept so that slot positions round-trip with load.
        fun rack(slotType: ModuleSlotType) = modules.slotsInRack(slotType).map { it?.toStored() }
        // Effects whose source has no handle, such as a temporary fit, are dropped.
        fun List<ixlavik.fitting.RemoteEffect>.toStored() = mapNotNull { effect ->
            handleByFit[effect.source]?.let { StoredFit.StoredRemoteEffect(it.fitId, effect.enabledState.value) }
        }
        // Fields not set here, such as name, tags, id, creationTime, skillSetId, isFlagship and
        // pilotSecurityStatus, come unchanged from previous.
        return previous.copy(
            lastModifiedTime = currentTimeMillis(),
            shipTypeId = ship.type.itemId,
            tacticalMode = tacticalMode?.let { StoredFit.StoredTacticalMode(it.type) },
            subsystems = subsystemByKind?.toStored(),
            highSlotRack = rack(ModuleSlotType.HIGH),
            medSlotRack = rack(ModuleSlotType.MEDIUM),
            lowSlotRack = rack(ModuleSlotType.LOW),
            rigSlotRack = rack(ModuleSlotType.RIG),
            droneGroups = drones.all.map { droneGroup ->
                StoredFit.StoredDroneGroup(
                    droneTypeId = droneGroup.type.baseTypeId(),
                    initialCount = droneGroup.size,
                    active = droneGroup.active,
                    mutation = droneGroup.type.storedMutation()
                )
            },
            cargoItems = cargohold.contents.map { StoredFit.StoredCargoItem(it.type.itemId, it.amount) },
            implants = implants.fitted.map { StoredFit.StoredImplant(it.type.itemId, it.enabled) },
            boosters = boosters.fitted.map { booster ->
                StoredFit.StoredBooster(
                    boosterTypeId = booster.type.itemId,
                    active = booster.enabled,
                    enabledSideEffectIds = booster.enabledSideEffects.map { it.effectId }
                )
            },
            environments = environments.map { StoredFit.StoredEnvironment(it.type.itemId) },
            commandEffects = remoteEffects.command.allExcludingAuxiliary.toStored(),
            hostileEffects = remoteEffects.hostile.allExcludingAuxiliary.toStored(),
            friendlyEffects = remoteEffects.friendly.allExcludingAuxiliary.toStored(),
            moduleEffects = remoteEffects.auxiliaryEffect?.source?.modules?.all.orEmpty().map { it.toStored() },
            droneEffects = remoteEffects.auxiliaryEffect?.source?.drones?.all.orEmpty().map {
                // Auxiliary drones take the same stored form as the fit's own drone groups.
                StoredFit.StoredDroneGroup(it.type.baseTypeId(), initialCount = it.size, active = it.active, mutation = it.type.storedMutation())
            },
            incomingDamageEffects = incomingDamage.effects.mapNotNull { effect ->
                when (effect) {
                    is DamageEffect.ExactType -> StoredFit.StoredDamageEffect(damageType = effect.damageType)
                    is DamageEffect.Ammo -> StoredFit.StoredDamageEffect(chargeTypeId = effect.chargeType.itemId)
                    is DamageEffect.Fit -> handleByFit[effect.source]?.let { StoredFit.StoredDamageEffect(sourceFitId = it.fitId) }
                    is DamageEffect.Drone -> StoredFit.StoredDamageEffect(droneTypeId = effect.droneGroup.type.itemId)
                }
            },
        )
    }

    /**
     * Subsystems are stored only when every kind is filled; if any kind is empty the result is
     * null.
     */
    private fun ValueByEnum<SubsystemType.Kind, Subsystem?>.toStored(): ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>? =
        if (values.any { it == null }) null else valueByEnum { StoredFit.StoredSubsystem(this[it]!!.type) }

    /**
     * The metadata is a single Int. formatVersion is ignored when reading, and the upgrader passes
     * the value through unchanged.
     */
    private object NextFitIdSerializer : StoredCollection.Serializer<Int> {
        override fun readItem(input: Source, formatVersion: Int) = input.readInt()
        override val itemFormatVersion = 0
        override fun writeItem(output: Sink, item: Int) = output.writeInt(item)
    }
}

/**
 * The when covers every ModuleSlotType entry, matching load's loop over entries.
 */
private fun StoredFit.rack(slotType: ModuleSlotType) = when (slotType) {
    ModuleSlotType.HIGH -> highSlotRack
    ModuleSlotType.MEDIUM -> medSlotRack
    ModuleSlotType.LOW -> lowSlotRack
    ModuleSlotType.RIG -> rigSlotRack
}

/**
 * Whether the fits are the same, but for when they were last modified.
 */
private fun StoredFit.hasSameContentAs(other: StoredFit) =
    (copy(lastModifiedTime = 0, subsystems = null) == other.copy(lastModifiedTime = 0, subsystems = null)) &&
        (subsystems?.values == other.subsystems?.values)
