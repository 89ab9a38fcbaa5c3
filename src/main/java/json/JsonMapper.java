package json;

import com.google.gson.Gson;

/**
 * Parses JSON into the app's model classes, by field name.
 */
public class JsonMapper {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
