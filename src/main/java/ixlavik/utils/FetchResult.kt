package ixlavik.utils

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The outcome of fetching something: its value, or a description of the failure.
 */
@Suppress("UNCHECKED_CAST")
class FetchResult<out T> private constructor(private val value: T?, private val failure: String?) {

    val isSuccess: Boolean get() = failure == null

    val isFailure: Boolean get() = failure != null

    fun value(): T = if (isSuccess) value as T else throw IllegalStateException(failure)

    fun valueOrNull(): T? = value

    fun failure(): String = failure ?: throw IllegalStateException("Not a failure")

    fun <R> map(transform: (T) -> R): FetchResult<R> =
        if (isSuccess) catching { transform(value as T) } else failure(failure!!)

    companion object {
        fun <T> success(value: T) = FetchResult(value, null)

        fun failure(failure: String) = FetchResult<Nothing>(null, failure)

        /**
         * The result of [block], or the failure of the exception it throws.
         */
        inline fun <T> catching(block: () -> T): FetchResult<T> = try {
            success(block())
        } catch (e: Exception) {
            failure(e.toString())
        }
    }
}

/**
 * The address of an outside server: the system property [property], else the environment variable
 * [environmentVariable], else [default].
 */
fun serverAddress(property: String, environmentVariable: String, default: String): String =
    System.getProperty(property) ?: System.getenv(environmentVariable) ?: default

private val httpClient by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

/**
 * Sends [request] (to which the address is given) and returns the body of a successful response.
 */
suspend fun fetchText(url: String, request: HttpRequest.Builder.() -> Unit = {}): FetchResult<String> =
    withContext(Dispatchers.IO) {
        FetchResult.catching {
            val response = httpClient.send(
                HttpRequest.newBuilder(URI(url)).apply(request).build(),
                HttpResponse.BodyHandlers.ofString()
            )
            check(response.statusCode() in 200..299) { "$url replied ${response.statusCode()}: ${response.body()}" }
            response.body()
        }
    }
