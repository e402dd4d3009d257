package app.json.commands

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/**
 * Reads and writes a [CrdtState] in its compact notation through [CommandParser] and
 * [PrimitiveSerializer]; JSON only.
 */
object CrdtStateSerializer : KSerializer<CrdtState> {
    /**
     * Uses the JsonElement descriptor because the value is read and written as a JSON tree, so
     * formats other than JSON cannot handle it.
     */
    override val descriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): CrdtState =
        CommandParser.parse(decoder.decodeSerializableValue(JsonElement.serializer()))

    override fun serialize(encoder: Encoder, value: CrdtState) =
        encoder.encodeSerializableValue(JsonElement.serializer(), PrimitiveSerializer.toJson(value))
}
