package ixlavik.esi

import java.net.URLEncoder
import java.net.http.HttpRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ixlavik.utils.FetchResult
import ixlavik.utils.currentTimeMillis
import ixlavik.utils.fetchText
import ixlavik.utils.serverAddress

/**
 * The tokens of a character signed in through the game's single sign-on; the access token is
 * renewed with the refresh token.
 */
@Serializable
data class EveSsoTokens(
    val characterId: Int,
    val characterName: String,
    val accessToken: String,
    val refreshToken: String,
    val lastRefreshedUtcMillis: Long,
)

/**
 * The outcome of a token refresh: the new tokens, or why they couldn't be had.
 */
class EveSsoTokensRefresh(val result: FetchResult<EveSsoTokens>)

/**
 * The address of the sign-on service's token endpoint; the system property `ixlavik.eveSsoTokenUrl`
 * or the environment variable `IXLAVIK_EVE_SSO_TOKEN_URL` replaces it.
 */
val EveSsoTokenUrl: String
    get() = serverAddress("ixlavik.eveSsoTokenUrl", "IXLAVIK_EVE_SSO_TOKEN_URL", "https://login.eveonline.com/v2/oauth/token")

@Serializable
private class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
)

private val tokenJson = Json { ignoreUnknownKeys = true }

/**
 * Asks the sign-on service for new tokens in exchange for the refresh token (an OAuth 2 refresh
 * token grant).
 */
suspend fun EveSsoTokens.refreshEveSsoTokens(): EveSsoTokensRefresh {
    val form = "grant_type=refresh_token&refresh_token=${URLEncoder.encode(refreshToken, Charsets.UTF_8)}"
    val response = fetchText(EveSsoTokenUrl) {
        header("Content-Type", "application/x-www-form-urlencoded")
        POST(HttpRequest.BodyPublishers.ofString(form))
    }
    return EveSsoTokensRefresh(
        response.map {
            val tokens = tokenJson.decodeFromString<TokenResponse>(it)
            copy(
                accessToken = tokens.accessToken,
                refreshToken = tokens.refreshToken,
                lastRefreshedUtcMillis = currentTimeMillis()
            )
        }
    )
}
