/*
 * Builds JSON request payloads for process-expand and progressive-expand web calls, and turns the
 * JSON responses into plain lists of maps (references, instances, links and paths) for a web
 * viewer. parseProcessExpandResponse walks each process member and gathers scope, time-constraint
 * and operation data into shared output lists. It reaches nested operation occurrences through the
 * recursive getOperationData, which also collects implement links and capable-resource links.
 * parseProgressiveExpandData and parseMfgItemsData turn item expand or fetch results into
 * reference and instance maps, each instance carrying a twelve-value transformation matrix that
 * defaults to identity. All members are static, and the only shared state is the payload template
 * read from the classpath when the class is first initialised.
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

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class DELWebViewerHelper {

	/**
	 * Key in the pprCounts map under which getOperationData adds up the counts of operation
	 * occurrences.
	 */
	public final static String OPERATIONOCC = "OPOCC";
	public final static String ITEMSPECIFICATION=  "IS";
	public final static String CAPABLERESOURCE = "CR";

	private final static JsonObject WEBSERVICE_PAYLOAD;
	
	static {
		// Runs once at class initialisation; an exception here stops the class from initialising,
		// so every later use of the class fails rather than only getWebServicesPayload.
		InputStream inputStream = DELWebViewerHelper.class.getClassLoader()
                .getResourceAsStream("DELWebViewerResources/json/WebServicePayload.json");
		JsonReader reader = Json.createReader(inputStream);
		WEBSERVICE_PAYLOAD = reader.readObject();
		reader.close();
	}
	
	
	/**
	 * Returns twelve strings: nine rotation values followed by the x, y and z translation. A null
	 * input gives the identity default. Otherwise the text is split on commas with no trimming and
	 * no count check, so "1,0, 2" gives ["1","0"," 2"]. The result from Arrays.asList is
	 * fixed-size, so callers cannot add or remove entries.
	 */
	public static List<String> getTransformationmatrix(String matrixStr) throws Exception 
	{
		// Identity rotation, with 1.0 at positions 0, 4 and 8, and zero translation, in the same
		// order that parsePosition reads Transfo_a..i then x, y, z.
		String[] mTransformation = {"1.0", "0.0", "0.0", "0.0", "1.0", "0.0", "0.0", "0.0", "1.0", "0.0", "0.0", "0.0" };

		
		if(null != matrixStr)
		{
			mTransformation = matrixStr.split(",");
		}		
		return Arrays.asList(mTransformation);
	}
	
	// Keeps the instance entries (odd indices) of a reference/instance/reference path.
	public static List<String> getOccPathFromRirPath(List<String> rirPath) throws Exception 
	{
		List<String> retList = new ArrayList<String>();
		
		if(rirPath != null)
		{
			// Starts at index 1 and steps by 2, so ["R0","I1","R1","I2","R2"] gives ["I1","I2"]. A
			// null or one-entry path gives an empty list.
			for(int i=1, size = rirPath.size(); i<size; i+=2)
			{
				retList.add(rirPath.get(i));
			}
		}
		
		return retList;
	}
	
	/**
	 * A null array gives an empty list. Every element must be a JSON string, because getString
	 * throws ClassCastException for numbers, objects or nulls.
	 */
	public static List<String> JsonArrayToList(JsonArray jsonArray) throws Exception
	{
		List<String> retList = new ArrayList<String>();
		
		if(jsonArray != null)
		{
			for(int i =0; i<jsonArray.size(); i++)
			{
				retList.add(jsonArray.getString(i));
			}
		}
		return retList;
	}

	// Maps the operation reference type to its viewer operation type
	private static String getOperationType(String operationRefType) throws Exception 
	{
		String operationType = null;
		
		// Any unlisted reference type becomes a general operation. A null type throws
		// NullPointerException from the string switch.
		switch(operationRefType)
		{
		case "DELLmiHeaderOperationReference":
			operationType = "Op_HeaderOperation";break;
		case "DELLmiLoadingOperationReference":
			operationType = "Op_LoadingOperation";break;
		case "DELLmiUnloadingOperationReference":
			operationType = "Op_UnloadingOperation";break; 
		default:															
			operationType = "Op_GeneralOperation";
		}
		
		return operationType;
	}
	
	// Calculation for Scope Links..
	private static List<Map<String,Object>> getMfgScopeInfo(String opOccId, JsonObject retObj) throws Exception
	{		
		List<Map<String,Object>> retList = new ArrayList<Map<String,Object>>();
		try {
			Map<String,Object> finalMap = null;
			Map<String,Object> linkMap = null;
			List<String> fromList = null;
			List<String> toList= null;
			JsonObject objItem = null;
			String isScopePidValue = "";
			String mfgScopeID = "";
			int totalItems = retObj.getInt("totalItems");
			JsonArray itemJsonArray = retObj.getJsonArray("member");
			// The loop bound is the response's totalItems rather than the array length, so the two
			// must agree or getJsonObject throws IndexOutOfBoundsException.
			for(int i = 0; i < totalItems; i++)
			{								
				linkMap = new HashMap<>();   
				finalMap = new HashMap<>();
				fromList = new ArrayList<>();
				toList = new ArrayList<>();					
				objItem = itemJsonArray.getJsonObject(i);
				// containsKey comes first because getBoolean throws NullPointerException on a
				// missing key. A non-boolean value throws ClassCastException and ends the whole
				// scan.
				if(objItem.containsKey("isScope") && (Boolean.TRUE.equals(objItem.getBoolean("isScope")))){
					isScopePidValue = objItem.getString("id");
					mfgScopeID = objItem.getString("itemRef");				
					fromList.add(opOccId);        //from PID of operation
					toList.add(mfgScopeID);								

					// Link data
					linkMap.put("pid", isScopePidValue);  // From the Record having isScope as True
					linkMap.put("type", "Scope");
					linkMap.put("from", fromList);
					linkMap.put("to",  toList);  // PID of MFG Item(Ref of Scope) 
					finalMap.put("mfgScopeId", mfgScopeID);
					finalMap.put("link", linkMap);
					retList.add(finalMap);		                        
					linkMap = null;
					fromList = null;
					toList = null;        
					finalMap = null;
				}
				objItem = null;	
			}
		}
		catch(Exception e)
		{
			// Rethrows as a plain Exception with a section prefix in the message, so callers can
			// tell which part of the response failed. The original exception is not attached as
			// the cause.
			throw new Exception("Manufacturing Item Scope: "+e.getMessage());
		}
		
		return retList;
	}
	
	
	// Process time Constraints to be getting the link data
	private static List<Map<String, Object>> getTimeConstraintData(JsonObject retObj) throws Exception
	{
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();
		try {
			Map<String, Object> tempMap = null;
			JsonValue value = null;
			JsonObject objItem = null;		
			String pidValue = "";
			String isProductFlow = "FALSE";
			int totalItems = retObj.getInt("totalItems");
			JsonArray itemJsonArray = retObj.getJsonArray("member");
			for(int i = 0; i< totalItems; i++)
			{
				tempMap = new HashMap<>();
				objItem = itemJsonArray.getJsonObject(i);
				if(objItem.containsKey("isProductFlow")) { 
					value = objItem.get("isProductFlow");

					// A JSON true gives "TRUE". A string gives "TRUE" only for exactly "TRUE", so
					// "true" gives "FALSE". JSON false, numbers and any other type give "FALSE".
					switch(value.getValueType()) {
					case TRUE :		
						isProductFlow = "TRUE";
						break;
					case STRING  :
						isProductFlow = objItem.getString("isProductFlow").equals("TRUE") ? "TRUE" : "FALSE";
						break;

					default :
						isProductFlow = "FALSE";
					}
				}

				pidValue = objItem.getString("id");                        
				tempMap.put("pid", pidValue);
				tempMap.put("type", "TimeConstraint");
				tempMap.put("materialneed", isProductFlow);
				tempMap.put("to", JsonArrayToList(objItem.getJsonArray("toOperationOcc")));
				tempMap.put("from", JsonArrayToList(objItem.getJsonArray("fromOperationOcc")));
				retList.add(tempMap);	                        
				// Set NULL values...
				tempMap = null;
				pidValue = null;
				objItem = null;
				// Reset on every pass, so a member without isProductFlow reads as "FALSE" instead
				// of taking the previous member's value.
				isProductFlow = "FALSE";                                      
			}
		}
		catch(Exception e)
		{
			throw new Exception("TimeContraint: "+e.getMessage());
		}
		
		return retList;
	}
	
	/**
	 * Rewrites each link in inlist in place, putting the parent operation's instance ids in front
	 * of its to and from lists so they become full occurrence paths, then appends the same map
	 * objects to outList. Example: a parent path ["P","I1","R1"] gives the prefix ["I1"], so from
	 * ["A"] becomes ["I1","A"] and to ["B"] becomes ["I1","B"].
	 */
	private static void prepareChildTimeConstraintData(List<Map<String,Object>> inlist,  List<String> parentRirpaths, List<Map<String, Object>> outList) throws Exception 
	{
		Map<String,Object> tempMap = null;
		ArrayList<String> toNames = null;
		ArrayList<String> fromNames = null;
		Map<String,Object> linkElement = null;
		List<String> parentOccPaths = null;
		
		if(inlist.size() > 0)
		{
			// Worked out once per call and reused for every link, since each link has the same
			// parent.
			parentOccPaths = DELWebViewerHelper.getOccPathFromRirPath(parentRirpaths);		

			for(int j=0, size1 = inlist.size();j < size1; j++)
			{
				// New lists are built for each link so the prefix is copied, not shared. The lists
				// from getTimeConstraintData are replaced rather than changed.
				toNames = new ArrayList<>();
				fromNames= new ArrayList<>();
				linkElement = inlist.get(j);
				// These unchecked casts depend on getTimeConstraintData having stored List<String>
				// values under "to" and "from".
				List<String> toList = (List<String>) linkElement.get("to");
				List<String> fromList = (List<String>) linkElement.get("from");

				parentOccPaths.forEach(toNames::add);  
				parentOccPaths.forEach(fromNames::add);								

				fromList.forEach(fromNames::add);
				toList.forEach(toNames::add);
				                         
				linkElement.put("to",  toNames);
				linkElement.put("from", fromNames);
				outList.add(linkElement);
				linkElement = null;
				toList = null;
				fromList = null;				                        
			}                            
			parentOccPaths = null;		                        
		}		                        
	}
	
	/**
	 * Reads the twelve Transfo_ values in the same order as the identity layout in
	 * getTransformationmatrix. String.valueOf on a JsonValue gives its JSON text, so a number
	 * gives "1.0", a JSON string keeps its quotes, and a missing key gives "null".
	 */
	private static List<String> parsePosition(JsonObject objItem) throws Exception {
		List<String> retList = new ArrayList<String>();
		
		retList.add(String.valueOf(objItem.get("Transfo_a")));
		retList.add(String.valueOf(objItem.get("Transfo_b")));
		retList.add(String.valueOf(objItem.get("Transfo_c")));
		retList.add(String.valueOf(objItem.get("Transfo_d")));
		retList.add(String.valueOf(objItem.get("Transfo_e")));
		retList.add(String.valueOf(objItem.get("Transfo_f")));
		retList.add(String.valueOf(objItem.get("Transfo_g")));
		retList.add(String.valueOf(objItem.get("Transfo_h")));
		retList.add(String.valueOf(objItem.get("Transfo_i")));
		retList.add(String.valueOf(objItem.get("Transfo_x")));
		retList.add(String.valueOf(objItem.get("Transfo_y")));
		retList.add(String.valueOf(objItem.get("Transfo_z")));
		
		return retList;
	}
	
	/**
	 * Takes positioning spec text and returns a map with resource and buildup matrices plus
	 * applicability and reference-position mode strings. The text is parsed before the try block,
	 * so malformed JSON is thrown without the prefix added below.
	 */
	private static Map<String, Object> getResourcePositions(String positioningSpec) throws Exception 
	{
		JsonReader reader = Json.createReader(new StringReader(positioningSpec));
        JsonObject retObj = reader.readObject();
        reader.close();
		Map<String,Object> positioningMap = new HashMap<String, Object>();
		Map<String,Object> builduppositionMap = new HashMap<String, Object>();
		Map<String,Object> resourcepositionMap = new HashMap<String, Object>();
		try 
		{
			// When a positioning section is missing or empty, both matrices point to this one
			// identity list.
			List<String> identityMatrix =  getTransformationmatrix(null);
			List<String> builduppositioning =  identityMatrix;
			List<String> resourcepositioning =  identityMatrix;
			
			// getJsonObject throws ClassCastException if the value is not an object. The size
			// check lets an empty {} keep the identity matrix.
			if(retObj.containsKey("BuildUpPositioning") && retObj.getJsonObject("BuildUpPositioning").size() > 0)
			{
				builduppositioning = DELWebViewerHelper.parsePosition(retObj.getJsonObject("BuildUpPositioning"));
			}
			
			// As for BuildUpPositioning, an empty ResourcePositioning object keeps the identity
			// matrix.
			if(retObj.containsKey("ResourcePositioning") && retObj.getJsonObject("ResourcePositioning").size() > 0)
			{
				resourcepositioning = DELWebViewerHelper.parsePosition(retObj.getJsonObject("ResourcePositioning"));
			}
			
			builduppositionMap.put("transformationmatrix",  builduppositioning);
			resourcepositionMap.put("transformationmatrix",  resourcepositioning);
			positioningMap.put("resource", resourcepositionMap);
			positioningMap.put("buildup", builduppositionMap);
			// A present mode is prefixed, so ApplicabilityMode "X" gives "Applicability_X". When
			// absent, the fixed Undefined or Unknown value is used.
			positioningMap.put("applicabilitymode", retObj.containsKey("ApplicabilityMode") ? "Applicability_"+retObj.getString("ApplicabilityMode") :  "Applicability_Undefined");
			positioningMap.put("referencepositionmode", retObj.containsKey("ReferencePositionMode")
					 ? "RefPosition_"+retObj.getString("ReferencePositionMode") : "RefPosition_Unknown");             
		} catch (Exception e) {
			// The message prefix is a single space, unlike the named prefixes in the other
			// methods.
			throw new Exception(" "+e.getMessage());
		}	
		
		return positioningMap;
	}
	
	/**
	 * Appends one capable-resource link map per member to retList, using linkType as its type.
	 * Primary links also carry the buildup positioning and, when present, isreserved, which the
	 * secondary variant does not.
	 */
	private static void getPrimaryCapableResourceLinks(JsonObject retObj, String linkType, List<String> fromList, List<Map<String, Object>> retList) throws Exception 
	{
		Map<String,Object> crmap = null;
		JsonObject objItem = null;
		List<String> crObjIdList = null;  // PID of MFG Item(Ref of CR) 
		String isPositioningId = "";
		
		int totalItems = retObj.getInt("totalItems");
		JsonArray itemJsonArray = retObj.getJsonArray("member");

		for(int i=0;i<totalItems;i++)
		{
			crObjIdList = new ArrayList<>(); 
			crmap = new HashMap<>();
			objItem = itemJsonArray.getJsonObject(i);
			// A missing positioning spec is replaced by "{}", which yields identity matrices,
			// Applicability_Undefined and RefPosition_Unknown.
			Map<String, Object> positioningMap = DELWebViewerHelper.getResourcePositions(objItem.containsKey("bo.DELLmiPositionMngt.V_PositioningSpec") ? objItem.getString("bo.DELLmiPositionMngt.V_PositioningSpec") : "{}");        		   			
			// Required. getString throws NullPointerException when the key is absent, and the
			// caller wraps that error.
			isPositioningId = objItem.getString("bo.DELLmiIsPositioning.V_IsPositioning"); 
                        
			crObjIdList.add(isPositioningId);                               

			// CR link Data
			crmap.put("pid", objItem.getString("id"));       //id of CR record
			crmap.put("type", linkType);
            if(objItem.containsKey("isReservedFromFirstStep")) {
				crmap.put("isreserved", objItem.getBoolean("isReservedFromFirstStep"));
            }
			if(objItem.containsKey("bo.SymbolicID.V_SymbolicID")) {
				crmap.put("symbolicid", objItem.getString("bo.SymbolicID.V_SymbolicID"));
			}

			crmap.put("availabilitymode",objItem.containsKey("availabilityMode") ? "Availability_"+objItem.getString("availabilityMode") : "Availability_Undefined" );
			crmap.put("applicabilitymode",positioningMap.get("applicabilitymode"));
			crmap.put("referencepositionmode",positioningMap.get("referencepositionmode"));                
			// Every link built for this operation holds the same fromList instance, so changing it
			// later changes them all.
			crmap.put("from", fromList);
			crmap.put("resourcepositioning", positioningMap.get("resource"));
			crmap.put("builduppositioning", positioningMap.get("buildup"));
			crmap.put("ispositioning", crObjIdList);
			retList.add(crmap);

			crmap = null;
			crObjIdList = null; 
			positioningMap = null;
			objItem = null;
			isPositioningId = "";			                        
		}		                
	}
	
	/**
	 * Same per-member loop as the primary variant, but without isreserved and builduppositioning.
	 * symbolicid is added last, only when present.
	 */
	private static void getSecondaryCapableResourceLinks(JsonObject retObj, String linkType,  List<String> fromList, List<Map<String, Object>> retList) throws Exception 
	{
		Map<String,Object> crmap = null;
		JsonObject objItem = null;
		List<String> crObjIdList = null;
		String isPositioningId ="";

		int totalItems = retObj.getInt("totalItems");
		JsonArray itemJsonArray = retObj.getJsonArray("member");
		for(int i=0;i<totalItems;i++)
		{
			crObjIdList = new ArrayList<>();                           
			crmap = new HashMap<>();
			objItem = itemJsonArray.getJsonObject(i);
			Map<String, Object> positioningMap = DELWebViewerHelper.getResourcePositions(objItem.containsKey("bo.DELLmiPositionMngt.V_PositioningSpec")  ? objItem.getString("bo.DELLmiPositionMngt.V_PositioningSpec") : "{}");
			isPositioningId = objItem.getString("bo.DELLmiIsPositioning.V_IsPositioning"); 
                        
			crObjIdList.add(isPositioningId);                               
			// SecondaryCrLink Data
			crmap.put("pid", objItem.getString("id"));    // ID of Secondary CR link
			crmap.put("type", linkType);
			crmap.put("applicabilitymode",positioningMap.get("applicabilitymode"));
			crmap.put("referencepositionmode", positioningMap.get("referencepositionmode"));
			crmap.put("availabilitymode", objItem.containsKey("availabilityMode") ? "Availability_"+objItem.getString("availabilityMode") : "Availability_Undefined");
			crmap.put("from", fromList);
			crmap.put("resourcepositioning", positioningMap.get("resource"));                        
			crmap.put("ispositioning", crObjIdList);
            if(objItem.containsKey("bo.SymbolicID.V_SymbolicID"))
            {
            	crmap.put("symbolicid", objItem.getString("bo.SymbolicID.V_SymbolicID"));
            }			
			retList.add(crmap);
			//Set all Null Objects
			crmap = null;
			crObjIdList = null;
			positioningMap = null;
			objItem = null;  
			isPositioningId = "";
		}		
	}
	
	/**
	 * Adds the operation's capable-resource links to retList. The order is primary links, primary
	 * link details, secondary links, then secondary link details, and each section is included
	 * only when its key is present.
	 */
	private static void getCapableResourceLinks(JsonObject retObj, List<Map<String, Object>> retList) throws Exception
	{
		try
		{
			List<String> fromList = new ArrayList<String>();  // PID of Operation
			// The operation's own id is the last slash-separated segment, so "P/I1/R1" gives "R1".
			// An id without a slash is used whole.
			List<String> pathList = Arrays.asList(retObj.getString("id").split("/"));
			String pidValue = pathList.get(pathList.size()-1);
            fromList.add(pidValue);
            
            // Fetch Primary CR Data			   
			if(retObj.containsKey("dsprcs:PrimaryCapableResource")) { 
				getPrimaryCapableResourceLinks(retObj.getJsonObject("dsprcs:PrimaryCapableResource"), "PrimaryCapableRscLink", fromList, retList);
			}
			
			if(retObj.containsKey("dsprcs:PrimaryResourceLinkDetail")) {
				getPrimaryCapableResourceLinks(retObj.getJsonObject("dsprcs:PrimaryResourceLinkDetail"), "PrimaryCapableRscLinkDetail", fromList, retList);			
			}
			
			if(retObj.containsKey("dsprcs:SecondaryCapableResource")) {
				getSecondaryCapableResourceLinks(retObj.getJsonObject("dsprcs:SecondaryCapableResource"), "SecondaryCapableRscLink", fromList, retList);
			}
			
			if(retObj.containsKey("dsprcs:SecondaryResourceLinkDetail")) { 				
				getSecondaryCapableResourceLinks(retObj.getJsonObject("dsprcs:SecondaryResourceLinkDetail"), "SecondaryCapableRscLinkDetail", fromList, retList);
			}
			
		}
		catch(Exception e)
		{
			throw new Exception("CapableResource Links: "+e.getMessage());
		}

	}
	
	/**
	 * Builds the operation's reference entry. The type goes through getOperationType, and the
	 * title becomes the name.
	 */
	private static Map<String, Object> getOperationReferenceObject(JsonObject objItem) throws Exception 
	{
		Map<String, Object> elemReference = new HashMap<String, Object>();
		// Reference data 
		elemReference.put("pid", objItem.getString("id"));
		elemReference.put("type",DELWebViewerHelper.getOperationType(objItem.getString("type")));
		elemReference.put("name", objItem.getString("title"));
		elemReference.put("duration", 600.0); // Placeholder duration
		
		return elemReference;
	}
	
	/**
	 * The name falls back to the instance id when there is no name key. The matrix is always the
	 * identity default, because operation instances carry no placement here.
	 */
	private static Map<String, Object> getOperationInstanceObject(JsonObject objItem) throws Exception 
	{
		Map<String, Object> elemInstance = new HashMap<String, Object>();
		// Instance Data
		elemInstance.put("pid", objItem.getString("id"));
		elemInstance.put("isaggregatingby",  objItem.getString("parent"));  // PID of process Id
		elemInstance.put("isinstanceof", objItem.getString("reference"));
		elemInstance.put("name", objItem.containsKey("name") ? objItem.getString("name") : objItem.getString("id"));
		elemInstance.put("transformationmatrix", DELWebViewerHelper.getTransformationmatrix(null));  // default MatrixData	
		
		return elemInstance;
	}
	
	/**
	 * Adds one ImplementLink per item-specification occurrence, from the parent operation's
	 * instance ids to the item occurrence path.
	 */
	private static void getImplementLink(JsonObject retObj, List<String> parentOccPath, List<Map<String, Object>> retList, List<List<String>> implementedMFGPaths) throws  Exception 
	{
		int totalItems = retObj.getInt("totalItems");
		JsonArray itemJsonArray = retObj.getJsonArray("member");
		for(int i=0; i< totalItems; i++)
		{
			Map<String, Object> linkElement = new HashMap<String, Object>();
			// Implement Link Data
			JsonObject objItem = itemJsonArray.getJsonObject(i);
			List<String> toNames = DELWebViewerHelper.JsonArrayToList(objItem.getJsonArray("itemOcc")); 
			linkElement.put("pid", objItem.getString("id"));
			linkElement.put("type", "ImplementLink");
			// parentOccPath is the slash-split operation id, read as a reference/instance path, so
			// "P/I1/R1/I2/R2" gives from ["I1","I2"].
			linkElement.put("from", DELWebViewerHelper.getOccPathFromRirPath(parentOccPath));
			linkElement.put("to",  toNames);
			linkElement.put("role",  objItem.containsKey("implLinkUsage") ? objItem.getString("implLinkUsage") : "");
			retList.add(linkElement);
			// The same toNames list goes into both the link and implementedMFGPaths.
			// getInstanceIds later flattens these lists into fetch ids.
			implementedMFGPaths.add(toNames);
			//Nullify
			linkElement = null;
			objItem = null;
			toNames = null;
		}
	}
	
	/**
	 * Fills references, instances and links for each operation occurrence of retObj, then calls
	 * itself on that occurrence to reach deeper levels. All levels append to the same lists.
	 * treeMap must already hold OPERATIONOCC, or the intValue call throws NullPointerException.
	 */
	private static void getOperationData(JsonObject retObj, List<Map<String, Object>> references,  List<Map<String, Object>> instances,  List<Map<String, Object>> links, List<List<String>> implementedMFGPaths, Map<String, Integer> treeMap) throws Exception 
	{
		try
		{
			if(retObj.containsKey("dsprcs:MfgOperationOcc")) 
			{             
				List<Map<String, Object>> tempChildTimecontraints = null;            

				JsonObject mfgOperationJsonObject = retObj.getJsonObject("dsprcs:MfgOperationOcc");
				JsonArray mfgItemJsonArray = mfgOperationJsonObject.getJsonArray("member");
				int totalItems = mfgOperationJsonObject.getInt("totalItems");

				// Adds this level's count, so after recursion the entry holds the sum over every
				// level reached.
				treeMap.put(OPERATIONOCC,  treeMap.get(OPERATIONOCC).intValue()+totalItems);

				for(int j=0;j<totalItems;j++)
				{                            
					JsonObject objItems = mfgItemJsonArray.getJsonObject(j);
					// The occurrence id is a slash path whose odd entries are instance ids.
					// Time-constraint and implement links use it as their parent prefix.
					List<String> parentOccPath = Arrays.asList(objItems.getString("id").split("/"));
					// Reference && instance data  

					if(objItems.containsKey("dsprcs:MfgOperation")) 
					{
						JsonObject OperationObj = objItems.getJsonObject("dsprcs:MfgOperation");
						references.add(getOperationReferenceObject(OperationObj));
						if(objItems.containsKey("dsprcs:MfgOperationInstance"))
						{
							instances.add(getOperationInstanceObject(objItems.getJsonObject("dsprcs:MfgOperationInstance")));
						}

						// Implement Link 
						if(objItems.containsKey("dsprcs:ItemSpecificationOcc")) {
							getImplementLink(objItems.getJsonObject("dsprcs:ItemSpecificationOcc"), parentOccPath, links, implementedMFGPaths);
						}					

						// Time Constraint data:
						if(OperationObj.containsKey("dsprcs:TimeConstraint")) {
							tempChildTimecontraints = getTimeConstraintData(OperationObj.getJsonObject("dsprcs:TimeConstraint"));
							DELWebViewerHelper.prepareChildTimeConstraintData(tempChildTimecontraints, parentOccPath, links);							
						}

						// Time Constraint data:
						if(OperationObj.containsKey("dsprcs:TransientTimeCnxSeq")) {
							tempChildTimecontraints = getTimeConstraintData(OperationObj.getJsonObject("dsprcs:TransientTimeCnxSeq"));
							DELWebViewerHelper.prepareChildTimeConstraintData(tempChildTimecontraints, parentOccPath, links);                    	
						}

						if(OperationObj.containsKey("dsprcs:TransientTimeCnxFilter")) {
							tempChildTimecontraints = getTimeConstraintData(OperationObj.getJsonObject("dsprcs:TransientTimeCnxFilter"));
							DELWebViewerHelper.prepareChildTimeConstraintData(tempChildTimecontraints, parentOccPath, links);
						}						

						//Capable resource data:
						getCapableResourceLinks(OperationObj, links);						

						// Set mapped data to NULL....
						OperationObj= null;
						tempChildTimecontraints = null;
					}
					// Recursion runs for each occurrence, with or without an operation, and stops
					// at occurrences that have no MfgOperationOcc key. Each level wraps errors
					// again, so a failure three levels down carries the "Operation data: " prefix
					// three times.
					getOperationData(objItems,references,instances,links, implementedMFGPaths,treeMap);
				}

				mfgOperationJsonObject= null;
			} 
		}
		catch(Exception e)
		{
			throw new Exception("Operation data: "+e.getMessage());
		}
	}

	/**
	 * Serialises the object back to text and streams through it. It returns the parser positioned
	 * just after the first key with this name at any depth, or null if none exists. The caller
	 * then reads the value through parseString or parseObject.
	 */
	public static JsonParser getValueParser(JsonObject inputJsonObject, String key) {
		JsonParser retParser = null;
		JsonParser parser = Json.createParserFactory(null).createParser(new StringReader(inputJsonObject.toString()));
		while (parser.hasNext()) 
		{
			Event event = parser.next();
			if (Event.KEY_NAME == event && parser.getString().equals(key)) 
			{
				retParser = parser;
				break;
			}
		}
		return retParser;
	}

	/**
	 * Expects the next event to open an object, then scans for the key and returns the following
	 * value through getString. It returns null if the value is not an object or the key is not
	 * found. The scan stops at the first END_OBJECT event, which may close a nested object, and a
	 * matching key inside a nested object is also accepted.
	 */
	public static String parseObject(JsonParser parser, String key) {
		String outValue = null;
		Event event = parser.next();

		if(event == Event.START_OBJECT) {
			while(parser.hasNext()) {
				if(event == (Event.END_OBJECT)) {
					break;
				}

				event = parser.next();
				if(event == Event.KEY_NAME ) {
					if(parser.getString().equals(key)) {
						event = parser.next();
						// getString is valid only for string and number values, and throws
						// IllegalStateException for any other value type.
						outValue = parser.getString();
						break;
					}
				}
			}
		}
		return outValue;
	}
	
	/**
	 * Returns the value only when it is a JSON string, and null for numbers, booleans, objects or
	 * arrays.
	 */
	public static String parseString(JsonParser parser) {
		String outValue = null;
		Event event = parser.next();
		if(event == Event.VALUE_STRING) {
			outValue = parser.getString();
		}
		return outValue;
	}

	/**
	 * Copies the template stored under processType and overrides id, the parameters block (adding
	 * mfgItemId) and, when configParameters has them, config_filter and config_filter_id.
	 * processType must be a key in process_templates, or keySet is called on null.
	 */
	public static JsonObject getProcessExpandPayload(String rootID, String processType, String mfgRefID, JsonObject process_templates, JsonObject configParameters, Boolean isLegacyProcess) throws Exception 
	{
		JsonObject inputJsonTypeObj = process_templates.getJsonObject(processType);   
		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
		JsonObjectBuilder jsonInnerObjBuilder = Json.createObjectBuilder();        
		Set<String> keyset = inputJsonTypeObj.keySet();
		for(String val : keyset){
			jsonObjBuilder.add(val, inputJsonTypeObj.get(val));
		}
		// Adding a name already in the builder replaces its value, so these later calls override
		// the copied template entries.
		jsonObjBuilder.add("id",  rootID);
		// Boolean.TRUE.equals treats a null flag as false.
		if(Boolean.TRUE.equals(isLegacyProcess)) {
			jsonObjBuilder.add("occurrenceWithRef",  true);
		}
		JsonObject inputParametersObj = inputJsonTypeObj.getJsonObject("parameters");
		keyset = inputParametersObj.keySet();
		for(String str : keyset){
			jsonInnerObjBuilder.add(str, inputParametersObj.get(str));
		}
                
		jsonInnerObjBuilder.add("mfgItemId",  mfgRefID);
		jsonObjBuilder.add("parameters", jsonInnerObjBuilder);
		
		if(null != configParameters) {
			JsonParser retParser = getValueParser(configParameters, "config_filter");
			if(null != retParser) {
				jsonObjBuilder.add("config_filter", parseString(retParser));	
			} 
			retParser = getValueParser(configParameters, "config_filter_id");
			if(null != retParser) {
				// Only the physical_id inside the config_filter_id object is sent, not the whole
				// object.
				jsonObjBuilder.add("config_filter_id", parseObject(retParser, "physical_id"));	
			}
		}
		
		return jsonObjBuilder.build();
	}

	/**
	 * Parses the process-expand response into a map with workplanId, name, mfgScopeId when found,
	 * references, instances, links, implementedMFGPaths and pprCounts.
	 */
	public static Map<String, Object> parseProcessExpandResponse(String responseData) throws Exception 
	{	
		JsonReader reader = Json.createReader(new StringReader(responseData));
        JsonObject retObj = reader.readObject();
        reader.close();
        JsonObject objItem = null;
        List<Map<String, Object>> tempConstraintLst   = null;
        List<Map<String, Object>> links   = null;
        List<Map<String, Object>> references   = null;
        List<Map<String, Object>> instances = null;
        List<List<String>> implementedMFGPaths = null;
        Map<String, Integer>pprCounts = null;
        JsonArray itemJsonArray = null;
        String pidValue = "";
		Map<String,Object> returnMap = new HashMap<String, Object>();
		
		try
		{
			references = new ArrayList<Map<String, Object>>();
			instances = new ArrayList<Map<String, Object>>();	
			implementedMFGPaths = new ArrayList<List<String>>();
			links = new ArrayList<Map<String, Object>>();
			pprCounts = new HashMap<String, Integer>();
			// Seeds the counter that getOperationData requires.
			pprCounts.put(OPERATIONOCC,  0);
			int totalItems = retObj.getInt("totalItems");
			itemJsonArray = retObj.getJsonArray("member");
			// references, instances, links, implementedMFGPaths and pprCounts are created once and
			// accumulate across members. The returnMap keys are overwritten on each pass, so
			// workplanId and name reflect the last member only.
			for (int i = 0; i < totalItems; i++) {				
				objItem = itemJsonArray.getJsonObject(i);
				tempConstraintLst   = null;
				pidValue = objItem.getString("id");
				String portfolioName  = objItem.getString("title");

                                if(objItem.containsKey("dsprcs:ItemSpecification")) { 
					List<Map<String, Object>> scopetempList = getMfgScopeInfo(pidValue, objItem.getJsonObject("dsprcs:ItemSpecification"));
				if(scopetempList.size() > 0)
				{
					Map<String, Object> scopeDataMap =  scopetempList.get(0); 
					// Only the first scope record of the member is used. Any others it returns are
					// dropped.
					returnMap.put("mfgScopeId", scopeDataMap.get("mfgScopeId").toString());                      
					links.add((Map<String, Object>) scopeDataMap.get("link"));
				}
                                }

				// PROCESS 
				if(objItem.containsKey("dsprcs:TimeConstraint")) {
				tempConstraintLst   = getTimeConstraintData(objItem.getJsonObject("dsprcs:TimeConstraint"));
					if(tempConstraintLst.size() > 0) {
					tempConstraintLst.forEach(links::add);
				}
				}

				// Temp Constraints
					if(objItem.containsKey("dsprcs:TransientTimeCnxFilter")) {
					tempConstraintLst   = getTimeConstraintData(objItem.getJsonObject("dsprcs:TransientTimeCnxFilter"));
					if(tempConstraintLst.size() > 0) {
						tempConstraintLst.forEach(links::add);    //Transient Time constraints  
					}
				}
    
					if(objItem.containsKey("dsprcs:TransientTimeCnxSeq")) {
					tempConstraintLst   = getTimeConstraintData(objItem.getJsonObject("dsprcs:TransientTimeCnxSeq"));
					if(tempConstraintLst.size() > 0) {               		
						tempConstraintLst.forEach(links::add);  //Transient Time constraints                             
					}
				}
 					
				if(objItem.containsKey("dsprcs:MfgOperationOcc")) {                            
					DELWebViewerHelper.getOperationData(objItem, references, instances, links, implementedMFGPaths, pprCounts);                            
					// Removes the top-level count, leaving only nested occurrences. Example: 3
					// occurrences with 2 children each give 3+6=9 inside getOperationData, and
					// 9−3=6 here.
					pprCounts.put(OPERATIONOCC, pprCounts.get(OPERATIONOCC)-objItem.getJsonObject("dsprcs:MfgOperationOcc").getInt("totalItems"));               
				}

				//Mapping data to Json Object..
				returnMap.put("workplanId", pidValue);
                returnMap.put("name", portfolioName);
                returnMap.put("references", references);
                returnMap.put("instances",instances);
                returnMap.put("links",links);
                returnMap.put("implementedMFGPaths", implementedMFGPaths);
                returnMap.put("pprCounts", pprCounts);
				
				portfolioName = null;
				tempConstraintLst = null;
			}
		}
		catch(Exception e)
		{
			throw new Exception("Process Payload: "+e.getMessage());
		}					
		reader = null;
        retObj = null;
        objItem = null;
        tempConstraintLst   = null;
        links   = null;
        references   = null;
        instances = null;
        implementedMFGPaths = null;
        pprCounts = null;
        itemJsonArray = null;
        pidValue = null;
		
		return returnMap;
	}

	/**
	 * Builds an expand request from the template with a single batch expand: the template's first
	 * expand, rooted at rootID and given a filter. A custom filter is wrapped as
	 * {"and":{"filters":[filter]}}, and without one the filter is {"all":1}. The template must
	 * contain batch.expands with at least one object.
	 */
	public static JsonObject getProgressiveExpandPayload(String rootID, JsonObject expandTemplate,  JsonObject input_custom_filter, JsonArray batchExpandsArr) throws Exception {
		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
		JsonObjectBuilder jsonFilterObjBuilder = Json.createObjectBuilder();
		JsonArrayBuilder jsonFilterArrBuilder = Json.createArrayBuilder();
		JsonObjectBuilder batchFilterObjBuilder = Json.createObjectBuilder();
		// filter builder
		if(null != input_custom_filter) {
			jsonFilterArrBuilder.add(input_custom_filter);
		}    	
		JsonArray filtArr = jsonFilterArrBuilder.build();

		if(filtArr.size() > 0)	{
			batchFilterObjBuilder.add("and", Json.createObjectBuilder().add("filters", filtArr).build());   
		}
		else {
			batchFilterObjBuilder.add("all", 1);
		}

		// The copied batch is replaced further down, so any expands after the first one are
		// dropped from the request.
		Set<String> keyset = expandTemplate.keySet();
		for(String val : keyset){
			jsonObjBuilder.add(val, expandTemplate.get(val));
		}    	
		JsonArray batchExpandArr = expandTemplate.getJsonObject("batch").getJsonArray("expands");

		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

		JsonObject batchExpandInnerObj =  batchExpandArr.getJsonObject(0); 
		JsonObjectBuilder jsonObjBuilderInner = Json.createObjectBuilder();
		Set<String> keysetBatch = batchExpandInnerObj.keySet();
		for(String val : keysetBatch){
			jsonObjBuilderInner.add(val, batchExpandInnerObj.get(val));
		}
		// Added after the copied keys, so these replace any root or filter already in the template
		// expand.
		jsonObjBuilderInner.add("root", Json.createObjectBuilder().add("physical_id", rootID).build());
		jsonObjBuilderInner.add("filter", batchFilterObjBuilder.build());
		jsonArrayBuilder.add(jsonObjBuilderInner.build());
		jsonObjBuilder.add("batch", Json.createObjectBuilder().add("expands", jsonArrayBuilder));

		return jsonObjBuilder.build(); 
	}
	
	/**
	 * Adds a truncate aggregation processor to the first expand, limited to
	 * max_distance_from_prefix from the root, then delegates to the four-argument overload. The
	 * overload copies that expand again and adds root and filter. For example, 2 keeps only
	 * results within two steps of the rootID prefix path.
	 */
	public static JsonObject getProgressiveExpandPayload(String rootID, JsonObject expandTemplate,  JsonObject input_custom_filter, JsonArray batchExpandsArr, int max_distance_from_prefix) throws Exception {
		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
		JsonObjectBuilder jsonObjBuilderInner = Json.createObjectBuilder();
		JsonObject batchExpandInnerObj =  expandTemplate.getJsonObject("batch").getJsonArray("expands").getJsonObject(0); 

		Set<String> keysetBatch = batchExpandInnerObj.keySet();
		for(String val : keysetBatch){
			jsonObjBuilderInner.add(val, batchExpandInnerObj.get(val));
		}
		Set<String> keyset = expandTemplate.keySet();
		for(String val : keyset){
			jsonObjBuilder.add(val, expandTemplate.get(val));
		}    	
		
		jsonObjBuilderInner.add("aggregation_processors", 
				Json.createArrayBuilder().add(Json.createObjectBuilder().
						add("truncate", Json.createObjectBuilder().
								add("max_distance_from_prefix", max_distance_from_prefix).
								add("match_only_refs", 1).
								add("prefix_filter", Json.createObjectBuilder().
										add("prefix_path", Json.createArrayBuilder().
										add(Json.createObjectBuilder().add("physical_id_path", Json.createArrayBuilder().add(rootID))))).build())));
		jsonObjBuilder.add("batch", Json.createObjectBuilder().add("expands", Json.createArrayBuilder().add(jsonObjBuilderInner.build()).build()));
		return getProgressiveExpandPayload(rootID, jsonObjBuilder.build(), input_custom_filter, batchExpandsArr); 
	}

	/**
	 * Sorts each result by its keys. An entry with resourceid, label and type becomes a reference.
	 * One with resourceid, from and to becomes an instance. One with a Path of at least three
	 * entries becomes a reference/instance/reference path. The checks run in that order, so an
	 * entry matching several is counted only once, under the first match.
	 */
	public static Map<String, Object> parseProgressiveExpandData(String mfgItemResponse) throws Exception  
	{    		
		JsonReader reader = Json.createReader(new StringReader(mfgItemResponse));
        JsonObject retItemObj = reader.readObject();
        reader.close();
		
		List<Map<String, Object>> items = null;
		List<Map<String, Object>> instances = null;
		List<List<String>> rirPaths = null;

		// Instances data Data
		Map<String, Object> instanceDataMap = null;		
		List<String> matrix = null;
		
		//Labels data
		Map<String, Object> buildItemDataMap = null;
		
		JsonObject tempObj = null;
		String resourceIdValue= "";
		JsonArray itemsJsonArray = null;
		JsonArray rirPathArr = null;
		
		Map<String,Object> returnMfgData = new HashMap<String, Object>();
		
		try {
			instanceDataMap = new HashMap<String, Object>();
			buildItemDataMap = new HashMap<String, Object>();			
			items = new ArrayList<Map<String, Object>>();
			instances = new ArrayList<Map<String, Object>>();
			rirPaths = new ArrayList<List<String>>();
			List<String>  identityMatrix = getTransformationmatrix(null);
			itemsJsonArray = retItemObj.getJsonArray("results");
			int totalItems = itemsJsonArray.size();
			for(int i = 0; i < totalItems; i++)	{
				tempObj = itemsJsonArray.getJsonObject(i);
				
				if(tempObj.containsKey("resourceid") && tempObj.containsKey("ds6w:label") && tempObj.containsKey("ds6w:type")) {
					resourceIdValue = tempObj.getString("resourceid");

					buildItemDataMap = new HashMap<String, Object>();					
					buildItemDataMap.put("pid",resourceIdValue);
					buildItemDataMap.put("type",  tempObj.getString("ds6w:type"));
					buildItemDataMap.put("name", tempObj.getString("ds6w:label"));
					items.add(buildItemDataMap);                                
				}

				else if(tempObj.containsKey("resourceid") && tempObj.containsKey("from") && tempObj.containsKey("to")) {
					resourceIdValue =tempObj.getString("resourceid"); 
					instanceDataMap = new HashMap<String, Object>();

					// Instances without matrixtxt all share one identity list instance.
					matrix =  tempObj.containsKey("matrixtxt") ? getTransformationmatrix(tempObj.getString("matrixtxt")) : identityMatrix;		
					instanceDataMap.put("pid", resourceIdValue);
					instanceDataMap.put("isaggregatingby",  tempObj.getString("from"));
					instanceDataMap.put("isinstanceof", tempObj.getString("to"));
					instanceDataMap.put("transformationmatrix", matrix);      
					
					if(tempObj.containsKey("ro.plminstance.plm_externalid")) {
						instanceDataMap.put("name", tempObj.getString("ro.plminstance.plm_externalid"));
					}
					if(tempObj.containsKey("ro.SymbolicID.V_SymbolicID")) {
						instanceDataMap.put("symbolicid", tempObj.getString("ro.SymbolicID.V_SymbolicID"));
					}					
					instances.add(instanceDataMap);
				}

				else if(tempObj.containsKey("Path") && 3 <= tempObj.getJsonArray("Path").size()) {
					rirPathArr = tempObj.getJsonArray("Path");
					rirPaths.add(JsonArrayToList(rirPathArr));
				}
			}
			
			returnMfgData.put("references", items);
			returnMfgData.put("instances", instances);
			returnMfgData.put("rirPaths", rirPaths);
			
			reader = null;
	        retItemObj = null;
			buildItemDataMap = null;
			tempObj = null;
			resourceIdValue= "";
			itemsJsonArray = null;
			rirPathArr = null;
			items = null;
			instances = null;
			rirPaths = null;
			instanceDataMap = null;		
			matrix = null;
		}
		catch(Exception e)
		{
			throw new Exception("MFG/Resource Payload: "+e.getMessage());
		}
		
		return returnMfgData;
	}
   
	/**
	 * A null or empty input gives an empty JSON array.
	 */
	public static JsonArray convertToJsonArray(String[] array) {
		JsonArrayBuilder jArrBuilder = Json.createArrayBuilder();
		if(null != array && array.length > 0) {
			for(String str : array) {
				jArrBuilder.add(str);
			}
		}
		return jArrBuilder.build();
	}
	
	/**
	 * A null input gives a zero-length array. Each element must be a JSON string, or getString
	 * throws ClassCastException.
	 */
	public static String[] convertToArray(JsonArray jArr) {
		String[] retArr = new String[null != jArr ? jArr.size() : 0];
		if(null != jArr && jArr.size() > 0) {
			for(int i = 0; i < jArr.size() ; i++) {
				retArr[i] = jArr.getString(i);
			}
		}
		return retArr;
	}

	/**
	 * Flattens the path lists into one list of ids and removes duplicates through a HashSet, so
	 * the order of the result is not the path order.
	 */
	private static List<String> getInstanceIds(List<List<String>> implementedMFGPaths) {
		List<String> idLst = new ArrayList<>();
		for(int i = 0, size = implementedMFGPaths.size(); i < size; i ++){				
			List<String> tempList = implementedMFGPaths.get(i);
			idLst.addAll(tempList);			
		}
		//Remove duplicates...
		Set<String> set = new HashSet<>(idLst);
		idLst.clear();
		idLst.addAll(set);
		return idLst;
	}
	
	/**
	 * Fetches the listed selectables for every distinct id in the implemented paths, plus rootID.
	 * rootID is appended after the duplicate removal, so it appears twice if a path already
	 * contains it.
	 */
	public static List<Map<String,Object>> getMfgItemsData(Context context, String fetchType, String rootID, List<List<String>> implementedMFGPaths) throws Exception
	{
		List<Map<String,Object>> fetchDataList = null;
		List<String> fetchSelection = Arrays.asList(
				"ds6w:label", 
				"matrixtxt", 
				"to.type", 
				"ds6w:type", 
				"from.type", 
				"to.physicalid", 
				"from.physicalid");
		try 
		{
			// getInstanceIds returns a new ArrayList, so adding rootID does not touch the caller's
			// lists.
			List<String> instLst = getInstanceIds(implementedMFGPaths);
			instLst.add(rootID);
			fetchDataList =  DELWebCommonAPIs.getFetchData(context, fetchType, instLst, fetchSelection);
		} 
		catch (Exception e)
		{
			throw new Exception("MFG Fetch Call: "+e.getMessage());
		}
		
		return fetchDataList;
	}
	
	/**
	 * Turns fetch rows into viewer data. The row whose resourceid equals mfgItemSymbolicid becomes
	 * the root reference. Every other row gives an instance plus a reference for its
	 * to.physicalid, so several instances of the same item produce repeated references. A null
	 * list returns an empty map with neither key.
	 */
	public static Map<String, Object> parseMfgItemsData(List<Map<String,Object>> fetchDataList, String mfgItemSymbolicid) throws Exception 
	{
		List<Map<String,Object>> references = null;	
		List<Map<String, Object>> instData =null;
		Map<String, Object> referenceDataMap = null;
		Map<String, Object> instanceDataMap = null;		
		String rootElemType = "";
		String resourcePid  = "";
		List<String> matrix = null;
		Map<String,Object> returnMfgData = new HashMap<String, Object>();
			if(null != fetchDataList) 
			{
			instData =new ArrayList<Map<String, Object>>();
			references= new ArrayList<Map<String, Object>>();   
			List<String> identityMatrix =  getTransformationmatrix(null);

				for(int i=0, size = fetchDataList.size(); i < size ; i ++) 
				{
					Map<String, Object> tempDataMap = fetchDataList.get(i);
					referenceDataMap = new HashMap<String, Object>();
					instanceDataMap = new HashMap<String, Object>();
					if(tempDataMap.get("resourceid") != null && tempDataMap.get("resourceid").equals(mfgItemSymbolicid)) 
					{ 
						// The type is prefixed, so ds6w:type "X" gives "Item_X", and a missing
						// type gives "Item_null".
						rootElemType = "Item_"+ tempDataMap.get("ds6w:type");
						referenceDataMap.put("pid", mfgItemSymbolicid);
						referenceDataMap.put("name", mfgItemSymbolicid);
						referenceDataMap.put("type", rootElemType);
						references.add(referenceDataMap);                                
					} 
		         else 
					{
						// Rows without matrixtxt share the single identity list. The cast assumes
						// the fetched matrix value is a String.
						matrix =   tempDataMap.containsKey("matrixtxt") ? getTransformationmatrix((String) tempDataMap.get("matrixtxt")) : identityMatrix;		
						// Reference Data to be filled
						resourcePid = (String) tempDataMap.get("to.physicalid");                    
						referenceDataMap.put("pid", resourcePid);
						referenceDataMap.put("name", resourcePid);
						referenceDataMap.put("type", "Item_"+ tempDataMap.get("to.type"));                        
						instanceDataMap.put("pid", tempDataMap.get("resourceid"));
						instanceDataMap.put("name", tempDataMap.containsKey("ds6w:label") ? tempDataMap.get("ds6w:label") : "");
						instanceDataMap.put("transformationmatrix", matrix); 
						instanceDataMap.put("isaggregatingby", tempDataMap.get("from.physicalid"));
						instanceDataMap.put("isinstanceof", resourcePid);
						instanceDataMap.put("to", resourcePid);
						references.add(referenceDataMap);
						instData.add(instanceDataMap);   
         }
					referenceDataMap = null;
					instanceDataMap = null;
				}
				returnMfgData.put("references", references);
				returnMfgData.put("instances", instData);
				instData =null;
		matrix = null;
		rootElemType = "";
		resourcePid  = "";
			}			
		
		return returnMfgData;
	}
	
	/**
	 * Returns the single template object read at class load. It is a JsonObject, which cannot be
	 * changed, so every caller receives the same contents.
	 */
	public static JsonObject getWebServicesPayload() {
		return WEBSERVICE_PAYLOAD;
	}
}
