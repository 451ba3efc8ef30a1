/*
 * Holds one JSON value in whichever of three fields matches its kind, as filled by its Gson
 * adapter; a JSON null leaves all three null. Instance getters fall back to empty defaults, while
 * the static optional helpers accept a null wrapper.
 */
package com.youzan.jsbridge.e;

import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Json value type is not fixed
// It may be a string, an object or array
@JsonAdapter(JsonValueAdapter.class)
public class JsonValue {
  public String stringValue = null;
  public Map<String, JsonValue> objectValue = null;
  public List<JsonValue> arrayValue = null;

  /**
   * When unset, a new empty list is returned each time, so items added to it are not kept in this
   * value.
   */
  public List<JsonValue> getArray() {
    if (arrayValue == null) {
      return new ArrayList<>();
    }
    return arrayValue;
  }

  public Map<String, JsonValue> getObject() {
    if (objectValue == null) {
      return new HashMap<>();
    }
    return objectValue;
  }

  public String getString() {
    return stringValue;
  }

  public String getStringOrEmpty() {
    return stringValue == null ? "" : stringValue;
  }

  public static List<JsonValue> optionalArray(JsonValue value) {
    if (value != null) {
      return value.arrayValue;
    }
    return null;
  }

  public static Map<String, JsonValue> optionalObject(JsonValue value) {
    if (value != null) {
      return value.objectValue;
    }
    return null;
  }

  /**
   * Unlike optionalStringOrEmpty, this returns null both for a null wrapper and for a wrapper that
   * holds no string.
   */
  public static String optionalString(JsonValue value) {
    if (value != null) {
      return value.getString();
    }
    return null;
  }

  public static String optionalStringOrEmpty(JsonValue value) {
    if (value != null) {
      return value.getStringOrEmpty();
    }
    return "";
  }
}
