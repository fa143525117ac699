// Stand-in for org.mule.common.metadata.JSONSchemaMetadataModelFactory (the IDE that hosts the data-mapping editor): called members only.
// Reads a JSON schema into a model: an "object" gives a map of its "properties" (in their order), an "array" a list of
// its "items", the other types ("string", "integer", "number", "boolean") simple models of that data type.
package org.mule.common.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.mule.common.metadata.datatype.DataType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JSONSchemaMetadataModelFactory {
  public org.mule.common.metadata.MetaDataModel buildModel(java.lang.String jsonSchema) {
    return model(JsonParser.parseString(jsonSchema).getAsJsonObject());
  }

  private static MetaDataModel model(JsonObject schema) {
    String type = schema.has("type") ? schema.get("type").getAsString() : schema.has("properties") ? "object" : "string";
    switch (type) {
      case "object":
        Map<String, MetaDataModel> fields = new LinkedHashMap<>();
        if (schema.has("properties")) {
          for (Map.Entry<String, JsonElement> property : schema.getAsJsonObject("properties").entrySet()) {
            fields.put(property.getKey(), model(property.getValue().getAsJsonObject()));
          }
        }
        return new DefinedMapMetaDataModel() {
          public DataType getDataType() { return DataType.MAP; }
          public Set<String> getKeys() { return fields.keySet(); }
          public MetaDataModel getValueMetaDataModel(String key) { return fields.get(key); }
        };
      case "array":
        MetaDataModel items = model(schema.has("items") ? schema.getAsJsonObject("items") : new JsonObject());
        return new ListMetaDataModel() {
          public DataType getDataType() { return DataType.LIST; }
          public MetaDataModel getElementModel() { return items; }
        };
      default:
        DataType dataType = "integer".equals(type) ? DataType.INTEGER : "number".equals(type) ? DataType.NUMBER
            : "boolean".equals(type) ? DataType.BOOLEAN : DataType.STRING;
        return new SimpleMetaDataModel() {
          public DataType getDataType() { return dataType; }
        };
    }
  }
}
