/*
 * Converts objects to and from JSON through one shared Gson instance; the Type overload reads
 * generic types such as lists, which a Class cannot describe.
 */
package flipboard.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonSerializer {
    private static final Gson gson = new Gson();

    public static String toJson(Object o) {
        return gson.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
