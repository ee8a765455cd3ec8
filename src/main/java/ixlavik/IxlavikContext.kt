package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.buffered
import ixlavik.fits.FitsContext
import ixlavik.tournaments.TournamentsContext
import ixlavik.ui.EveAutoSuggest

/**
 * The program's services. [loadSettings] is called first (before the UI starts), then [initialize]
 * with the game data; [close] on quitting.
 */
object IxlavikContext {

    lateinit var settings: IxlavikSettings
        private set

    lateinit var eveData: EveData
        private set

    lateinit var skillSets: SkillSets
        private set

    lateinit var fits: FitsContext
        private set

    lateinit var tournaments: TournamentsContext
        private set

    /**
     * The name suggesters of the item types of [eveData].
     */
    lateinit var autoSuggest: EveAutoSuggest
        private set

    /**
     * The market prices; null until they're fetched.
     */
    var eveItemPrices: EveItemPrices? by mutableStateOf(null)
        private set

    private var backgroundScope: CoroutineScope? = null

    /**
     * Reads the settings from the user files (or starts with the defaults, if there are none or
     * they can't be read).
     */
    fun loadSettings() {
        val file = Path(IxlavikPaths.USER_FILES_DIR, "settings.json")
        val storedSettings = try {
            if (SystemFileSystem.exists(file))
                SettingsJson.decodeSettings(SystemFileSystem.source(file).buffered().use { it.readString() })
            else
                StoredSettings()
        } catch (e: Exception) {
            System.err.println("Failed to read settings from $file")
            e.printStackTrace()
            StoredSettings()
        }
        settings = IxlavikSettings(storedSettings, file)
    }

    /**
     * Opens the user's skill sets, fits (loading them into the fitting engine) and tournaments,
     * and starts fetching the market prices.
     */
    suspend fun initialize(eveData: EveData) {
        this.eveData = eveData
        autoSuggest = EveAutoSuggest(eveData)
        val userFilesDir = IxlavikPaths.USER_FILES_DIR
        skillSets = SkillSets(Path(userFilesDir, "skillsets.dat"))
        fits = FitsContext(eveData, Path(userFilesDir, "fits.dat")) { skillSetId ->
            val skillSet = skillSets.handleById(skillSetId ?: settings.defaultSkillSetId) ?: BuiltInSkillSets.Default
            skillSet::levelOf
        }
        fits.load()
        tournaments = TournamentsContext(eveData, Path(userFilesDir, "tournaments")) { settings.activeTournamentId }
        backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO).apply {
            launch {
                val prices = loadEveItemPrices { settings.prices.priceOverrides }
                if (prices.isSuccess)
                    eveItemPrices = prices.value()
                else
                    System.err.println("Failed to fetch market prices: ${prices.failure()}")
            }
        }
    }

    /**
     * Writes the pending settings and closes the user's files.
     */
    fun close() {
        backgroundScope?.cancel()
        if (::settings.isInitialized) settings.flush()
        if (::tournaments.isInitialized) tournaments.close()
        if (::fits.isInitialized) fits.close()
        if (::skillSets.isInitialized) skillSets.close()
    }
}
