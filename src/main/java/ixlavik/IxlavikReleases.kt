package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ixlavik.utils.FetchResult
import ixlavik.utils.fetchText
import ixlavik.utils.serverAddress

/**
 * The kinds of releases, from the most to the least stable; a user's upgrade lane takes the
 * releases up to and including its type.
 */
enum class ReleaseType(val id: String, val displayName: String) {
    Stable("stable", "Stable"),
    Beta("beta", "Beta"),
}

/**
 * The latest release of each type, as the release information file lists them: a JSON object
 * mapping [ReleaseType.id] to an [Info].
 */
class IxlavikReleases(private val infoByReleaseTypeId: Map<String, Info>) {

    fun get(releaseType: ReleaseType): Info? = infoByReleaseTypeId[releaseType.id]

    /**
     * [releaseDate] is given as yyyy-MM-dd.
     */
    @Serializable
    class Info(
        val versionCode: Int,
        val versionName: String,
        val releaseDate: String,
        val releaseNote: String,
        val infoUrl: String? = null,
    ) {
        val displayReleaseDate: String
            get() = LocalDate.parse(releaseDate).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
}

/**
 * The address of the release information file; the system property `ixlavik.releasesUrl` or the
 * environment variable `IXLAVIK_RELEASES_URL` replaces it.
 */
val IxlavikReleasesUrl: String
    get() = serverAddress("ixlavik.releasesUrl", "IXLAVIK_RELEASES_URL", "https://updates.example/releases.json")

private val releasesJson = Json { ignoreUnknownKeys = true }

/**
 * Fetches the latest releases from [IxlavikReleasesUrl].
 */
suspend fun loadLatestIxlavikReleases(): FetchResult<IxlavikReleases> =
    fetchText(IxlavikReleasesUrl).map {
        IxlavikReleases(releasesJson.decodeFromString<Map<String, IxlavikReleases.Info>>(it))
    }

/**
 * Fetches the latest releases once; the state holds null until they're fetched.
 */
@Composable
fun loadLatestIxlavikReleasesAsState(): State<FetchResult<IxlavikReleases>?> =
    produceState<FetchResult<IxlavikReleases>?>(null) {
        value = loadLatestIxlavikReleases()
    }
