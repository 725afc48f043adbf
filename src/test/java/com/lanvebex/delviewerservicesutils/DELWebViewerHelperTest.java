package com.lanvebex.delviewerservicesutils;

import static com.lanvebex.delviewerservicesutils.TestJson.IDENTITY;
import static com.lanvebex.delviewerservicesutils.TestJson.PROCESS_ANSWER;
import static com.lanvebex.delviewerservicesutils.TestJson.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DELWebViewerHelperTest {

    @Test
    void capableResourceLinksCarryTheirPositioning() throws Exception {
        List<Map<String, Object>> links = (List<Map<String, Object>>) DELWebViewerHelper.parseProcessExpandResponse(PROCESS_ANSWER).get("links");
        Map<String, Object> primary = links.get(4);
        Map<String, Object> secondary = links.get(5);
        assertEquals(Arrays.asList("PrimaryCapableRscLink", "SecondaryCapableRscLink"), Arrays.asList(primary.get("type"), secondary.get("type")));
        assertEquals(Map.of("transformationmatrix", IDENTITY), primary.get("resourcepositioning"));
        assertEquals(Map.of("transformationmatrix", Arrays.asList("null", "null", "null", "null", "null", "null", "null", "null", "null", "5", "null", "null")),
                primary.get("builduppositioning"));
        assertEquals(Arrays.asList(true, "Availability_Undefined", "Applicability_Undefined", "RefPosition_Absolute", List.of("OP1"), List.of("RI1")),
                Arrays.asList(primary.get("isreserved"), primary.get("availabilitymode"), primary.get("applicabilitymode"),
                        primary.get("referencepositionmode"), primary.get("from"), primary.get("ispositioning")));
        assertEquals(Map.of("transformationmatrix", IDENTITY), secondary.get("resourcepositioning"));
        assertEquals(Arrays.asList("Availability_Shared", null, null), Arrays.asList(secondary.get("availabilitymode"), secondary.get("isreserved"), secondary.get("builduppositioning")));
    }
}
