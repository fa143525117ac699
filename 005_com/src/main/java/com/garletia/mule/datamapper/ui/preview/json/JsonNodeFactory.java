// generated-own
package com.garletia.mule.datamapper.ui.preview.json;

public class JsonNodeFactory {
  public com.garletia.mule.datamapper.ui.preview.json.JsonNode toNodeTree(com.google.gson.JsonElement p0) { return null; }
}
