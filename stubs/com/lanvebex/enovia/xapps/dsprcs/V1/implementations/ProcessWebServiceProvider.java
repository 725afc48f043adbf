/*
 * Stand-in for the PLM platform's process web service. expandMfgProcess_v1 answers with the
 * data set's process records whose id is the payload's id; the result pointer is not used.
 */
package com.lanvebex.enovia.xapps.dsprcs.V1.implementations;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import matrix.db.Context;

public class ProcessWebServiceProvider {

    public static ProcessWebServiceProvider getProcessWebServiceNavigationItf() {
        return new ProcessWebServiceProvider();
    }

    public String expandMfgProcess_v1(Context context, String resultPointer, JsonObject payload) {
        String id = payload.getString("id");
        JsonArrayBuilder members = Json.createArrayBuilder();
        int totalItems = 0;
        for (JsonValue value : context.getDataSet().getJsonArray("processes")) {
            if (id.equals(value.asJsonObject().getString("id"))) {
                members.add(value);
                totalItems++;
            }
        }
        return Json.createObjectBuilder().add("totalItems", totalItems).add("member", members).build().toString();
    }
}
