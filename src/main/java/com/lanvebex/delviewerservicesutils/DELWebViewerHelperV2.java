/*
 * Turns a manufacturing process expand response, the manufacturing item data fetched for it and an
 * optional resource expand into one build-up payload of references, instances and connections.
 * getInitBuildupDataV2 drives the flow: it parses the request, calls DELWebCommonAPIs for the
 * process expand and passes the JSON text to parseProcessExpandResponse. That parser recurses
 * through nested process and operation occurrences, filling shared lists and an
 * operation-occurrence counter. The counter is checked against a limit. The implemented item paths
 * collected on the way then feed the fetch in getMfgItemsData. The resource side builds a
 * truncated expand request from the classpath template and parses the reply with
 * parseProgressiveExpandData, before prepareInitBuildUpPayload merges the three maps.
 */
package com.lanvebex.delviewerservicesutils;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds only static members and keeps no per-call state, so each call builds its own result lists.
 */
public class DELWebViewerHelperV2 {
	/**
	 * Key under which the number of operation occurrences is counted in the pprCounts map and
	 * looked up in the limits map.
	 */
	public static final String OPERATIONOCC = "OPOCC";
	public static final String ITEMSPECIFICATION = "IS";
	public static final String CAPABLERESOURCE = "CR";
	/**
	 * Read once from the classpath when the class is initialised and shared by every caller
	 * through getWebServicesPayload; jakarta.json objects are immutable, so callers cannot alter
	 * it.
	 */
	private static final JsonObject WEBSERVICE_PAYLOAD = Json.createReader(DELWebViewerHelperV2.class.getClassLoader().getResourceAsStream("DELWebViewerResources/json/WebServicePayload.json")).readObject();
	private static final XLogger LOGGER = XLoggerFactory.getXLogger("DELWebViewerHelperV2");
	
	/**
	 * The OPOCC value (500) appears in the limit-exceeded message of getInitBuildupDataV2. The IS
	 * and CR entries hold null, which HashMap accepts, and none of the methods here read them.
	 */
	private static final Map<String, Integer> BUILDUPCOMPUTATIONLIMIT = new HashMap<>();

	static {
		BUILDUPCOMPUTATIONLIMIT.put(OPERATIONOCC, 500);
		BUILDUPCOMPUTATIONLIMIT.put(ITEMSPECIFICATION, null);
		BUILDUPCOMPUTATIONLIMIT.put(CAPABLERESOURCE, null);
	}
	
	
	
	/**
	 * Formats the time of day carried by an epoch millisecond value, as hours, minutes, seconds
	 * and milliseconds, for debug logging.
	 */
	private static String getDateformat(long millis) throws Exception{
		long mSeconds = (millis % 1000);
		long seconds = (millis / 1000) % 60;
		long minutes = (millis / (1000 * 60)) % 60;
		long hours = (millis / (1000 * 60 * 60)) % 24;
		// Only the millisecond part is left unpadded: 3723004 gives 3723 whole seconds, so 1 hour,
		// 2 minutes, 3 seconds and 4 ms, and prints as "01:02:03:4".
		return String.format("%02d:%02d:%02d:%d", hours, minutes, seconds,mSeconds);
	}
	
	/**
	 * With null the result is the 12-value identity placement: a 3x3 identity rotation followed by
	 * a zero x, y, z translation, in the same order parsePosition uses.
	 */
	public static List<String> getTransformationmatrix(String matrix) throws Exception {
		String[] matrixarray = new String[] {"1.0", "0.0", "0.0", "0.0", "1.0", "0.0", "0.0", "0.0", "1.0", "0.0", "0.0", "0.0" };
		// The text is split on commas without trimming or a count check, so "1,0" yields just two
		// entries. Either way the list comes from Arrays.asList and is fixed-size.
		if(null!= matrix)	matrixarray = matrix.split(",");
		return Arrays.asList(matrixarray);
	}
	
	/**
	 * Null gives an empty list. Every element must be a JSON string, because getString throws on
	 * other value types.
	 */
	public static List<String> JsonArrayToList(JsonArray array) throws Exception{
		List<String> listofString = new ArrayList<>();
		if(array!=null) {
			for(int i= 0; i < array.size(); i++) {
				listofString.add(array.getString(i));
			}
		}
		return listofString;
	}
	
	/**
	 * Keeps the odd-indexed entries of a slash-split occurrence id, for example [R0, I1, R1, I2,
	 * R2] gives [I1, I2]. A null or one-entry path gives an empty list.
	 */
	public static List<String> getOccPathFromRirPath(List<String> rirpath) throws Exception{
		List<String> occpath = new ArrayList<>();
		if(rirpath!= null) {
			int arrayLength = rirpath.size();
			// Starting at 1 and stepping by 2 skips the even positions; a trailing even entry is
			// simply dropped.
			for(int i =1; i < arrayLength; i = i + 2) {
				occpath.add(rirpath.get(i));
			}
		}
		return occpath;
	}
	
		
	/**
	 * Reads the twelve Transfo keys in the order rotation a to i, then translation x, y, z,
	 * matching the layout of getTransformationmatrix.
	 */
	private static List<String> parsePosition(JsonObject positionDataJO) throws Exception{
		List<String> transformationMatrix = new ArrayList<>();
		// String.valueOf gives the JSON text of each value, so a number stays bare, a string keeps
		// its quotes and a missing key becomes "null".
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_a")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_b")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_c")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_d")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_e")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_f")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_g")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_h")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_i")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_x")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_y")));
		transformationMatrix.add(String.valueOf(positionDataJO.get("Transfo_z")));
		return transformationMatrix;
	}
	
	
	/**
	 * Parses a positioning-spec JSON string into a map holding a "buildup" and a "resource" matrix
	 * map plus the two mode strings. For "{}" both matrices are the identity and the modes fall
	 * back to "Undefined" and "Unknown".
	 */
	private static Map<String, Object> getResourcePositions(String vpositionSpecString) throws Exception{
		JsonReader jsonReader = Json.createReader(new StringReader(vpositionSpecString));
		JsonObject vpositionspecJO = jsonReader.readObject(); 
		jsonReader.close();
		Map<String, Object> positions = new HashMap<>();
		Map<String, Object> bempositioning = new HashMap<>();
		Map<String, Object> resourcepositioning = new HashMap<>();
		try {
			List<String> identitymatrix = DELWebViewerHelperV2.getTransformationmatrix(null);
			// An absent or empty BuildUpPositioning object falls back to the identity. In that
			// case both sides can share the same identitymatrix list instance.
			List<String> bempositioningtransfomatrix = vpositionspecJO.containsKey("BuildUpPositioning") && vpositionspecJO.getJsonObject("BuildUpPositioning").size() > 0  ? parsePosition(vpositionspecJO.getJsonObject("BuildUpPositioning")) : identitymatrix;
			List<String> respositioningtransfomatrix = vpositionspecJO.containsKey("ResourcePositioning") && vpositionspecJO.getJsonObject("ResourcePositioning").size() > 0  ? parsePosition(vpositionspecJO.getJsonObject("ResourcePositioning")) : identitymatrix;
			bempositioning.put("transformationmatrix", bempositioningtransfomatrix);
			resourcepositioning.put("transformationmatrix", respositioningtransfomatrix);
			positions.put("resource", resourcepositioning);
			positions.put("buildup", bempositioning);
			// getString throws if a mode key is present but does not hold a string, and the catch
			// below then rethrows with only the message kept.
			positions.put("applicabilitymode", vpositionspecJO.containsKey("ApplicabilityMode") ? vpositionspecJO.getString("ApplicabilityMode") : "Undefined");
			positions.put("referencepositionmode", vpositionspecJO.containsKey("ReferencePositionMode") ? vpositionspecJO.getString("ReferencePositionMode") : "Unknown");
						
		} catch (Exception e) {
			// The original exception is not attached, so only its message reaches the caller,
			// behind a leading space.
			throw new Exception(" " + e.getMessage());
		} finally {
			vpositionspecJO = null;
		}
		return positions;
	}
	
	/**
	 * Appends one link map per member of a primary capable-resource block to the shared links
	 * list. The resource and build-up placements come from the member's positioning-spec string.
	 */
	private static void getPrimaryCapableResourceLinks(JsonObject linkData, List<Map<String, Object>> links) throws Exception{
		List<String> from = null;
		List<String> isPositioning = null;
		JsonObject objectData = null;
		JsonArray objetarray = null;
		Map<String, Object> getresourcepositions;
		// The loop is driven by totalItems, not by the array size, so member must hold at least
		// that many entries.
		int totalitems =  linkData.getInt("totalItems");
		objetarray = linkData.getJsonArray("member");
		for (int i = 0; i < totalitems; i++) {
			isPositioning = new ArrayList<>();
			Map<String, Object> object = new HashMap<>();
			objectData = objetarray.getJsonObject(i);
			// A missing spec is replaced with "{}", which getResourcePositions turns into identity
			// placements and default modes.
			String vpositionspecstring = objectData.containsKey("bo.DELLmiPositionMngt.V_PositioningSpec") ? objectData.getString("bo.DELLmiPositionMngt.V_PositioningSpec") : "{}";
			getresourcepositions = getResourcePositions(vpositionspecstring);
			// V_IsPositioning, composer, id and type are read with getString, so each must exist
			// as a string in every member or the call throws.
			isPositioning.add(objectData.getString("bo.DELLmiIsPositioning.V_IsPositioning"));
			from = new ArrayList<>();
			from.add(objectData.getString("composer"));
			object.put("pid", objectData.getString("id"));
			object.put("type", objectData.getString("type"));
			// isReserved and symbolicid are written only when their source keys exist, so
			// consumers must accept maps without them.
			if(objectData.containsKey("isReservedFromFirstStep")){
				object.put("isReserved", objectData.getBoolean("isReservedFromFirstStep"));
			} if (objectData.containsKey("bo.SymbolicID.V_SymbolicID")) {
				object.put("symbolicid", objectData.getString("bo.SymbolicID.V_SymbolicID"));
			}
			object.put("availabilityMode", objectData.containsKey("availabilityMode") ? objectData.getString("availabilityMode") : "Undefined");
			object.put("applicabilityMode", getresourcepositions.get("applicabilitymode"));
			object.put("referencePositionMode", getresourcepositions.get("referencepositionmode"));
			object.put("from", from);
			object.put("resourcePositioning", getresourcepositions.get("resource"));
			// Primary links carry the build-up placement as well; the secondary variant below
			// omits it.
			object.put("buildupPositioning", getresourcepositions.get("buildup"));
			object.put("isPositioning",  isPositioning);
			object.put("isOwnedBy", objectData.getString("composer"));
			links.add(object);
			object = null;
			from = null;
		}
		objectData = null;
	}
	
	/**
	 * Builds the same link map as the primary variant, but without isReserved and without
	 * buildupPositioning. Both variants append to the same links list.
	 */
	private static void getSecondaryCapableResourceLinks(JsonObject linkData, List<Map<String, Object>> links) throws Exception{
		List<String> from = null;
		List<String> isPositioning = null;
		JsonObject objectData = null;
		JsonArray objetarray = null;
		Map<String, Object> getresourcepositions;
		int totalitems =  linkData.getInt("totalItems");
		objetarray = linkData.getJsonArray("member");
		for (int i = 0; i < totalitems; i++) {
			isPositioning = new ArrayList<>();
			Map<String, Object> object = new HashMap<>();
			objectData = objetarray.getJsonObject(i);
			String vpositionspecstring = objectData.containsKey("bo.DELLmiPositionMngt.V_PositioningSpec") ? objectData.getString("bo.DELLmiPositionMngt.V_PositioningSpec") : "{}";
			getresourcepositions = getResourcePositions(vpositionspecstring);
			isPositioning.add(objectData.getString("bo.DELLmiIsPositioning.V_IsPositioning"));
			from = new ArrayList<>();
			from.add(objectData.getString("composer"));
			object.put("pid", objectData.getString("id"));
			object.put("type", objectData.getString("type"));
			object.put("applicabilityMode", getresourcepositions.get("applicabilitymode"));
			object.put("referencePositionMode", getresourcepositions.get("referencepositionmode"));
			object.put("availabilityMode", objectData.containsKey("availabilityMode") ? objectData.getString("availabilityMode") : "Undefined");
			object.put("from", from);
			object.put("resourcePositioning", getresourcepositions.get("resource"));
			object.put("isPositioning",  isPositioning);
			object.put("isOwnedBy", objectData.getString("composer"));
			if(objectData.containsKey("bo.SymbolicID.V_SymbolicID")) {
				object.put("symbolicid", objectData.getString("bo.SymbolicID.V_SymbolicID"));
			}
			links.add(object);
			object = null;
			from = null;
		}
		objectData = null;
	}
	
	/**
	 * Turns each item-specification member into a link. A scope link maps itemRef to processRef.
	 * An implement link maps the operation's occurrence path to the item occurrence path and
	 * records that item path for the later fetch.
	 */
	private static void getScopeAndImplementLinksInfo(JsonObject linkData, List<Map<String, Object>> links, List<List<String>> mfgitempaths, List<String> rirpath) throws Exception{
		List<String> from = null;
		List<String> to = null;
		JsonObject objectData = null;
		JsonArray objetarray = null;
		try {
			int totalitems =  linkData.getInt("totalItems");
			objetarray = linkData.getJsonArray("member");
			for (int i = 0; i < totalitems; i++) {
				Map<String, Object> object = new HashMap<>();
				from = new ArrayList<>();
				to = new ArrayList<>();
				objectData = objetarray.getJsonObject(i);
				// getBoolean throws if isScope holds something other than a JSON boolean; members
				// without the key are treated as implement links.
				if(objectData.containsKey("isScope") && Boolean.TRUE.equals(objectData.getBoolean("isScope"))) {
					from.add(objectData.getString("itemRef"));
					to.add(objectData.getString("processRef"));
					object.put("isOwnedBy", "");
				} else {
					// The implemented item path is both the link's "to" and an entry of
					// mfgitempaths, so the two hold the same list object.
					to = JsonArrayToList(objectData.getJsonArray("itemOcc"));
					// Called from the process level with a null rirpath, which gives an empty
					// "from" list.
					from = getOccPathFromRirPath(rirpath);
					object.put("isOwnedBy", objectData.getString("composer"));
					mfgitempaths.add(to);
				}
				object.put("pid", objectData.getString("id"));
				object.put("type", objectData.getString("type"));
				object.put("from", from);
				object.put("to", to);
				object.put("role", objectData.containsKey("implLinkUsage") ? objectData.getString("implLinkUsage") : "");
				links.add(object);
				object = null;
				from = null;
				to = null;
			}
		} catch(Exception e) {
			throw new Exception("Manufacturing Item Scope: " + e.getMessage());
		} finally {
			objectData = null;
			objetarray = null;
		}
	}
	
	/**
	 * Appends one time-constraint link per member, with "materialneed" normalised to the strings
	 * "TRUE" or "FALSE" from the isProductFlow flag.
	 */
	private static void getTimeConstraintData(JsonObject timecnx, List<Map<String, Object>> links) throws Exception{
		JsonObject objectData = null;
		JsonArray objetarray = null;
		try {
			
			String isProductFlow = "FALSE";
			int totalitems =  timecnx.getInt("totalItems");
			objetarray = timecnx.getJsonArray("member");
			for(int i = 0; i < totalitems; i++) {
				Map<String, Object> object = new HashMap<>();
				objectData = objetarray.getJsonObject(i);
				// Only the exact string "TRUE" or a JSON true counts as a product flow. "true" in
				// lowercase, numbers and false all give "FALSE", as does a missing key.
				if(objectData.containsKey("isProductFlow")) {
					JsonValue productflow = objectData.get("isProductFlow");
					switch(productflow.getValueType()) {
					case STRING: isProductFlow = objectData.getString("isProductFlow").equals("TRUE") ? "TRUE" : "FALSE"; break;
					case TRUE: isProductFlow = "TRUE"; break;
					default: isProductFlow = "FALSE"; break;
					}
				}
				object.put("pid", objectData.getString("id"));
				object.put("type", objectData.containsKey("type") ? objectData.getString("type") : "DELLmiTimeConstraintCnx");
				object.put("isOwnedBy", objectData.getString("composer"));
				object.put("materialneed", isProductFlow);
				object.put("to", JsonArrayToList(objectData.getJsonArray("toOperationOcc")));
				object.put("from", JsonArrayToList(objectData.getJsonArray("fromOperationOcc")));
				links.add(object);
				object = null;
				// Reset after each member so one product-flow member does not carry over into the
				// next.
				isProductFlow = "FALSE";
			}
		} catch(Exception e) {
			throw new Exception("TimeContraint: " + e.getMessage());
		} finally {
			objectData = null;
		}
	}
	
	/**
	 * Four optional sections are read in a fixed order: the two primary sections go through the
	 * primary builder and the two secondary sections through the secondary builder, all into the
	 * same links list.
	 */
	private static void getCapableResourceLinks(JsonObject linkData, List<Map<String, Object>> links) throws Exception{
		try {
			if(linkData.containsKey("dsprcs:PrimaryCapableResource")) getPrimaryCapableResourceLinks(linkData.getJsonObject("dsprcs:PrimaryCapableResource"), links);
			if(linkData.containsKey("dsprcs:PrimaryResourceLinkDetail")) getPrimaryCapableResourceLinks(linkData.getJsonObject("dsprcs:PrimaryResourceLinkDetail"), links);
			if(linkData.containsKey("dsprcs:SecondaryCapableResource")) getSecondaryCapableResourceLinks(linkData.getJsonObject("dsprcs:SecondaryCapableResource"), links);
			if(linkData.containsKey("dsprcs:SecondaryResourceLinkDetail")) getSecondaryCapableResourceLinks(linkData.getJsonObject("dsprcs:SecondaryResourceLinkDetail"), links);
		} catch(Exception e) {
			throw new Exception("CapableResource Links: " + e.getMessage());
		}
	}
	
	/**
	 * Builds a reference map for a process or operation. It requires id, type and title as strings
	 * and copies sequencingMode only when present.
	 */
	private static Map<String, Object> getOperationReferenceObject(JsonObject propertiesObject) throws Exception{
		Map<String, Object> object = new HashMap<>();
		object.put("pid", propertiesObject.getString("id"));
		object.put("type", propertiesObject.getString("type"));
		object.put("name", propertiesObject.getString("title"));
		if(propertiesObject.containsKey("sequencingMode")) object.put("sequencingmode", propertiesObject.getString("sequencingMode"));
		// default mfgoperation duration
		object.put("duration", 600);
		return object;
	}
	
	/**
	 * Builds an instance map that points at its parent and its reference. A missing name falls
	 * back to the id, and placement is always the identity matrix.
	 */
	private static Map<String, Object> getOperationInstanceObject(JsonObject objectData) throws Exception{
		Map<String, Object> object = new HashMap<>();
		object.put("pid", objectData.getString("id"));
		object.put("isOwnedBy", objectData.getString("parent"));
		object.put("isinstanceof", objectData.getString("reference"));
		object.put("type", objectData.getString("type"));
		object.put("name", objectData.containsKey("name") ? objectData.getString("name") : objectData.getString("id"));
		object.put("treeOrder", objectData.getString("treeOrder"));
		object.put("transformationmatrix", getTransformationmatrix(null));
		return object;
	}
	
	/**
	 * Walks a dsprcs:MfgOperationOcc block depth first. It adds a reference, an optional instance
	 * and any scope, time and resource links per occurrence, then recurses into the same
	 * occurrence to pick up operations nested under it.
	 */
	private static void getOperationData(JsonObject linkData, List<Map<String, Object>> operations, List<Map<String, Object>> operation_instances, List<Map<String, Object>> links, List<List<String>> mfgitempaths,  Map<String, Integer> pprcount) throws Exception{
		JsonObject objectData = null;
		JsonArray objetarray = null;
		List<String> rirpath = null;
		try {
			if(linkData.containsKey("dsprcs:MfgOperationOcc")) {
				JsonObject mfgoperationoccdata = linkData.getJsonObject("dsprcs:MfgOperationOcc");
				objetarray = mfgoperationoccdata.getJsonArray("member");
				rirpath = null;
				int totalitems = mfgoperationoccdata.getInt("totalItems");
				// The OPOCC entry must already exist in pprcount, or unboxing the null throws.
				// Every nested level adds its own totalItems, so the count covers the whole tree.
				pprcount.put(OPERATIONOCC, pprcount.get(OPERATIONOCC) + totalitems);
				for(int i = 0; i < totalitems; i++) {
					objectData = objetarray.getJsonObject(i);
					// The occurrence id is split on "/" so getOccPathFromRirPath can later pick
					// its odd entries as the implement link's source path.
					rirpath = Arrays.asList(objectData.getString("id").split("/"));
					if(objectData.containsKey("dsprcs:MfgOperation")) {
						JsonObject mfgoperationdata = objectData.getJsonObject("dsprcs:MfgOperation");
						operations.add(getOperationReferenceObject(mfgoperationdata));
						if(objectData.containsKey("dsprcs:MfgOperationInstance"))
						operation_instances.add(getOperationInstanceObject(objectData.getJsonObject("dsprcs:MfgOperationInstance")));
						if(objectData.containsKey("dsprcs:ItemSpecificationOcc")) getScopeAndImplementLinksInfo(objectData.getJsonObject("dsprcs:ItemSpecificationOcc"), links, mfgitempaths, rirpath);
						if(mfgoperationdata.containsKey("dsprcs:TimeConstraint")) getTimeConstraintData(mfgoperationdata.getJsonObject("dsprcs:TimeConstraint"), links);
						if(mfgoperationdata.containsKey("dsprcs:TransientTimeCnxFilter")) getTimeConstraintData(mfgoperationdata.getJsonObject("dsprcs:TransientTimeCnxFilter"), links);
						getCapableResourceLinks(mfgoperationdata, links);
					}
					// Runs whether or not the occurrence carried an operation. Recursion stops
					// when a level has no dsprcs:MfgOperationOcc key.
					getOperationData(objectData, operations, operation_instances, links, mfgitempaths, pprcount);
				}
			}
		} catch(Exception e) {
			// Each recursion level wraps the message again, so a deep failure reads as repeated
			// "Operation data: " prefixes.
			throw new Exception("Operation data: " + e.getMessage());
		} finally {
			objetarray = null;
			objectData = null;
			rirpath = null;
		}
	}
	
	/**
	 * Walks nested dsprcs:MfgProcessOcc blocks the same way. Processes are added to the operation
	 * lists but are not counted in pprcount; only their operation occurrences, walked by
	 * getOperationData, add to it.
	 */
	private static void getProcessData(JsonObject linkData, List<Map<String, Object>> operations, List<Map<String, Object>> operation_instances, List<Map<String, Object>> links, List<List<String>> mfgitempaths, Map<String, Integer> pprcount) throws Exception{
		JsonObject objectData = null;
		JsonArray objetarray = null;
		try {
			if(linkData.containsKey("dsprcs:MfgProcessOcc")) {
				JsonObject mfgprocessoccdata = linkData.getJsonObject("dsprcs:MfgProcessOcc");
				objetarray = mfgprocessoccdata.getJsonArray("member");
				int totalitems = mfgprocessoccdata.getInt("totalItems");
				for(int i = 0; i < totalitems; i++) {
					objectData = objetarray.getJsonObject(i);
					if(objectData.containsKey("dsprcs:MfgProcess")) {
						JsonObject mfgprocessdata = objectData.getJsonObject("dsprcs:MfgProcess");
						operations.add(getOperationReferenceObject(mfgprocessdata));
						if(objectData.containsKey("dsprcs:MfgProcessInstance"))
						operation_instances.add(getOperationInstanceObject(objectData.getJsonObject("dsprcs:MfgProcessInstance")));
						if(mfgprocessdata.containsKey("dsprcs:ItemSpecification")) getScopeAndImplementLinksInfo(mfgprocessdata.getJsonObject("dsprcs:ItemSpecification"), links, mfgitempaths, null);
						if(mfgprocessdata.containsKey("dsprcs:TimeConstraint")) getTimeConstraintData(mfgprocessdata.getJsonObject("dsprcs:TimeConstraint"), links);
						if(mfgprocessdata.containsKey("dsprcs:TransientTimeCnxFilter")) getTimeConstraintData(mfgprocessdata.getJsonObject("dsprcs:TransientTimeCnxFilter"), links);
						// getOperationData looks for dsprcs:MfgOperationOcc directly inside
						// mfgprocessdata, which is why the process object itself is passed in.
						if(mfgprocessdata.containsKey("dsprcs:MfgOperationOcc")) getOperationData(mfgprocessdata, operations, operation_instances, links, mfgitempaths, pprcount);
					}
					// The recursion finds sub-processes nested under the occurrence rather than
					// under its dsprcs:MfgProcess object.
					getProcessData(objectData, operations, operation_instances, links, mfgitempaths, pprcount);
				}
			}
		} catch(Exception e) {
			throw new Exception("Operation data: " + e.getMessage());
		} finally {
			objetarray = null;
			objectData = null;
		}
	}
	
	/**
	 * Parses the process expand JSON text into a map with references, instances, links,
	 * implementedMFGPaths and pprCounts. The counter starts at OPOCC = 0 so getOperationData can
	 * add to it.
	 */
	public static Map<String, Object> parseProcessExpandResponse(String processexpandResponse) throws Exception{
		JsonReader jsonReader = Json.createReader(new StringReader(processexpandResponse));
		JsonObject processexpandResponseJO = jsonReader.readObject(); 
		jsonReader.close();
		JsonArray objetarray = null;
		JsonObject objectData = null;
		Map<String, Integer> pprcount = null;
		Map<String, Object> processExPandData = new HashMap<>();
		List<Map<String, Object>> operations = new ArrayList<>();
		List<Map<String, Object>> operation_instances = new ArrayList<>();
		List<List<String>> mfgitempaths = new ArrayList<>();
		List<Map<String, Object>> links = new ArrayList<>();
		pprcount = new HashMap<>();
		pprcount.put(OPERATIONOCC, 0);
		try {
			objetarray = processexpandResponseJO.getJsonArray("member");
			int totalitems = processexpandResponseJO.getInt("totalItems");
			// operations, instances, links and implemented paths are shared across all members and
			// accumulate. With zero members none of the result keys are set, and the returned map
			// is empty.
			for(int i = 0; i < totalitems; i++) {
				objectData = objetarray.getJsonObject(i);
				// Each root member is itself treated as a process reference before its nested
				// blocks are walked.
				operations.add(getOperationReferenceObject(objectData));
				if(objectData.containsKey("dsprcs:ItemSpecification")) getScopeAndImplementLinksInfo(objectData.getJsonObject("dsprcs:ItemSpecification"), links, mfgitempaths, null);
				if(objectData.containsKey("dsprcs:TimeConstraint")) getTimeConstraintData(objectData.getJsonObject("dsprcs:TimeConstraint"), links);
				if(objectData.containsKey("dsprcs:TransientTimeCnxFilter")) getTimeConstraintData(objectData.getJsonObject("dsprcs:TransientTimeCnxFilter"), links);
				if(objectData.containsKey("dsprcs:MfgOperationOcc")) getOperationData(objectData, operations, operation_instances, links, mfgitempaths, pprcount);
				if(objectData.containsKey("dsprcs:MfgProcessOcc")) getProcessData(objectData, operations, operation_instances, links, mfgitempaths, pprcount);
				// Re-putting the same list objects on every pass has no further effect after the
				// first, since the lists are shared and keep growing.
				processExPandData.put("references", operations);
				processExPandData.put("instances", operation_instances);
				processExPandData.put("links", links);
				processExPandData.put("implementedMFGPaths", mfgitempaths);
				processExPandData.put("pprCounts", pprcount);
			}
		} catch(Exception e) {
			throw new Exception("Process Payload: "+ e.getMessage());
		} finally {
			pprcount = null;
			jsonReader = null;
			objectData = null;
			objetarray = null;
			processexpandResponseJO = null;
		}
		return processExPandData;
	}
	
	/**
	 * Serialises the object to text and streams its events until the first KEY_NAME equal to
	 * keyName, at any depth in document order. It returns the parser positioned just after that
	 * key, or null once the stream is exhausted.
	 */
	public static JsonParser getValueParser(JsonObject responseObject, String keyName){
		JsonParser valueParser = null;
		JsonParser parser = Json.createParserFactory(null).createParser(new StringReader(responseObject.toString())); 
		while(parser.hasNext()) {
		    Event e = parser.next(); 
		    if(Event.KEY_NAME == e && parser.getString().equals(keyName)) {
		    	valueParser = parser;
		    	break;
		    }
		}
		return valueParser;
	}
	
	/**
	 * Expects the next event to open an object and returns the value of the first matching key,
	 * read as text, which also covers numbers. Any other first event gives null.
	 */
	public static String parseObject(JsonParser valueParser, String keyName) {
		String value = null;
		Event event = valueParser.next();
		if(event == Event.START_OBJECT ) {
			// The loop ends at the first END_OBJECT it meets, which may belong to a nested object,
			// so a match after a nested object is not found.
			while (valueParser.hasNext() && event != Event.END_OBJECT){
				event = valueParser.next();
				if(event == Event.KEY_NAME && valueParser.getString().equals(keyName)){
					// Advances to the value event; getString then throws if that value is an
					// object, array, boolean or null.
					valueParser.next();
					value = valueParser.getString();
					break;
				}
			}			
		}
		return value;
	}
	
	/**
	 * Returns the next value only when it is a JSON string; a number, object or any other event
	 * gives null.
	 */
	public static String parseString(JsonParser valueParser) {
		Event event = valueParser.next();
		String value = null;
		if(event == Event.VALUE_STRING ) {
			value = valueParser.getString();
		}
		return value;
	}
	
	/**
	 * Copies the expand template stored under actualExpand, then sets the id, the optional
	 * occurrenceWithRef flag and a parameters object extended with mfgItemId. If preference is
	 * given, its config_filter and config_filter_id values are added as well.
	 */
	public static JsonObject getProcessExpandPayload(String id,String actualExpand, String mfgid, JsonObject payloadObject, JsonObject preference, Boolean addOccWithRef) throws Exception{
		JsonObject expands = payloadObject.getJsonObject(actualExpand);
		JsonObjectBuilder expandPayload = Json.createObjectBuilder();
		JsonObjectBuilder parameter = Json.createObjectBuilder();
		JsonParser valueParser = null;
		for( String item : expands.keySet()) {
			expandPayload.add(item, expands.get(item));
		}
		// JsonObjectBuilder.add replaces a key copied from the template, so this id always wins
		// over the template value.
		expandPayload.add("id", id);
		if(Boolean.TRUE.equals(addOccWithRef)) expandPayload.add("occurrenceWithRef", true);
		// The template must carry a "parameters" object: getJsonObject returns null when the key
		// is absent, and keySet would then throw.
		JsonObject parameters = expands.getJsonObject("parameters");
		for( String item : parameters.keySet()) {
			parameter.add(item, parameters.get(item));
		}
		// Adding "parameters" again after the copy loop replaces the template's object with this
		// extended one.
		parameter.add("mfgItemId", mfgid);
		expandPayload.add("parameters", parameter);	
		// config_filter is taken as a plain string, whereas config_filter_id is an object from
		// which only its physical_id field is kept.
		if(null != preference) {
			valueParser = getValueParser(preference, "config_filter");
			if(null != valueParser) {
				expandPayload.add("config_filter", parseString(valueParser));	
			}
			valueParser = getValueParser(preference, "config_filter_id");
			if(null != valueParser) {
				expandPayload.add("config_filter_id", parseObject(valueParser,"physical_id"));	
			}
		}		
		return expandPayload.build();
	}
	
	/**
	 * Copies the payload template, keeps only the first entry of batch.expands, and sets its root
	 * to the given physical id and its filter clause. The result has a single expand.
	 */
	public static JsonObject getProgressiveExpandPayload(String id, JsonObject payloadObject, JsonObject filter, JsonArray globalExpand) throws Exception {
		JsonObjectBuilder payload = Json.createObjectBuilder();
		JsonObjectBuilder expand = Json.createObjectBuilder();
		JsonArrayBuilder globExpand = Json.createArrayBuilder();
		JsonObjectBuilder filter_caluse = Json.createObjectBuilder();
		// With a filter the clause becomes {"and":{"filters":[filter]}}; with null it becomes
		// {"all":1}, which matches everything.
		if(null != filter) {
			globExpand.add(filter);
		}
		JsonArray globExpandArray = globExpand.build();
		if(globExpandArray.size() > 0) {
			filter_caluse.add("and", Json.createObjectBuilder().add("filters", globExpandArray).build());
		} else {
			filter_caluse.add("all", 1);
		}
		for(String item : payloadObject.keySet()) {
			payload.add(item, payloadObject.get(item));
		}
		// Only expands[0] is used; any further expands in the template are left out of the result.
		JsonArray batchexpands = payloadObject.getJsonObject("batch").getJsonArray("expands");
		JsonObject batchexpandobject = batchexpands.getJsonObject(0);
		for(String item : batchexpandobject.keySet()) {
			expand.add(item, batchexpandobject.get(item));
		}
		expand.add("root",Json.createObjectBuilder().add("physical_id", id).build());
		expand.add("filter", filter_caluse.build());
		// Replacing "batch" with a new object that holds only "expands" also drops any other keys
		// the template's batch carried.
		payload.add("batch", Json.createObjectBuilder().add("expands", Json.createArrayBuilder().add(expand.build()).build()));
		return payload.build();
	}
	/**
	 * Adds a truncate aggregation processor to the first expand and then delegates to the
	 * four-argument builder. That builder copies the extended expand, so aggregation_processors
	 * survives, and adds root and filter.
	 */
	public static JsonObject getProgressiveExpandPayload(String rootNodeId, JsonObject resourcePayload, JsonObject filter, JsonArray globalExpand, int distance) throws Exception{
		JsonObjectBuilder resourcePayloadBuilder = Json.createObjectBuilder();
		JsonObjectBuilder resourceExpand = Json.createObjectBuilder();
		
		// The template must have batch.expands with at least one object; getJsonObject(0) throws
		// on an empty array.
		JsonArray batchexpands = resourcePayload.getJsonObject("batch").getJsonArray("expands");
		JsonObject resourceExpandObject = batchexpands.getJsonObject(0);
		//building resourcePayload exand object from configuration object resourceExpand
		for( String item : resourceExpandObject.keySet()) {
			resourceExpand.add(item, resourceExpandObject.get(item));
		}
		//building resourcePayload from configuration object resourcePayload
		for ( String item : resourcePayload.keySet()) {
			resourcePayloadBuilder.add(item, resourcePayload.get(item));
		}
		//add truncate to resourceExpand
		resourceExpand.add("aggregation_processors", Json.createArrayBuilder().add(Json.createObjectBuilder()
			.add("truncate", Json.createObjectBuilder().add("max_distance_from_prefix", distance).add("match_only_refs", 1)
				.add("prefix_filter", Json.createObjectBuilder().add("prefix_path", Json.createArrayBuilder()
					.add(Json.createObjectBuilder().add("physical_id_path", Json.createArrayBuilder().add(rootNodeId)))))))
			);

		// The rebuilt batch replaces the template copy so the delegated call sees the expand that
		// carries the truncate processor.
		resourcePayloadBuilder.add("batch", Json.createObjectBuilder().add("expands",Json.createArrayBuilder().add(resourceExpand.build()).build()));				
		
		// getInitBuildupDataV2 calls this with distance 1, so the truncate keeps references at
		// most one step from the root resource.
		return getProgressiveExpandPayload(rootNodeId, resourcePayloadBuilder.build(), filter, globalExpand);
	}
	
	/**
	 * Sorts each entry of the "results" array by the keys it has into references, instances or
	 * paths. An entry that matches none of the three cases is skipped.
	 */
	public static Map<String, Object> parseProgressiveExpandData(String responseData) throws Exception {
		JsonReader jsonReader = Json.createReader(new StringReader(responseData));
		JsonObject progressiveexpanddataJson = jsonReader.readObject();
		jsonReader.close();
		Map<String, Object> references_instances = new HashMap<>();		
		try {
			List<Map<String, Object>> references = new ArrayList<>();
			List<Map<String, Object>> instances = new ArrayList<>();
			List<List<String>> rirpaths =  new ArrayList<>();
			
			List<String> transformationmatrix = getTransformationmatrix(null);
			
			JsonArray resultarray = progressiveexpanddataJson.getJsonArray("results");
			int length = resultarray.size();
			
			for(int i = 0; i < length; i++ ) {
				JsonObject entityobject = resultarray.getJsonObject(i);
				// This test comes first, so an entry with label and type counts as a reference
				// even if it also has from and to.
				if(entityobject.containsKey("resourceid") && entityobject.containsKey("ds6w:label") && entityobject.containsKey("ds6w:type")) {
					Map<String, Object> references_properties  = new HashMap<>();
					references_properties.put("pid", entityobject.getString("resourceid"));
					references_properties.put("type", entityobject.getString("ds6w:type"));
					references_properties.put("name", entityobject.getString("ds6w:label"));
					references.add(references_properties);
					references_properties = null;
				} else if (entityobject.containsKey("resourceid") && entityobject.containsKey("from") && entityobject.containsKey("to")) {
					String id = entityobject.getString("resourceid"); 
					Map<String, Object> instance  = new HashMap<>();
					// A matrixtxt value is split on commas; otherwise every instance shares the
					// single identity list created before the loop.
					List<String> transfomatrix = entityobject.containsKey("matrixtxt") ? getTransformationmatrix(entityobject.getString("matrixtxt")) : transformationmatrix;
					instance.put("pid", id);
					instance.put("type", entityobject.getString("ds6w:type"));
					instance.put("isOwnedBy", entityobject.getString("from"));
					instance.put("isinstanceof", entityobject.getString("to"));
					instance.put("transformationmatrix", transfomatrix);
					if(entityobject.containsKey("ro.plminstance.plm_externalid")) instance.put("name", entityobject.getString("ro.plminstance.plm_externalid"));
					if(entityobject.containsKey("ro.SymbolicID.V_SymbolicID")) {
						instance.put("symbolicid", entityobject.getString("ro.SymbolicID.V_SymbolicID"));
					}
					instances.add(instance);
				} else if(entityobject.containsKey("Path") && entityobject.getJsonArray("Path").size() >= 3) {
					rirpaths.add(JsonArrayToList(entityobject.getJsonArray("Path")));
				}
			}
			references_instances.put("references", references);
			references_instances.put("instances", instances);
			references_instances.put("rirPaths", rirpaths);	
			progressiveexpanddataJson = null;
			references = null;
			instances = null;
			rirpaths = null;
			transformationmatrix = null;
		} catch (Exception e) {
			throw new Exception("MFG/Resource Payload: " + e.getMessage());
		}
		return references_instances;
	}
	
	/**
	 * Flattens all paths into one list of distinct ids. For [[a,b],[b,c]] it gives a, b and c in
	 * HashSet order, not path order.
	 */
	private static List<String> getInstanceIds(List<List<String>> alloccurrencepaths){
		List<String> uniqueoccids = new ArrayList<>();
		int length = alloccurrencepaths.size();
		for(int i = 0; i < length ; i++) {
			uniqueoccids.addAll(alloccurrencepaths.get(i));
		}
		HashSet<String> uniqueids = new HashSet<>(uniqueoccids);
		uniqueoccids.clear();
		uniqueoccids.addAll(uniqueids);
		// A fresh ArrayList is returned, so callers can add to it; getMfgItemsData relies on that.
		return uniqueoccids;
		
	}
	
	/**
	 * Collects the distinct occurrence ids of all implemented paths, appends the root item id and
	 * fetches the listed attributes for all of them in one DELWebCommonAPIs call.
	 */
	public static List<Map<String, Object>> getMfgItemsData(Context context, String sessionid, String mfgItemId, List<List<String>> alloccurrencepaths) throws Exception{
		List<Map<String, Object>> BOMData = null;
		List<String> uniqueoccids = null;
		// These attributes are the ones parseMfgItemsData reads, except resourceid, which it reads
		// from each returned entry.
		List<String> dataoptions = Arrays.asList("ds6w:label", "matrixtxt", "to.type", "ds6w:type", "from.type", "to.physicalid","from.physicalid");
		try {
			uniqueoccids = getInstanceIds(alloccurrencepaths);
			// Added after deduplication, so the root id can appear twice if a path already
			// contains it.
			uniqueoccids.add(mfgItemId);
			BOMData = DELWebCommonAPIs.getFetchData(context, sessionid,uniqueoccids, dataoptions);	
			uniqueoccids = null;
			dataoptions = null;
		} catch(Exception e) {
			throw new Exception("MFG Fetch Call: " + e.getMessage());
		}
		return BOMData;
	}
	
	/**
	 * Turns the fetched rows into reference and instance maps. The row whose resourceid equals
	 * mfgItemId becomes the root reference; every other row gives a reference for its "to" object
	 * plus an instance linking "from" to "to". A null input gives an empty map.
	 */
	public static Map<String, Object> parseMfgItemsData(List<Map<String, Object>> mfgItemData, String mfgItemId) throws Exception{
		Map<String, Object> references_instances = new HashMap<>();
		if(null != mfgItemData) {
			Map<String, Object> properties = null;
			Map<String, Object> entityobject = null;
			Map<String, Object> instance = null;
			String id = null;
			
			List<Map<String, Object>> references = new ArrayList<>();
			List<Map<String, Object>> instances = new ArrayList<>();
			List<String> transformationMatrix = DELWebViewerHelper.getTransformationmatrix(null);
			int length = mfgItemData.size();
			for(int i = 0; i < length; i++ ) {
				entityobject = mfgItemData.get(i);
				properties = new HashMap<>();
				instance = new HashMap<>();
				id = (String) entityobject.get("resourceid");
				// The root reference uses the id as its name too, since the fetch does not supply
				// a label for it.
				if(null != id && id.equals(mfgItemId)) {
					Map<String, Object> references_properties  = new HashMap<>();
					references_properties.put("pid", mfgItemId);
					references_properties.put("name", mfgItemId);
					references_properties.put("type", entityobject.get("ds6w:type"));
					references.add(references_properties);
					references_properties = null;
				} else {
					List<String> transfomatrix = entityobject.containsKey("matrixtxt") ? DELWebViewerHelper.getTransformationmatrix((String) entityobject.get("matrixtxt")): transformationMatrix;
					String to_physicalid = (String) entityobject.get("to.physicalid");
					properties.put("pid", to_physicalid);
					properties.put("name", to_physicalid);
					properties.put("type", entityobject.get("to.type"));
					// References are not deduplicated, so several instances of the same object add
					// the same reference map content more than once.
					references.add(properties);
					instance.put("pid", entityobject.get("resourceid"));
					instance.put("type", entityobject.get("ds6w:type"));
					instance.put("name", entityobject.containsKey("ds6w:label") ? entityobject.get("ds6w:label") : "");
					instance.put("transformationmatrix", transfomatrix);
					instance.put("isOwnedBy", entityobject.get("from.physicalid"));
					instance.put("isinstanceof", to_physicalid);
					instances.add(instance);						
				}	
				properties = null;
				id = null;
			}
			references_instances.put("references", references);
			references_instances.put("instances", instances);
			references = null;
			instances = null;
			transformationMatrix = null;
		}
		return references_instances;
		
	}
	
	/**
	 * Returns the shared payload templates loaded at class initialisation; getInitBuildupDataV2
	 * reads its "resourceExpand" entry.
	 */
	public static JsonObject getWebServicesPayload(){
		return WEBSERVICE_PAYLOAD;
	}
	/**
	 * Parses the request for the process, item and optional resource ids and filter. It then runs
	 * the process expand, the operation count check, the item fetch and the optional resource
	 * expand, and merges the results. Any failure is rethrown wrapped in a new Exception.
	 */
	public static Map<String, Object> getInitBuildupDataV2(Context context, String sessionId, String requestData, Boolean throwExceptionPprLimitExceeds, Map<String, Integer> pprLimits) throws Exception{
		long bfr=System.currentTimeMillis();
		LOGGER.debug("getInitBuildupData -> Session Id: "+sessionId + " Before InitBuildup computation: "+getDateformat(bfr));
		Map<String, Object> buildupData = new HashMap<>();
		try {
			//Getting ProcessId and MfgItemId form payload object		
			JsonReader buildupPayload = Json.createReader(new StringReader(requestData));
			JsonObject initbuildupdataobject = buildupPayload.readObject();
			buildupPayload.close();
			
			Map<String, Object> processexpanddata = new HashMap<>();
			Map<String, Object> mfgitemdata = new HashMap<>();
			Map<String, Object> resourceresponseData = new HashMap<>();
			String processId = null;
			String mfgItemId = null;
			String resourceId = null;

			// Each id is taken only when its wrapper object and its "id" key both exist; otherwise
			// it stays null.
			processId = initbuildupdataobject.containsKey("dsprcs:MfgProcess") && initbuildupdataobject.getJsonObject("dsprcs:MfgProcess").containsKey("id") ? initbuildupdataobject.getJsonObject("dsprcs:MfgProcess").getString("id") :  null ;
			mfgItemId = initbuildupdataobject.containsKey("dsprcs:Mfg") && initbuildupdataobject.getJsonObject("dsprcs:Mfg").containsKey("id") ? initbuildupdataobject.getJsonObject("dsprcs:Mfg").getString("id") : null; 
			resourceId = initbuildupdataobject.containsKey("dsprcs:Resource") && initbuildupdataobject.getJsonObject("dsprcs:Resource").containsKey("id") ? initbuildupdataobject.getJsonObject("dsprcs:Resource").getString("id"): null;
			JsonObject filter = initbuildupdataobject.containsKey("filter") ? initbuildupdataobject.getJsonObject("filter") : null;
			// Process and item ids are required and must be non-empty; the resource id is
			// optional.
			if (null == processId || null == mfgItemId || processId.isEmpty() || mfgItemId.isEmpty()) {
				throw new Exception("Invalid Input");
			}
			// A null response leaves processexpanddata as an empty map, and
			// prepareInitBuildUpPayload then returns an empty payload.
			String processexpandresponseData = DELWebCommonAPIs.getProcessExpandData(context, processId, mfgItemId, filter, false, null);
			if(null != processexpandresponseData) {
				processexpanddata = DELWebViewerHelperV2.parseProcessExpandResponse(processexpandresponseData);
			}
			LOGGER.debug("getInitBuildupData -> Session Id: "+sessionId + " Process expand response : "+processexpandresponseData);
			
			//Check operation occurrence's limits
			Map<String, Integer> pprCounts = (Map<String, Integer>) processexpanddata.get("pprCounts");
			
			// The flag must be non-null, since equals is called on it. When it is true, the call
			// throws if no limits map is given or if the counted occurrences exceed the OPOCC
			// limit, for example 501 against 500.
			if(!throwExceptionPprLimitExceeds.equals(false) && (null == pprLimits || pprCounts.get(OPERATIONOCC) > pprLimits.get(OPERATIONOCC))) {
				String message = "BuildUp Computation Limit exceeded. Limit: " + BUILDUPCOMPUTATIONLIMIT.get(OPERATIONOCC);
				LOGGER.debug(message);
				throw new Exception(message);
			}
			
			List<List<String>> implmentedmfgitems = (List<List<String>>) processexpanddata.get("implementedMFGPaths");
			// The implemented paths gathered by the process parse decide which item occurrences
			// are fetched.
			List<Map<String, Object>> mfgitemsresponseData = DELWebViewerHelperV2.getMfgItemsData(context, sessionId, mfgItemId, implmentedmfgitems);
			mfgitemdata = DELWebViewerHelperV2.parseMfgItemsData(mfgitemsresponseData, mfgItemId);
			implmentedmfgitems = null;
			
			// The resource expand runs only for a non-empty resource id; otherwise
			// resourceresponseData stays empty and the payload gets empty resource lists.
			if(null != resourceId && !resourceId.isEmpty()) {
				// globalExpand is passed as null, and the same filter used for the process expand
				// also limits the resource expand.
				JsonObject resourcepayload = DELWebViewerHelperV2.getProgressiveExpandPayload(resourceId, DELWebViewerHelperV2.getWebServicesPayload().getJsonObject("resourceExpand"), filter, null, 1);
				String resourceexpandresponseData = DELWebCommonAPIs.getCVExpandV2Data(context, resourcepayload.toString());
				if(null != resourceexpandresponseData) {
					resourceresponseData = DELWebViewerHelperV2.parseProgressiveExpandData(resourceexpandresponseData);
				}
			}
			// The merged payload is returned under initBuildUp next to the two input ids.
			Map<String, Object> initbuildup = prepareInitBuildUpPayload(processexpanddata, mfgitemdata, resourceresponseData);
			initbuildupdataobject = null;
			buildupPayload = null;
			buildupData.put("processId", processId);
			buildupData.put("mfgId", mfgItemId);
			buildupData.put("initBuildUp", initbuildup);
			initbuildup = null;
			processexpanddata = null;
			processexpandresponseData = null;
			
			mfgitemdata = null;
			mfgitemsresponseData = null;
			
			processId = null;
			mfgItemId = null;	
			resourceId = null;
			filter = null;
		} catch(Exception e) {
			throw new Exception(e);
		}
		long aft=System.currentTimeMillis();
		LOGGER.debug("getInitBuildupData -> Session Id: "+sessionId + " After InitBuildup computation: " + getDateformat(aft));
		return buildupData;
	}
		
	/**
	 * Merges the three parsed maps into the version 2.0 build-up payload: operation references and
	 * instances, item references and instances, resource references and instances, and the process
	 * links as connections.
	 */
	public static Map<String, Object> prepareInitBuildUpPayload(Map<String, Object> processexpandData, Map<String, Object> mfgitemsData, Map<String, Object> resourceData) throws Exception{
		Map<String, Object> initpayload = new HashMap<>();
		try {
			// If either the process or the item map is empty, no key is set and an empty map is
			// returned.
			if(!processexpandData.isEmpty() && !mfgitemsData.isEmpty()) {
				initpayload.put("mfgOperationReferences", processexpandData.get("references"));

				initpayload.put("mfgOperationInstances", processexpandData.get("instances"));

				initpayload.put("mfgItemReferences", mfgitemsData.get("references"));

				initpayload.put("mfgItemInstances", mfgitemsData.get("instances"));

	            // Initialize initpayload with empty lists if resourceData is empty or null
	            if (resourceData == null || resourceData.isEmpty()) {
	                initpayload.put("mfgResourceReferences", new ArrayList<>());
	                initpayload.put("mfgResourceInstances", new ArrayList<>());
	            } else {
	                // Put non-empty data from resourceData if it's available
	                initpayload.put("mfgResourceReferences", resourceData.get("references"));
	                initpayload.put("mfgResourceInstances", resourceData.get("instances"));
	            }

				initpayload.put("connections", processexpandData.get("links"));
				// Set only inside this branch, so an empty payload carries no version key.
				initpayload.put("version","2.0");
			}
		}catch(Exception e) {
			throw new Exception(e);
		}
		return initpayload;
	}
}
