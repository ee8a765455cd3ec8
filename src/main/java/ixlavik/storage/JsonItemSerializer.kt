package ixlavik.storage

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import ixlavik.utils.StoredCollection

private val storageJson = Json {
    ignoreUnknownKeys = true
    allowStructuredMapKeys = true
}

/**
 * Keeps the items of a [StoredCollection] as JSON text.
 */
class JsonItemSerializer<T>(
    private val serializer: KSerializer<T>,
    override val itemFormatVersion: Int = 1,
) : StoredCollection.Serializer<T> {

    override fun readItem(input: Source, formatVersion: Int): T =
        storageJson.decodeFromString(serializer, input.readString())

    override fun writeItem(output: Sink, item: T) =
        output.writeString(storageJson.encodeToString(serializer, item))
}

/**
 * Opens the collection of [serializer]'s items stored at [file], which has no user metadata.
 */
fun <T> storedCollection(file: kotlinx.io.files.Path, serializer: KSerializer<T>) = StoredCollection(
    storageFile = file,
    userMetadataSerializer = StoredCollection.UnitSerializer,
    initialUserMetadata = { },
    userMetadataUpgrader = { _, _, _ -> },
    itemSerializer = JsonItemSerializer(serializer),
)
