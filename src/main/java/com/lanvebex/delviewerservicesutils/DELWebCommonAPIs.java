package com.lanvebex.delviewerservicesutils;

import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.enovia.xapps.dsprcs.V1.implementations.ProcessWebServiceProvider;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static entry points for the process expand, CV expand V2 and fetch services; each rethrows any
 * failure as a plain Exception whose message is prefixed with the call name.
 */
public class DELWebCommonAPIs {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(DELWebCommonAPIs.class.getSimpleName());
    /**
     * Parse JSON Output from Fetch/QL Response
     * @param answer : Fetch Response
     * @return : List of Map which represents the list of records, for each record map represents each column data
     */
    private static List<Map<String, Object>> parseFetchResponse(JSONAnswer answer) {
        List<Map<String,Object>> outputList = new ArrayList<>();
        // A null answer gives an empty list rather than null, so callers can always iterate the
        // result.
        if (null != answer) {
            Map<String, Object> fetchRec = null;
            for (JSONHit jsonHit : answer.results) {
                fetchRec = new HashMap<>();
                for (JSONHit.HitAttribute attribute : jsonHit.attributes) {
                    // Attribute names are map keys, so if one hit repeats a name, only its last
                    // value is kept.
                    fetchRec.put(attribute.getName(), attribute.getValue());
                }
                outputList.add(fetchRec);
                fetchRec = null;
            }
        }
        return outputList;
    }
    /**
     * Executes the Process Expand Service and returns the JSON Output.
     * @param context
     * @param rootObject
     * @param mfgItemId
     * @param optionsJSON
     * @param isLegacyProcess
     * @param resultPointer
     * @return
     * @throws Exception
     */
    public static String getProcessExpandData(Context context, String rootObject, String mfgItemId, JsonObject optionsJSON, Boolean isLegacyProcess, String resultPointer) throws Exception {
        JsonObject mainPayload = null;
        try {
            String label = "processExpand";
            // The label is fixed to "processExpand"; the common web services payload is merged
            // with the caller's root, MFG item and options here.
            mainPayload = DELWebViewerHelper.getProcessExpandPayload(rootObject, label, mfgItemId, DELWebViewerHelper.getWebServicesPayload(), optionsJSON, isLegacyProcess);
            return ProcessWebServiceProvider.getProcessWebServiceNavigationItf().expandMfgProcess_v1(context, resultPointer, mainPayload);
        } catch (Exception e) {
            LOGGER.catching(e);
            // Only the message text is carried into the new exception; the original is not
            // attached as its cause.
            throw new Exception("Process Expand Call failed: " + e.getMessage());
        }
    }

    /**
     * Executes the CV Expand V2 Service and returns the JSON Output.
     * @param context
     * @param cvPayload
     * @return
     * @throws Exception
     */
    public static String getCVExpandV2Data(Context context, String cvPayload) throws Exception {
        CVExpandV2 cvExpandV2 = null;
        try {
            cvExpandV2 = new CVExpandV2(context);
            // The payload string is encoded with the platform default charset before being
            // streamed to the service.
            return cvExpandV2.runString(new ByteArrayInputStream(cvPayload.getBytes()));
        } catch (Exception e) {
            LOGGER.catching(e);
            throw new Exception("Progressive Expand V2 Call: " + e.getMessage());
        }
    }
    /**
     * Executes the Fetch/QL Call and returns the parsed records.
     * @param context
     * @param label
     * @param resource
     * @param selectPredicate
     * @return
     * @throws Exception
     */
    public static List<Map<String, Object>> getFetchData(Context context, String label, List<String> resource, List<String> selectPredicate) throws Exception {
        List<Map<String, Object>> fetchOutList = new ArrayList<>();
        try {
            CVFetch cvFetchService = new CVFetch(context);
            FetchQueryParam param = new FetchQueryParam();
            // The caller's label is prefixed, e.g. "parts" becomes "Fetch Call parts".
            param.setLabel("Fetch Call " + label);
            param.setResourceID(resource);
            param.setSelectPredicate(selectPredicate);
            param.setWithNLS(false);
            JSONAnswer answer = cvFetchService.run(param);
            fetchOutList = parseFetchResponse(answer);
        } catch (Exception e) {
            throw new Exception("Fetch Call: " + e.getMessage());
        }
        return fetchOutList;
    }

}
