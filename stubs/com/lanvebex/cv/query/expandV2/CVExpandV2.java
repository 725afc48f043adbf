/*
 * Stand-in for the PLM platform's expand service. It reads batch.expands[0] of the payload and
 * walks the data set's instances down from root.physical_id, no deeper than the truncate's
 * max_distance_from_prefix when there is one. It answers one record for each reached reference
 * (the attributes named in select_references) and instance (from, to and the attributes named
 * in select_instances), and a Path record [root, instance, reference, ...] for each reference
 * below the root. The expand's filter is ignored.
 */
package com.lanvebex.cv.query.expandV2;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class CVExpandV2 {
    private final Context context;

    public CVExpandV2(Context context) {
        this.context = context;
    }

    public String runString(InputStream payload) throws Exception {
        JsonObject expand = Json.createReader(payload).readObject().getJsonObject("batch").getJsonArray("expands").getJsonObject(0);
        int maxDistance = Integer.MAX_VALUE;
        if (expand.containsKey("aggregation_processors")) {
            for (JsonValue processor : expand.getJsonArray("aggregation_processors")) {
                if (processor.asJsonObject().containsKey("truncate")) {
                    maxDistance = processor.asJsonObject().getJsonObject("truncate").getInt("max_distance_from_prefix");
                }
            }
        }
        String rootId = expand.getJsonObject("root").getString("physical_id");
        JsonArrayBuilder results = Json.createArrayBuilder();
        Set<String> answered = new HashSet<>();
        walk(List.of(rootId), 0, maxDistance, expand, results, answered);
        return Json.createObjectBuilder().add("results", results).build().toString();
    }

    private void walk(List<String> path, int distance, int maxDistance, JsonObject expand, JsonArrayBuilder results, Set<String> answered) {
        Map<String, JsonObject> objects = context.getObjects();
        String referenceId = path.get(path.size() - 1);
        if (objects.containsKey(referenceId) && answered.add(referenceId)) {
            results.add(record(objects.get(referenceId), expand.getJsonArray("select_references")));
        }
        if (distance > 0) {
            results.add(Json.createObjectBuilder().add("Path", Json.createArrayBuilder(path)));
        }
        if (distance == maxDistance) {
            return;
        }
        for (JsonObject instance : objects.values()) {
            if (instance.containsKey("from") && instance.getString("from").equals(referenceId)) {
                if (answered.add(instance.getString("id"))) {
                    results.add(record(instance, expand.getJsonArray("select_instances")).add("from", instance.get("from")).add("to", instance.get("to")));
                }
                List<String> childPath = new ArrayList<>(path);
                childPath.add(instance.getString("id"));
                childPath.add(instance.getString("to"));
                walk(childPath, distance + 1, maxDistance, expand, results, answered);
            }
        }
    }

    private JsonObjectBuilder record(JsonObject object, JsonArray selected) {
        JsonObjectBuilder record = Json.createObjectBuilder().add("resourceid", object.getString("id"));
        for (String attribute : selected.getValuesAs(JsonString::getString)) {
            if (object.containsKey(attribute)) {
                record.add(attribute, object.get(attribute));
            }
        }
        return record;
    }
}
