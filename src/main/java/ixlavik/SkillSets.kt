package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.types.SkillType
import kotlinx.io.files.Path
import kotlinx.serialization.Serializable
import ixlavik.esi.EveSsoTokens
import ixlavik.storage.storedCollection

/**
 * A set of skill levels a fit's character has.
 */
abstract class SkillSetHandle {
    abstract val skillSetId: Int
    abstract val name: String
    abstract fun levelOf(skill: SkillType): Int
}

/**
 * A skill set the program comes with; built-in skill sets have negative ids.
 */
class BuiltInSkillSetHandle(
    override val skillSetId: Int,
    override val name: String,
    private val level: (SkillType) -> Int,
) : SkillSetHandle() {
    override fun levelOf(skill: SkillType) = level(skill)
}

/**
 * A skill set the user keeps; a character skill set also holds the character's sign-on tokens.
 */
class UserSkillSetHandle internal constructor(storedSkillSet: StoredSkillSet) : SkillSetHandle() {

    internal var storedSkillSet by mutableStateOf(storedSkillSet)

    override val skillSetId = storedSkillSet.id

    override val name get() = storedSkillSet.name

    override fun levelOf(skill: SkillType) = storedSkillSet.levelBySkillId[skill.itemId] ?: 0

    val isCharacterSkillSet get() = storedSkillSet.ssoTokens != null

    fun getSsoTokens(): EveSsoTokens = storedSkillSet.ssoTokens ?: error("$name is not a character skill set")
}

@Serializable
internal data class StoredSkillSet(
    val id: Int,
    val name: String,
    val levelBySkillId: Map<Int, Int>,
    val ssoTokens: EveSsoTokens? = null,
)

/**
 * The built-in skill sets and the user's skill sets, kept in [file].
 */
class SkillSets internal constructor(file: Path) {

    private val storage = storedCollection(file, StoredSkillSet.serializer())

    var userHandles: List<UserSkillSetHandle> by mutableStateOf(storage.items().map(::UserSkillSetHandle).toList())
        private set

    fun handleById(skillSetId: Int): SkillSetHandle? =
        BuiltInSkillSets.All.find { it.skillSetId == skillSetId } ?: userHandles.find { it.skillSetId == skillSetId }

    /**
     * Adds a skill set with the levels given by skill id (other skills are at level 0); with
     * [ssoTokens], it's the skill set of the tokens' character.
     */
    fun addSkillSet(name: String, levelBySkillId: Map<Int, Int>, ssoTokens: EveSsoTokens? = null): UserSkillSetHandle {
        val id = (userHandles.maxOfOrNull { it.skillSetId } ?: 0) + 1
        val storedSkillSet = StoredSkillSet(id, name, levelBySkillId, ssoTokens)
        storage.add(storedSkillSet)
        return UserSkillSetHandle(storedSkillSet).also { userHandles += it }
    }

    fun setEveSsoTokens(handle: UserSkillSetHandle, tokens: EveSsoTokens) {
        val storedSkillSet = handle.storedSkillSet.copy(ssoTokens = tokens)
        storage.removeMatching(1) { it.id == handle.skillSetId }
        storage.add(storedSkillSet)
        handle.storedSkillSet = storedSkillSet
    }

    internal fun close() = storage.close()
}
