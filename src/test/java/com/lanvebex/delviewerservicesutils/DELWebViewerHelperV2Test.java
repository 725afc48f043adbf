/*
 * Checks the second viewer helper. It repeats the parsers of the first helper with another output
 * shape: isOwnedBy, camel-case keys, type names left as given, and operation counts that include
 * nested processes. It also adds getInitBuildupDataV2, which chains the process expand, the MFG
 * item fetch and the resource expand into one initBuildUp map. initBuildup and failure wrap that
 * entry call with the shared context, a fixed session label and an optional operation-occurrence
 * limit. The chain tests pin which requests are rejected and when the limit stops the computation.
 * The remaining tests run each parser and payload builder on the same TestJson data as the first
 * helper's tests, so the two outputs can be compared test by test.
 */
package com.lanvebex.delviewerservicesutils;

import static com.lanvebex.delviewerservicesutils.TestJson.CONTEXT;
import static com.lanvebex.delviewerservicesutils.TestJson.EXPANDED_ALL;
import static com.lanvebex.delviewerservicesutils.TestJson.EXPANDED_TRUNCATED;
import static com.lanvebex.delviewerservicesutils.TestJson.EXPAND_ANSWER;
import static com.lanvebex.delviewerservicesutils.TestJson.EXPAND_TEMPLATE;
import static com.lanvebex.delviewerservicesutils.TestJson.IDENTITY;
import static com.lanvebex.delviewerservicesutils.TestJson.NESTED_OPERATION_WITHOUT_TITLE;
import static com.lanvebex.delviewerservicesutils.TestJson.PREFERENCES;
import static com.lanvebex.delviewerservicesutils.TestJson.PROCESS_ANSWER;
import static com.lanvebex.delviewerservicesutils.TestJson.PROCESS_PAYLOAD;
import static com.lanvebex.delviewerservicesutils.TestJson.PROCESS_TEMPLATES;
import static com.lanvebex.delviewerservicesutils.TestJson.PRODUCT_FLOWS;
import static com.lanvebex.delviewerservicesutils.TestJson.TWO_PROCESSES_ANSWER;
import static com.lanvebex.delviewerservicesutils.TestJson.json;
import static com.lanvebex.delviewerservicesutils.TestJson.object;
import static com.lanvebex.delviewerservicesutils.TestJson.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DELWebViewerHelperV2Test {
    /**
     * The closing brace is left off so that each test can append more keys, or just '}'.
     */
    private static final String REQUEST = "{'dsprcs:MfgProcess':{'id':'P1'},'dsprcs:Mfg':{'id':'M1'}";

    /**
     * A non-null limit is passed as a one-entry map keyed by OPERATIONOCC; null passes no map at
     * all.
     */
    private static Map<String, Object> initBuildup(String request, Boolean checkLimit, Integer limit) throws Exception {
        return DELWebViewerHelperV2.getInitBuildupDataV2(CONTEXT, "session", json(request), checkLimit, null == limit ? null : Map.of(DELWebViewerHelperV2.OPERATIONOCC, limit));
    }

    /**
     * Returns the message of the exception the call must throw, so tests can check which check
     * failed.
     */
    private static String failure(String request, Boolean checkLimit, Integer limit) {
        return assertThrows(Exception.class, () -> initBuildup(request, checkLimit, limit)).getMessage();
    }

    @Test
    void initBuildupRunsTheWholeChain() throws Exception {
        // The full request adds resource R0 and a filter, turns on the limit check and sets a
        // limit of 500, well above P1's five operation occurrences.
        Map<String, Object> data = initBuildup(REQUEST + ",'dsprcs:Resource':{'id':'R0'},'filter':{'attribute':'x'}}", true, 500);
        // processId and mfgId echo the ids given in the request.
        assertEquals(Arrays.asList("P1", "M1"), Arrays.asList(data.get("processId"), data.get("mfgId")));
        Map<String, Object> buildup = (Map<String, Object>) data.get("initBuildUp");
        assertEquals("2.0", buildup.get("version"));
        // Unlike the first helper, operation references include the processes: P1, its operations
        // in tree order with OP3 after OP1, then P2, OP5 and P3.
        assertEquals(List.of("P1", "OP1", "OP3", "OP2", "OP4", "P2", "OP5", "P3"), values(buildup.get("mfgOperationReferences"), "pid"));
        // The process instance PI1 joins the operation instances OI1 and OI2.
        assertEquals(List.of("OI1", "OI2", "PI1"), values(buildup.get("mfgOperationInstances"), "pid"));
        // The connections are exactly the links parsed from the process.
        assertEquals(List.of("S1", "T1", "L1", "T2", "CR1", "CR2"), values(buildup.get("connections"), "pid"));
        // The MFG items come from the implemented path [MI1, MI2] with the root M1; the set
        // comparison leaves order free.
        assertEquals(Set.of("M1", "M2", "M3"), new HashSet<>(values(buildup.get("mfgItemReferences"), "pid")));
        assertEquals(Set.of("MI1", "MI2"), new HashSet<>(values(buildup.get("mfgItemInstances"), "pid")));
        // The resource expand stops one level below R0.
        assertEquals(List.of("R0", "R1"), values(buildup.get("mfgResourceReferences"), "pid"));
        // Only RI1 lies within that one level.
        assertEquals(List.of("RI1"), values(buildup.get("mfgResourceInstances"), "pid"));
    }

    @Test
    void initBuildupNeedsProcessAndMfgItemIds() {
        // A request fails if the process is missing, the process id is empty, the Mfg id is
        // missing or the Mfg id is empty.
        assertTrue(failure("{'dsprcs:Mfg':{'id':'M1'}}", true, 500).contains("Invalid Input"));
        assertTrue(failure("{'dsprcs:MfgProcess':{'id':''},'dsprcs:Mfg':{'id':'M1'}}", true, 500).contains("Invalid Input"));
        assertTrue(failure("{'dsprcs:MfgProcess':{'id':'P1'},'dsprcs:Mfg':{}}", true, 500).contains("Invalid Input"));
        assertTrue(failure("{'dsprcs:MfgProcess':{'id':'P1'},'dsprcs:Mfg':{'id':''}}", true, 500).contains("Invalid Input"));
    }

    @Test
    void initBuildupChecksTheOperationLimit() throws Exception {
        // P1 holds five operation occurrences.
        assertTrue(failure(REQUEST + "}", true, 4).contains("BuildUp Computation Limit exceeded"));
        // With checking on and no limit map, P1's five occurrences still fail the check.
        assertTrue(failure(REQUEST + "}", true, null).contains("BuildUp Computation Limit exceeded"));
        // With checking off, the limit of 4 is not applied and the build-up completes.
        assertEquals("2.0", ((Map<String, Object>) initBuildup(REQUEST + "}", false, 4).get("initBuildUp")).get("version"));
        // A limit equal to the count of 5 passes. Without a resource in the request, the resource
        // lists are empty rather than absent.
        Map<String, Object> buildup = (Map<String, Object>) initBuildup(REQUEST + "}", true, 5).get("initBuildUp");
        assertEquals(Arrays.asList(List.of(), List.of()), Arrays.asList(buildup.get("mfgResourceReferences"), buildup.get("mfgResourceInstances")));
    }

    @Test
    void processExpandAnswerGivesTheViewerData() throws Exception {
        Map<String, Object> data = DELWebViewerHelperV2.parseProcessExpandResponse(PROCESS_ANSWER);
        // Types stay as given, and processes appear among the references alongside their
        // operations.
        assertEquals(List.of("Process", "DELLmiLoadingOperationReference", "DELLmiHeaderOperationReference", "DELLmiUnloadingOperationReference", "Weld", "Process", "Weld", "Process"),
                values(data.get("references"), "type"));
        // OI1, OI2 and PI1 all have P1 as parent.
        assertEquals(List.of("P1", "P1", "P1"), values(data.get("instances"), "isOwnedBy"));
        List<Map<String, Object>> links = (List<Map<String, Object>>) data.get("links");
        // The scope link runs the other way from the first helper, from M1 to P1. isOwnedBy and
        // role are empty strings, not absent.
        assertEquals(Map.of("pid", "S1", "type", "Scope", "from", List.of("M1"), "to", List.of("P1"), "isOwnedBy", "", "role", ""), links.get(0));
        // isOwnedBy is the composer OP1.
        assertEquals(Map.of("pid", "L1", "type", "ImplementLink", "from", List.of("OI1"), "to", List.of("MI1", "MI2"), "isOwnedBy", "OP1", "role", "Consumed"), links.get(2));
        // T2's ends are not prefixed with the occurrence path here, unlike in the first helper.
        assertEquals(Arrays.asList(List.of("OI3"), List.of("OI4"), "OP1"), Arrays.asList(links.get(3).get("from"), links.get(3).get("to"), links.get(3).get("isOwnedBy")));
        Map<String, Object> primary = links.get(4);
        // The mode values lose their prefixes, and resourcePositioning falls back to IDENTITY
        // because the spec's object is empty.
        assertEquals(Arrays.asList(true, "Undefined", "Undefined", "Absolute", Map.of("transformationmatrix", IDENTITY), List.of("RI1")),
                Arrays.asList(primary.get("isReserved"), primary.get("availabilityMode"), primary.get("applicabilityMode"), primary.get("referencePositionMode"),
                        primary.get("resourcePositioning"), primary.get("isPositioning")));
        // CR2 keeps 'Shared' as its availabilityMode, and get gives null for buildupPositioning.
        assertEquals(Arrays.asList("Shared", null), Arrays.asList(links.get(5).get("availabilityMode"), links.get(5).get("buildupPositioning")));
        assertEquals(List.of(List.of("MI1", "MI2")), data.get("implementedMFGPaths"));
        // Nested operation occurrences and those of nested processes are counted too.
        assertEquals(Map.of(DELWebViewerHelperV2.OPERATIONOCC, 5), data.get("pprCounts"));
        // The links of every member are kept.
        assertEquals(List.of("S1", "T1", "L1", "T2", "CR1", "CR2", "T9"), values(DELWebViewerHelperV2.parseProcessExpandResponse(TWO_PROCESSES_ANSWER).get("links"), "pid"));
    }

    @Test
    void productFlowIsTrueOnlyForJsonTrueOrTheStringTRUE() throws Exception {
        // The product-flow rule is the same as in the first helper: only JSON true or the string
        // 'TRUE' gives TRUE.
        assertEquals(List.of("TRUE", "FALSE", "TRUE", "FALSE", "FALSE"),
                values(DELWebViewerHelperV2.parseProcessExpandResponse(PRODUCT_FLOWS).get("links"), "materialneed"));
    }

    @Test
    void failuresArePrefixedAtEachLevel() {
        // Each operation level adds its own prefix, as in the first helper.
        assertTrue(assertThrows(Exception.class, () -> DELWebViewerHelperV2.parseProcessExpandResponse(NESTED_OPERATION_WITHOUT_TITLE))
                .getMessage().startsWith("Process Payload: Operation data: Operation data: "));
        // An instance record must carry ds6w:type.
        assertTrue(assertThrows(Exception.class, () -> DELWebViewerHelperV2.parseProgressiveExpandData(json("{'results':[{'resourceid':'I','from':'R','to':'S'}]}")))
                .getMessage().startsWith("MFG/Resource Payload: "));
    }

    @Test
    void progressiveExpandPayloadAddsRootFilterAndTruncate() throws Exception {
        // Both payload builders are expected to give the same results for the same template.
        assertEquals(object(EXPANDED_ALL), DELWebViewerHelperV2.getProgressiveExpandPayload("R0", object(EXPAND_TEMPLATE), null, null));
        // The filter is wrapped in and.filters, and the argument 2 adds the truncate processor
        // rooted at [R0].
        assertEquals(object(EXPANDED_TRUNCATED), DELWebViewerHelperV2.getProgressiveExpandPayload("R0", object(EXPAND_TEMPLATE), object("{'attribute':'x'}"), null, 2));
    }

    @Test
    void expandAnswerGivesReferencesInstancesAndPaths() throws Exception {
        Map<String, Object> data = DELWebViewerHelperV2.parseProgressiveExpandData(EXPAND_ANSWER);
        // The record X, which holds only a resourceid, gives no reference.
        assertEquals(List.of(Map.of("pid", "R0", "type", "Resource", "name", "Cell")), data.get("references"));
        // Instances keep ds6w:type and name their parent with isOwnedBy. I2 has no matrixtxt, so
        // it gets IDENTITY.
        assertEquals(List.of(Map.of("pid", "I1", "type", "Inst", "isOwnedBy", "R0", "isinstanceof", "R1", "transformationmatrix", List.of("1", "0", "0", "0", "1", "0", "0", "0", "1", "5", "0", "0"),
                        "name", "Robot.1", "symbolicid", "Robot"),
                Map.of("pid", "I2", "type", "Inst", "isOwnedBy", "R0", "isinstanceof", "R2", "transformationmatrix", IDENTITY)), data.get("instances"));
        // The root-only path ['R0'] is dropped.
        assertEquals(List.of(List.of("R0", "I1", "R1")), data.get("rirPaths"));
    }

    @Test
    void mfgItemsAreFetchedAndParsed() throws Exception {
        // MI2 occurs in both paths given to the fetch.
        List<Map<String, Object>> records = DELWebViewerHelperV2.getMfgItemsData(CONTEXT, "session", "M1", List.of(List.of("MI1", "MI2"), List.of("MI2")));
        Map<String, Object> data = DELWebViewerHelperV2.parseMfgItemsData(records, "M1");
        // Types are kept without the Item_ prefix, and each name equals the pid.
        assertEquals(Set.of(Map.of("pid", "M2", "name", "M2", "type", "Part"), Map.of("pid", "M3", "name", "M3", "type", "Part"),
                Map.of("pid", "M1", "name", "M1", "type", "Assembly")), new HashSet<>((List<?>) data.get("references")));
        // Instances keep their type Instance and carry no 'to' key. Set comparison hides order and
        // any repeated record.
        assertEquals(Set.of(Map.of("pid", "MI1", "type", "Instance", "name", "Body.1", "transformationmatrix", List.of("1", "0", "0", "0", "1", "0", "0", "0", "1", "10", "0", "0"),
                        "isOwnedBy", "M1", "isinstanceof", "M2"),
                Map.of("pid", "MI2", "type", "Instance", "name", "Door.1", "transformationmatrix", IDENTITY, "isOwnedBy", "M2", "isinstanceof", "M3")),
                new HashSet<>((List<?>) data.get("instances")));
        // Null records give an empty map.
        assertEquals(Map.of(), DELWebViewerHelperV2.parseMfgItemsData(null, "M1"));
    }

    @Test
    void processExpandPayloadTakesTemplateAndPreferences() throws Exception {
        // The payloads are expected to match the first helper's for the same template, preferences
        // and flag.
        assertEquals(object(PROCESS_PAYLOAD), DELWebViewerHelperV2.getProcessExpandPayload("P1", "processExpand", "M1", object(PROCESS_TEMPLATES), object(PREFERENCES), true));
        assertEquals(object("{'mode':'full','id':'P1','parameters':{'depth':1,'mfgItemId':'M1'}}"),
                DELWebViewerHelperV2.getProcessExpandPayload("P1", "processExpand", "M1", object(PROCESS_TEMPLATES), null, false));
    }

    @Test
    void valueParsersGiveNullForWhatTheyDoNotFind() {
        JsonObject preferences = object("{'a':{'b':1},'c':2,'x':'late'}");
        // Each lookup returns null in the same cases as in the first helper.
        assertNull(DELWebViewerHelperV2.getValueParser(preferences, "missing"));
        assertNull(DELWebViewerHelperV2.parseString(DELWebViewerHelperV2.getValueParser(preferences, "c")));
        assertNull(DELWebViewerHelperV2.parseObject(DELWebViewerHelperV2.getValueParser(preferences, "c"), "b"));
        assertNull(DELWebViewerHelperV2.parseObject(DELWebViewerHelperV2.getValueParser(preferences, "a"), "x"));
    }

    @Test
    void initBuildupPayloadNeedsProcessAndMfgData() throws Exception {
        // Each list holds one string, so the test can see which output key it lands under.
        Map<String, Object> process = Map.of("references", List.of("r"), "instances", List.of("i"), "links", List.of("l"));
        Map<String, Object> mfgItems = Map.of("references", List.of("mr"), "instances", List.of("mi"));
        // With no process references, instances or links, the payload is empty.
        assertEquals(Map.of(), DELWebViewerHelperV2.prepareInitBuildUpPayload(Map.of(), mfgItems, null));
        // With no MFG item data, the payload is empty as well.
        assertEquals(Map.of(), DELWebViewerHelperV2.prepareInitBuildUpPayload(process, Map.of(), null));
        // A null resource map gives empty resource lists; links become connections, and version is
        // '2.0'.
        assertEquals(Map.of("mfgOperationReferences", List.of("r"), "mfgOperationInstances", List.of("i"), "mfgItemReferences", List.of("mr"), "mfgItemInstances", List.of("mi"),
                "mfgResourceReferences", List.of(), "mfgResourceInstances", List.of(), "connections", List.of("l"), "version", "2.0"),
                DELWebViewerHelperV2.prepareInitBuildUpPayload(process, mfgItems, null));
        // Given resource data fills the resource lists.
        Map<String, Object> payload = DELWebViewerHelperV2.prepareInitBuildUpPayload(process, mfgItems, Map.of("references", List.of("rr"), "instances", List.of("ri")));
        assertEquals(Arrays.asList(List.of("rr"), List.of("ri")), Arrays.asList(payload.get("mfgResourceReferences"), payload.get("mfgResourceInstances")));
    }

    @Test
    void conversionsAndSharedConfiguration() throws Exception {
        // A null matrix text gives IDENTITY.
        assertEquals(IDENTITY, DELWebViewerHelperV2.getTransformationmatrix(null));
        // The split keeps spaces and does not pad to twelve slots.
        assertEquals(List.of("1", " 2"), DELWebViewerHelperV2.getTransformationmatrix("1, 2"));
        // The instance ids sit at the odd positions of the path.
        assertEquals(List.of("I1", "I2"), DELWebViewerHelperV2.getOccPathFromRirPath(List.of("R0", "I1", "R1", "I2", "R2")));
        assertEquals(List.of(), DELWebViewerHelperV2.getOccPathFromRirPath(null));
        // The array here is parsed from JSON, not built by convertToJsonArray.
        assertEquals(List.of("a", "b"), DELWebViewerHelperV2.JsonArrayToList(object("{'l':['a','b']}").getJsonArray("l")));
        assertEquals(List.of(), DELWebViewerHelperV2.JsonArrayToList(null));
        // Both helpers are expected to return equal web services payloads.
        assertEquals(DELWebViewerHelper.getWebServicesPayload(), DELWebViewerHelperV2.getWebServicesPayload());
    }
}
