/*
 * Checks three platform web calls against the data set in TestJson.CONTEXT: the process expand,
 * the progressive expand V2 and the fetch. Each test calls the static methods directly with that
 * shared context. The first two answers come back as JSON text and are parsed with
 * TestJson.object; the fetch answer is a list of maps. The last test pins the message prefix that
 * each call puts on its failure.
 */
package com.lanvebex.delviewerservicesutils;

import static com.lanvebex.delviewerservicesutils.TestJson.CONTEXT;
import static com.lanvebex.delviewerservicesutils.TestJson.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DELWebCommonAPIsTest {

    @Test
    void processExpandAnswersTheRecordsOfTheRootId() throws Exception {
        // P1 is the only process in the context, so the answer holds one member, whose title is
        // PROCESS's 'Line'.
        JsonObject answer = object(DELWebCommonAPIs.getProcessExpandData(CONTEXT, "P1", "M1", object("{'config_filter':'cf'}"), true, null));
        assertEquals(1, answer.getInt("totalItems"));
        assertEquals("Line", answer.getJsonArray("member").getJsonObject(0).getString("title"));
        // P9 is not among the context's processes, so the answer is still a well-formed object but
        // counts no items.
        assertEquals(0, object(DELWebCommonAPIs.getProcessExpandData(CONTEXT, "P9", "M1", null, false, null)).getInt("totalItems"));
    }

    @Test
    void expandV2ReturnsTheServiceAnswer() throws Exception {
        String payload = TestJson.json("{'batch':{'expands':[{'root':{'physical_id':'R0'},'select_references':['ds6w:label'],'select_instances':['ds6w:type']}]}}");
        JsonObject answer = object(DELWebCommonAPIs.getCVExpandV2Data(CONTEXT, payload));
        assertEquals(7, answer.getJsonArray("results").size());
        // The whole serialised answer must contain this text, so one result must hold Path as its
        // only key, with the chain R0 -RI1-> R1 -RI2-> R2 in order.
        assertTrue(answer.toString().contains(TestJson.json("{'Path':['R0','RI1','R1','RI2','R2']}")));
    }

    @Test
    void fetchGivesOneMapPerHeldId() throws Exception {
        // 'unknown' has no object in the context, so only MI1 yields a map. That map holds
        // resourceid plus each requested key: to.physicalid resolves through MI1's to (M2), and
        // from.type through its from (M1, type Assembly).
        List<Map<String, Object>> records = DELWebCommonAPIs.getFetchData(CONTEXT, "parts", Arrays.asList("MI1", "unknown"),
                Arrays.asList("ds6w:label", "to.physicalid", "from.type"));
        assertEquals(List.of(Map.of("resourceid", "MI1", "ds6w:label", "Body.1", "to.physicalid", "M2", "from.type", "Assembly")), records);
    }

    @Test
    void eachCallPrefixesItsFailure() {
        // A null process id, a payload that is not JSON and a null id list each make their call
        // throw.
        assertTrue(assertThrows(Exception.class, () -> DELWebCommonAPIs.getProcessExpandData(CONTEXT, null, "M1", null, false, null))
                .getMessage().startsWith("Process Expand Call failed: "));
        assertTrue(assertThrows(Exception.class, () -> DELWebCommonAPIs.getCVExpandV2Data(CONTEXT, "not json"))
                .getMessage().startsWith("Progressive Expand V2 Call: "));
        assertTrue(assertThrows(Exception.class, () -> DELWebCommonAPIs.getFetchData(CONTEXT, "parts", null, List.of("ds6w:label")))
                .getMessage().startsWith("Fetch Call: "));
    }
}
