/*
 * Stand-in for the PLM platform's session. It holds the platform data set that the other
 * stand-ins answer from: {"processes": [process expand records], "objects": [references and
 * instances, each with an "id"; an instance also has "from" and "to"]}.
 */
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class Context {
    private final JsonObject dataSet;
    private final Map<String, JsonObject> objects = new LinkedHashMap<>();

    public Context(JsonObject dataSet) {
        this.dataSet = dataSet;
        for (JsonValue value : dataSet.getJsonArray("objects")) {
            objects.put(value.asJsonObject().getString("id"), value.asJsonObject());
        }
    }

    public Context(String dataSetFile) throws Exception {
        this(read(dataSetFile));
    }

    private static JsonObject read(String dataSetFile) throws Exception {
        try (JsonReader reader = Json.createReader(new FileReader(dataSetFile))) {
            return reader.readObject();
        }
    }

    public JsonObject getDataSet() {
        return dataSet;
    }

    /** The data set's objects by id, in the data set's order. */
    public Map<String, JsonObject> getObjects() {
        return objects;
    }
}
