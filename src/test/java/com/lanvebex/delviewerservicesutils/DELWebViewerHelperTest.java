/*
 * Checks the first viewer helper. It turns process expand answers, progressive expand answers and
 * fetched MFG item records into maps of references, instances, links and paths, and it builds the
 * request payloads for those calls from templates and preferences. The parse tests feed the fixed
 * answers in TestJson straight to the static parsers. The MFG item test runs getMfgItemsData
 * against the context and hands the records it gets to parseMfgItemsData, so that parser is
 * checked on real fetch output. The last tests pin the null handling of the value parsers and the
 * small conversions between arrays, lists, matrices and paths.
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
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

class DELWebViewerHelperTest {

    @Test
    void processExpandAnswerGivesTheViewerData() throws Exception {
        Map<String, Object> data = DELWebViewerHelper.parseProcessExpandResponse(PROCESS_ANSWER);
        // References follow tree order, so the nested OP3 comes right after its parent OP1.
        // Loading, header and unloading reference types are mapped to Op_ names, and the unlisted
        // type Weld becomes Op_GeneralOperation. P2, P3 and OP5, which sit under the nested
        // process, give no reference here.
        assertEquals(List.of("Op_LoadingOperation", "Op_HeaderOperation", "Op_UnloadingOperation", "Op_GeneralOperation"), values(data.get("references"), "type"));
        // Only occurrences that carry an MfgOperationInstance give instances, so OP4's occurrence
        // adds none.
        assertEquals(List.of("OI1", "OI2"), values(data.get("instances"), "pid"));
        List<Map<String, Object>> links = (List<Map<String, Object>>) data.get("links");
        // The process's own links (S1, T1) come first; OP1's follow in the order implement link,
        // time constraint, primary and secondary capable resource.
        assertEquals(List.of("S1", "T1", "L1", "T2", "CR1", "CR2"), values(links, "pid"));
        // The scope link runs from processRef P1 to itemRef M1, and each end is wrapped in a
        // one-element list.
        assertEquals(Map.of("pid", "S1", "type", "Scope", "from", List.of("P1"), "to", List.of("M1")), links.get(0));
        // The implement link runs from the operation instance OI1 to every itemOcc id, and
        // implLinkUsage becomes its role.
        assertEquals(Map.of("pid", "L1", "type", "ImplementLink", "from", List.of("OI1"), "to", List.of("MI1", "MI2"), "role", "Consumed"), links.get(2));
        // The operation's time constraint is prefixed by its occurrence path.
        assertEquals(Arrays.asList(List.of("OI1", "OI3"), List.of("OI1", "OI4")), Arrays.asList(links.get(3).get("from"), links.get(3).get("to")));
        // Each implement link's itemOcc list becomes one path in implementedMFGPaths.
        assertEquals(List.of(List.of("MI1", "MI2")), data.get("implementedMFGPaths"));
        // Only the nested occurrence is left in the count.
        assertEquals(Map.of(DELWebViewerHelper.OPERATIONOCC, 1), data.get("pprCounts"));
        // workplanId, name and mfgScopeId come from the process id, its title and the scope link's
        // itemRef.
        assertEquals(Arrays.asList("P1", "Line", "M1"), Arrays.asList(data.get("workplanId"), data.get("name"), data.get("mfgScopeId")));
        // The links of every member are kept.
        assertEquals(List.of("S1", "T1", "L1", "T2", "CR1", "CR2", "T9"), values(DELWebViewerHelper.parseProcessExpandResponse(TWO_PROCESSES_ANSWER).get("links"), "pid"));
    }

    @Test
    void capableResourceLinksCarryTheirPositioning() throws Exception {
        // Indexes 4 and 5 follow the link order above: CR1, then CR2.
        List<Map<String, Object>> links = (List<Map<String, Object>>) DELWebViewerHelper.parseProcessExpandResponse(PROCESS_ANSWER).get("links");
        Map<String, Object> primary = links.get(4);
        Map<String, Object> secondary = links.get(5);
        assertEquals(Arrays.asList("PrimaryCapableRscLink", "SecondaryCapableRscLink"), Arrays.asList(primary.get("type"), secondary.get("type")));
        // ResourcePositioning is an empty object in CR1's spec, so the matrix falls back to
        // IDENTITY.
        assertEquals(Map.of("transformationmatrix", IDENTITY), primary.get("resourcepositioning"));
        // BuildUpPositioning carries only Transfo_x = 5, so the tenth of the twelve slots holds
        // '5' and every other slot holds the text 'null', not a null value.
        assertEquals(Map.of("transformationmatrix", Arrays.asList("null", "null", "null", "null", "null", "null", "null", "null", "null", "5", "null", "null")),
                primary.get("builduppositioning"));
        // isReservedFromFirstStep gives isreserved. The missing availability and applicability
        // modes become the _Undefined values, and the spec's 'Absolute' gains the RefPosition_
        // prefix. from is the composer OP1, not an instance, and V_IsPositioning becomes a
        // one-element list.
        assertEquals(Arrays.asList(true, "Availability_Undefined", "Applicability_Undefined", "RefPosition_Absolute", List.of("OP1"), List.of("RI1")),
                Arrays.asList(primary.get("isreserved"), primary.get("availabilitymode"), primary.get("applicabilitymode"),
                        primary.get("referencepositionmode"), primary.get("from"), primary.get("ispositioning")));
        // CR2 has no positioning spec at all and still gets the IDENTITY resource matrix.
        assertEquals(Map.of("transformationmatrix", IDENTITY), secondary.get("resourcepositioning"));
        // The secondary link's availabilityMode gains the Availability_ prefix. get gives null for
        // isreserved and builduppositioning.
        assertEquals(Arrays.asList("Availability_Shared", null, null), Arrays.asList(secondary.get("availabilitymode"), secondary.get("isreserved"), secondary.get("builduppositioning")));
    }

    @Test
    void productFlowIsTrueOnlyForJsonTrueOrTheStringTRUE() throws Exception {
        // In PRODUCT_FLOWS, A holds JSON true and C the string 'TRUE'. The lowercase string 'true'
        // in D, and the missing flag in B and E, all give FALSE.
        assertEquals(List.of("TRUE", "FALSE", "TRUE", "FALSE", "FALSE"),
                values(DELWebViewerHelper.parseProcessExpandResponse(PRODUCT_FLOWS).get("links"), "materialneed"));
    }

    @Test
    void failuresArePrefixedAtEachLevel() {
        // Each level of operation parsing wraps its cause with its own prefix. The untitled
        // operation sits one occurrence deep, so 'Operation data: ' appears twice.
        assertTrue(assertThrows(Exception.class, () -> DELWebViewerHelper.parseProcessExpandResponse(NESTED_OPERATION_WITHOUT_TITLE))
                .getMessage().startsWith("Process Payload: Operation data: Operation data: "));
        // results must be an array; a number makes the parse fail.
        assertTrue(assertThrows(Exception.class, () -> DELWebViewerHelper.parseProgressiveExpandData(json("{'results':7}")))
                .getMessage().startsWith("MFG/Resource Payload: "));
    }

    @Test
    void progressiveExpandPayloadAddsRootFilterAndTruncate() throws Exception {
        // Only the template's first expand is kept. It gains root R0 and, when no filter is given,
        // the filter {'all':1}.
        assertEquals(object(EXPANDED_ALL), DELWebViewerHelper.getProgressiveExpandPayload("R0", object(EXPAND_TEMPLATE), null, null));
        // A given filter is wrapped in and.filters, and the extra argument 2 adds a truncate
        // processor with max_distance_from_prefix 2 and prefix path [R0].
        assertEquals(object(EXPANDED_TRUNCATED), DELWebViewerHelper.getProgressiveExpandPayload("R0", object(EXPAND_TEMPLATE), object("{'attribute':'x'}"), null, 2));
    }

    @Test
    void expandAnswerGivesReferencesInstancesAndPaths() throws Exception {
        Map<String, Object> data = DELWebViewerHelper.parseProgressiveExpandData(EXPAND_ANSWER);
        // Only R0 becomes a reference, named by ds6w:label and typed by ds6w:type. The record X,
        // which holds only a resourceid, gives nothing.
        assertEquals(List.of(Map.of("pid", "R0", "type", "Resource", "name", "Cell")), data.get("references"));
        // from becomes isaggregatingby and to becomes isinstanceof, and matrixtxt is split into
        // strings. The plm_externalid and V_SymbolicID values become name and symbolicid. I2 has
        // no matrixtxt, so it gets IDENTITY and no name keys, and ds6w:type is not kept.
        assertEquals(List.of(Map.of("pid", "I1", "isaggregatingby", "R0", "isinstanceof", "R1", "transformationmatrix", List.of("1", "0", "0", "0", "1", "0", "0", "0", "1", "5", "0", "0"),
                        "name", "Robot.1", "symbolicid", "Robot"),
                Map.of("pid", "I2", "isaggregatingby", "R0", "isinstanceof", "R2", "transformationmatrix", IDENTITY)), data.get("instances"));
        // Only the three-element path is kept; the one-element root path ['R0'] is dropped.
        assertEquals(List.of(List.of("R0", "I1", "R1")), data.get("rirPaths"));
    }

    @Test
    void mfgItemsAreFetchedAndParsed() throws Exception {
        // MI2 occurs in both paths given to the fetch.
        List<Map<String, Object>> records = DELWebViewerHelper.getMfgItemsData(CONTEXT, "mfg", "M1", List.of(List.of("MI1", "MI2"), List.of("MI2")));
        Map<String, Object> data = DELWebViewerHelper.parseMfgItemsData(records, "M1");
        // Set comparison leaves order free. Types gain the Item_ prefix, the root M1 is included,
        // and each name equals the pid rather than the label.
        assertEquals(Set.of(Map.of("pid", "M2", "name", "M2", "type", "Item_Part"), Map.of("pid", "M3", "name", "M3", "type", "Item_Part"),
                Map.of("pid", "M1", "name", "M1", "type", "Item_Assembly")), new HashSet<>((List<?>) data.get("references")));
        // 'to' repeats isinstanceof, and the position of MI1 sets its tenth matrix slot to '10'.
        // Comparing as sets hides both order and any repeated record.
        assertEquals(Set.of(Map.of("pid", "MI1", "name", "Body.1", "transformationmatrix", List.of("1", "0", "0", "0", "1", "0", "0", "0", "1", "10", "0", "0"),
                        "isaggregatingby", "M1", "isinstanceof", "M2", "to", "M2"),
                Map.of("pid", "MI2", "name", "Door.1", "transformationmatrix", IDENTITY, "isaggregatingby", "M2", "isinstanceof", "M3", "to", "M3")),
                new HashSet<>((List<?>) data.get("instances")));
        // Null records give an empty map.
        assertEquals(Map.of(), DELWebViewerHelper.parseMfgItemsData(null, "M1"));
    }

    @Test
    void processExpandPayloadTakesTemplateAndPreferences() throws Exception {
        // The template's id is replaced with P1, and mfgItemId is added under parameters. The true
        // flag adds occurrenceWithRef. config_filter is copied from the preferences' view, and
        // config_filter_id is reduced to its physical_id.
        assertEquals(object(PROCESS_PAYLOAD), DELWebViewerHelper.getProcessExpandPayload("P1", "processExpand", "M1", object(PROCESS_TEMPLATES), object(PREFERENCES), true));
        // Without preferences and with a false flag, no config keys and no occurrenceWithRef are
        // added.
        assertEquals(object("{'mode':'full','id':'P1','parameters':{'depth':1,'mfgItemId':'M1'}}"),
                DELWebViewerHelper.getProcessExpandPayload("P1", "processExpand", "M1", object(PROCESS_TEMPLATES), null, false));
    }

    @Test
    void valueParsersGiveNullForWhatTheyDoNotFind() {
        JsonObject preferences = object("{'a':{'b':1},'c':2,'x':'late'}");
        // get returns null for a missing key.
        assertNull(DELWebViewerHelper.getValueParser(preferences, "missing"));
        // parseString gives null for the number 2.
        assertNull(DELWebViewerHelper.parseString(DELWebViewerHelper.getValueParser(preferences, "c")));
        // parseObject gives null on a value that is not an object.
        assertNull(DELWebViewerHelper.parseObject(DELWebViewerHelper.getValueParser(preferences, "c"), "b"));
        // x exists only at the top level, not inside a, so the lookup fails.
        assertNull(DELWebViewerHelper.parseObject(DELWebViewerHelper.getValueParser(preferences, "a"), "x"));
    }

    @Test
    void conversionsAndSharedConfiguration() throws Exception {
        // A null matrix text gives IDENTITY.
        assertEquals(IDENTITY, DELWebViewerHelper.getTransformationmatrix(null));
        // The text is split on commas without trimming, so ' 2' keeps its space, and the two
        // entries are not padded out to twelve.
        assertEquals(List.of("1", " 2"), DELWebViewerHelper.getTransformationmatrix("1, 2"));
        // The instance ids sit at the odd positions of the reference-instance-reference path.
        assertEquals(List.of("I1", "I2"), DELWebViewerHelper.getOccPathFromRirPath(List.of("R0", "I1", "R1", "I2", "R2")));
        assertEquals(List.of(), DELWebViewerHelper.getOccPathFromRirPath(null));
        assertEquals(List.of("a", "b"), DELWebViewerHelper.JsonArrayToList(DELWebViewerHelper.convertToJsonArray(new String[] {"a", "b"})));
        assertEquals(List.of(), DELWebViewerHelper.JsonArrayToList(null));
        assertArrayEquals(new String[] {"a"}, DELWebViewerHelper.convertToArray(DELWebViewerHelper.convertToJsonArray(new String[] {"a"})));
        // The sum is zero only if both null inputs give empty results.
        assertEquals(0, DELWebViewerHelper.convertToArray(null).length + DELWebViewerHelper.convertToJsonArray(null).size());
        // getWebServicesPayload takes no input; it holds a processExpand entry with parameters and
        // a resourceExpand whose batch has one expand.
        JsonObject payload = DELWebViewerHelper.getWebServicesPayload();
        assertEquals(Arrays.asList(true, 1), Arrays.asList(payload.getJsonObject("processExpand").containsKey("parameters"),
                payload.getJsonObject("resourceExpand").getJsonObject("batch").getJsonArray("expands").size()));
    }
}
