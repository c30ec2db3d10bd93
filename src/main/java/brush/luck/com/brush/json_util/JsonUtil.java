/*
 * Converts JSON text into nested HashMap and ArrayList values. parseJsonFinal parses the text with
 * Gson's JsonParser, then toMap and toValue walk objects and arrays recursively. Each primitive
 * becomes a Boolean, Integer, Long, Double or String, and JSON null becomes null. Every map and
 * list built here is a JsonMap or JsonList, so the tree can be written back out through Gson.
 */
package brush.luck.com.brush.json_util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 把服务器返回的 JSON 解析成 HashMap / ArrayList（递归）。
 * 整数保持为 Integer/Long，小数为 Double；集合的 toString() 仍是 JSON 文本。
 */
public class JsonUtil {

    /**
     * A top-level array or primitive yields an empty map rather than an error, while text that is
     * not JSON makes JsonParser throw.
     */
    public static HashMap<String, Object> parseJsonFinal(String json) {
        JsonElement e = JsonParser.parseString(json);
        return e.isJsonObject() ? toMap(e.getAsJsonObject()) : new JsonMap();
    }

    private static JsonMap toMap(JsonObject o) {
        JsonMap map = new JsonMap();
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            map.put(en.getKey(), toValue(en.getValue()));
        }
        return map;
    }

    private static Object toValue(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            return toMap(e.getAsJsonObject());
        }
        if (e.isJsonArray()) {
            JsonList list = new JsonList();
            for (JsonElement item : (JsonArray) e) {
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String text = p.getAsString();
            // Only an optional minus and digits count as integral. "3" gives Integer 3 and
            // "3000000000" stays a Long, while "3.0" or "1e3" become Double 3.0 and 1000.0. A
            // digit run beyond the long range makes Long.parseLong throw.
            if (text.matches("-?\\d+")) {
                long l = Long.parseLong(text);
                // Casting to int and comparing tells whether the value fits in an int. The
                // (Object) casts stop the conditional from widening the int branch back to long.
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
            return p.getAsDouble();
        }
        return p.getAsString();
    }

    static class JsonMap extends HashMap<String, Object> {
        @Override
        public String toString() {
            // Nested JsonMap and JsonList values are serialized by Gson as JSON objects and
            // arrays, so the outer toString gives JSON for the whole tree.
            return new Gson().toJson(new HashMap<String, Object>(this));
        }
    }

    static class JsonList extends ArrayList<Object> {
        @Override
        public String toString() {
            return new Gson().toJson(new ArrayList<Object>(this));
        }
    }
}
