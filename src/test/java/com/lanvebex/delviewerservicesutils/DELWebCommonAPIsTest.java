package com.lanvebex.delviewerservicesutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class DELWebCommonAPIsTest {

    private static final Context CONTEXT = new Context(Json.createReader(new StringReader(
            "{\"processes\":[{\"id\":\"P1\",\"title\":\"one\"},{\"id\":\"P2\",\"title\":\"two\"}],"
            + "\"objects\":[{\"id\":\"R0\",\"ds6w:label\":\"root\",\"ds6w:type\":\"Resource\",\"type\":\"Cell\"},"
            + "{\"id\":\"R1\",\"ds6w:label\":\"robot\",\"ds6w:type\":\"Resource\",\"type\":\"Robot\"},"
            + "{\"id\":\"R2\",\"ds6w:label\":\"tool\",\"ds6w:type\":\"Resource\",\"type\":\"Tool\"},"
            + "{\"id\":\"I1\",\"from\":\"R0\",\"to\":\"R1\",\"ds6w:label\":\"robot.1\",\"matrixtxt\":\"1,0,0,0,1,0,0,0,1,5,0,0\"},"
            + "{\"id\":\"I2\",\"from\":\"R1\",\"to\":\"R2\",\"ds6w:label\":\"tool.1\"}]}")).readObject());

    @Test
    void processExpandAnswersTheRecordsOfTheRootId() throws Exception {
        JsonObject options = Json.createObjectBuilder().add("config_filter", "cf").build();
        JsonObject answer = Json.createReader(new StringReader(
                DELWebCommonAPIs.getProcessExpandData(CONTEXT, "P2", "M1", options, true, null))).readObject();
        assertEquals(1, answer.getInt("totalItems"));
        assertEquals("two", answer.getJsonArray("member").getJsonObject(0).getString("title"));
    }

    @Test
    void expandV2ReturnsTheServiceAnswer() throws Exception {
        String payload = "{\"batch\":{\"expands\":[{\"root\":{\"physical_id\":\"R0\"},"
                + "\"select_references\":[\"ds6w:label\"],\"select_instances\":[\"matrixtxt\"]}]}}";
        JsonObject answer = Json.createReader(new StringReader(DELWebCommonAPIs.getCVExpandV2Data(CONTEXT, payload))).readObject();
        assertEquals(7, answer.getJsonArray("results").size());
        assertTrue(answer.toString().contains("{\"Path\":[\"R0\",\"I1\",\"R1\",\"I2\",\"R2\"]}"));
    }

    @Test
    void fetchGivesOneMapPerHeldId() throws Exception {
        List<Map<String, Object>> records = DELWebCommonAPIs.getFetchData(CONTEXT, "parts", Arrays.asList("I1", "unknown"),
                Arrays.asList("ds6w:label", "to.physicalid", "from.type"));
        assertEquals(List.of(Map.of("resourceid", "I1", "ds6w:label", "robot.1", "to.physicalid", "R1", "from.type", "Cell")), records);
    }

    @Test
    void eachCallPrefixesItsFailure() {
        assertTrue(assertThrows(Exception.class, () -> DELWebCommonAPIs.getProcessExpandData(CONTEXT, null, "M1", null, false, null))
                .getMessage().startsWith("Process Expand Call failed: "));
        assertTrue(assertThrows(Exception.class, () -> DELWebCommonAPIs.getCVExpandV2Data(CONTEXT, "not json"))
                .getMessage().startsWith("Progressive Expand V2 Call: "));
        assertTrue(assertThrows(Exception.class, () -> DELWebCommonAPIs.getFetchData(CONTEXT, "parts", null, List.of("ds6w:label")))
                .getMessage().startsWith("Fetch Call: "));
    }
}
