/*
 * Stand-in for the PLM platform's fetch service. For each requested id that the data set holds
 * it answers one hit with resourceid and each selected attribute that the object has; to.X and
 * from.X read X of the object that its to or from names, physicalid being an object's id.
 */
package com.lanvebex.cv.query.fetch;

import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import jakarta.json.JsonObject;

import java.util.Map;

import matrix.db.Context;

public class CVFetch {
    private final Context context;

    public CVFetch(Context context) {
        this.context = context;
    }

    public JSONAnswer run(FetchQueryParam param) throws Exception {
        Map<String, JsonObject> objects = context.getObjects();
        JSONAnswer answer = new JSONAnswer();
        for (String id : param.getResourceID()) {
            JsonObject object = objects.get(id);
            if (null == object) {
                continue;
            }
            JSONHit hit = new JSONHit();
            hit.attributes.add(new JSONHit.HitAttribute("resourceid", id));
            for (String name : param.getSelectPredicate()) {
                String value = attribute(object, name, objects);
                if (null != value) {
                    hit.attributes.add(new JSONHit.HitAttribute(name, value));
                }
            }
            answer.results.add(hit);
        }
        return answer;
    }

    private static String attribute(JsonObject object, String name, Map<String, JsonObject> objects) {
        for (String end : new String[] {"to", "from"}) {
            if (name.startsWith(end + ".") && object.containsKey(end)) {
                JsonObject related = objects.get(object.getString(end));
                return null == related ? null : attribute(related, name.substring(end.length() + 1), objects);
            }
        }
        if ("physicalid".equals(name)) {
            return object.getString("id");
        }
        return object.containsKey(name) ? object.getString(name) : null;
    }
}
