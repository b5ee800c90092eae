/*
 * Jackson deserializer that reads one JSON value as a tree and returns numbers as BigDecimal and
 * strings as String.
 */
package kd.epm.epbs.common.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NumericNode;

import java.io.IOException;

public class HumamNumDeserializer extends JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        if (node instanceof NumericNode) {
            return node.decimalValue();
        }
        // textValue is null for any non-text node, so true, objects, arrays and JSON null all come
        // back as null.
        return node.textValue();
    }
}
