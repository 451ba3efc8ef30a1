/*
 * Serializes JsonValue trees back to JSON text through JsonValueAdapter, either one value or every
 * entry of a map.
 */
package com.youzan.jsbridge.g;

import com.google.gson.stream.JsonWriter;
import com.youzan.jsbridge.e.JsonValue;
import com.youzan.jsbridge.e.JsonValueAdapter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class JsonUtils {

  public static Map<String, String> toStringMap(Map<String, JsonValue> jsonValueMap) {
    // A null map gives null, and an entry whose value is null maps its key to null.
    if (jsonValueMap != null) {
      Map<String, String> stringMap = new HashMap<>();
      for (Map.Entry<String, JsonValue> entry : jsonValueMap.entrySet()) {
        stringMap.put(entry.getKey(), toJsonString(entry.getValue()));
      }
      return stringMap;
    }
    return null;
  }

  public static String toJsonString(JsonValue jsonValue) {
    if (jsonValue != null) {
      StringWriter writer = new StringWriter();
      try {
        // An IOException is printed and whatever text was written before it is returned.
        new JsonValueAdapter().write(new JsonWriter(writer), jsonValue);
      } catch (IOException e) {
        e.printStackTrace();
      }
      return writer.toString();
    }
    return null;
  }
}
