/*
 * Gson adapter that converts JSON to and from the recursive JsonValue tree. read walks the token
 * stream depth-first, building nested maps and lists, and write walks the tree back out in the
 * same shape.
 */
package com.youzan.jsbridge.e;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonValueAdapter extends TypeAdapter<JsonValue> {
  @Override
  public void write(JsonWriter out, JsonValue value) throws IOException {
    // Checks run string, then object, then array, so a value with several fields set is written as
    // its string alone, and one with none set is written as null.
    if (value == null) {
      out.nullValue();
    } else if (value.getString() != null) {
      out.value(value.getString());
    } else if (value.objectValue != null) {
      out.beginObject();
      for (Map.Entry<String, JsonValue> entry : value.getObject().entrySet()) {
        out.name(entry.getKey());
        // Recursion handles nesting to any depth; a null entry value is written as JSON null.
        write(out, entry.getValue());
      }
      out.endObject();
    } else if (value.arrayValue != null) {
      out.beginArray();
      for (JsonValue item : value.getArray()) {
        write(out, item);
      }
      out.endArray();
    } else {
      out.nullValue();
    }
  }

  @Override
  public JsonValue read(JsonReader in) throws IOException {
    JsonValue value = new JsonValue();
    // Objects go into a HashMap, so input key order is not kept on write, and a repeated key keeps
    // its last value.
    JsonToken token = in.peek();
    if (token == JsonToken.BEGIN_OBJECT) {
      in.beginObject();
      Map<String, JsonValue> objectValue = new HashMap<>();
      while (in.hasNext()) {
        String key = in.nextName();
        objectValue.put(key, read(in));
      }
      value.objectValue = objectValue;
      in.endObject();
    } else if (token == JsonToken.BEGIN_ARRAY) {
      in.beginArray();
      List<JsonValue> array = new ArrayList<>();
      while (in.hasNext()) {
        array.add(read(in));
      }
      value.arrayValue = array;
      in.endArray();
    } else if (token == JsonToken.NULL) {
      // A JSON null token leaves every field unset, and is written back as null.
      in.nextNull();
    } else {
      // Numbers also land here as text, so 42 read in is written back as the string "42".
      value.stringValue = in.nextString();
    }
    return value;
  }
}
