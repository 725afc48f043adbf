package com.lanvebex.delviewerservicesutils;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

/** Test data, written with single quotes that stand for JSON's double quotes. */
final class TestJson {
    /**
     * Process P1: a scope link to M1 and a time constraint; operations OP1 (loading, with a time
     * constraint, an implement link to [MI1, MI2], primary and secondary capable-resource links
     * and the nested OP3, a header), OP2 (unloading) and OP4 (general); and the nested process P2
     * with operation OP5 and the nested process P3.
     */
    static final String PROCESS = """
            {'id':'P1','type':'Process','title':'Line',
             'dsprcs:ItemSpecification':{'totalItems':1,'member':[{'id':'S1','type':'Scope','isScope':true,'itemRef':'M1','processRef':'P1'}]},
             'dsprcs:TimeConstraint':{'totalItems':1,'member':[{'id':'T1','composer':'P1','isProductFlow':true,'fromOperationOcc':['OI1'],'toOperationOcc':['OI2']}]},
             'dsprcs:MfgOperationOcc':{'totalItems':3,'member':[
              {'id':'P1/OI1/OP1',
               'dsprcs:MfgOperation':{'id':'OP1','type':'DELLmiLoadingOperationReference','title':'Load',
                'dsprcs:TimeConstraint':{'totalItems':1,'member':[{'id':'T2','composer':'OP1','fromOperationOcc':['OI3'],'toOperationOcc':['OI4']}]},
                'dsprcs:PrimaryCapableResource':{'totalItems':1,'member':[{'id':'CR1','type':'PrimaryCapableRscLink','composer':'OP1','isReservedFromFirstStep':true,
                 'bo.DELLmiIsPositioning.V_IsPositioning':'RI1','bo.DELLmiPositionMngt.V_PositioningSpec':'{\\'ReferencePositionMode\\':\\'Absolute\\',\\'ResourcePositioning\\':{},\\'BuildUpPositioning\\':{\\'Transfo_x\\':5}}'}]},
                'dsprcs:SecondaryCapableResource':{'totalItems':1,'member':[{'id':'CR2','type':'SecondaryCapableRscLink','composer':'OP1','availabilityMode':'Shared','bo.DELLmiIsPositioning.V_IsPositioning':'RI2'}]}},
               'dsprcs:MfgOperationInstance':{'id':'OI1','parent':'P1','reference':'OP1','type':'OpInstance','treeOrder':'1'},
               'dsprcs:ItemSpecificationOcc':{'totalItems':1,'member':[{'id':'L1','type':'ImplementLink','composer':'OP1','itemOcc':['MI1','MI2'],'implLinkUsage':'Consumed'}]},
               'dsprcs:MfgOperationOcc':{'totalItems':1,'member':[{'id':'P1/OI1/OP1/OI3/OP3','dsprcs:MfgOperation':{'id':'OP3','type':'DELLmiHeaderOperationReference','title':'Head'}}]}},
              {'id':'P1/OI2/OP2','dsprcs:MfgOperation':{'id':'OP2','type':'DELLmiUnloadingOperationReference','title':'Unload'},
               'dsprcs:MfgOperationInstance':{'id':'OI2','parent':'P1','reference':'OP2','type':'OpInstance','treeOrder':'2','name':'Unload.1'}},
              {'id':'P1/OI4/OP4','dsprcs:MfgOperation':{'id':'OP4','type':'Weld','title':'Weld'}}]},
             'dsprcs:MfgProcessOcc':{'totalItems':1,'member':[{'id':'P1/PI1/P2',
              'dsprcs:MfgProcess':{'id':'P2','type':'Process','title':'Sub',
               'dsprcs:MfgOperationOcc':{'totalItems':1,'member':[{'id':'P1/PI1/P2/OI5/OP5','dsprcs:MfgOperation':{'id':'OP5','type':'Weld','title':'Spot'}}]}},
              'dsprcs:MfgProcessOcc':{'totalItems':1,'member':[{'id':'P1/PI1/P2/PI2/P3','dsprcs:MfgProcess':{'id':'P3','type':'Process','title':'Check'}}]},
              'dsprcs:MfgProcessInstance':{'id':'PI1','parent':'P1','reference':'P2','type':'ProcInstance','treeOrder':'3'}}]}}""";

    /** The process expand answer for P1. */
    static final String PROCESS_ANSWER = json("{'totalItems':1,'member':[" + PROCESS + "]}");

    /** The process expand answer for P1 and a second process P9 with the time constraint T9. */
    static final String TWO_PROCESSES_ANSWER = json("{'totalItems':2,'member':[" + PROCESS
            + ",{'id':'P9','type':'Process','title':'Paint','dsprcs:TimeConstraint':{'totalItems':1,'member':[{'id':'T9','composer':'P9'}]}}]}");

    /** A process whose time constraints carry each kind of product-flow value, or none. */
    static final String PRODUCT_FLOWS = json("{'totalItems':1,'member':[{'id':'P','type':'Process','title':'Flows','dsprcs:TimeConstraint':{'totalItems':5,'member':["
            + "{'id':'A','composer':'P','isProductFlow':true},{'id':'B','composer':'P'},{'id':'C','composer':'P','isProductFlow':'TRUE'},"
            + "{'id':'D','composer':'P','isProductFlow':'true'},{'id':'E','composer':'P'}]}}]}");

    /** A process whose nested operation has no title. */
    static final String NESTED_OPERATION_WITHOUT_TITLE = json("{'totalItems':1,'member':[{'id':'P','type':'Process','title':'Broken','dsprcs:MfgOperationOcc':{'totalItems':1,"
            + "'member':[{'id':'P/OI/OP','dsprcs:MfgOperationOcc':{'totalItems':1,'member':[{'id':'P/OI/OP/OI2/OP2','dsprcs:MfgOperation':{'id':'OP2','type':'Op'}}]}}]}}]}");

    /** An expand template with two expands, and what both helpers make of it. */
    static final String EXPAND_TEMPLATE = "{'label':'rsc','batch':{'expands':[{'select_references':['ds6w:label']},{'dropped':1}]}}";
    static final String EXPANDED_ALL = "{'label':'rsc','batch':{'expands':[{'select_references':['ds6w:label'],'root':{'physical_id':'R0'},'filter':{'all':1}}]}}";
    static final String EXPANDED_TRUNCATED = "{'label':'rsc','batch':{'expands':[{'select_references':['ds6w:label'],"
            + "'aggregation_processors':[{'truncate':{'max_distance_from_prefix':2,'match_only_refs':1,'prefix_filter':{'prefix_path':[{'physical_id_path':['R0']}]}}}],"
            + "'root':{'physical_id':'R0'},'filter':{'and':{'filters':[{'attribute':'x'}]}}}]}}";

    /** Process expand templates and preferences, and the payload that both helpers make of them. */
    static final String PROCESS_TEMPLATES = "{'processExpand':{'mode':'full','id':'old','parameters':{'depth':1}}}";
    static final String PREFERENCES = "{'view':{'config_filter':'Eff2026','config_filter_id':{'physical_id':'CF1','label':'x'}}}";
    static final String PROCESS_PAYLOAD = "{'mode':'full','id':'P1','occurrenceWithRef':true,'parameters':{'depth':1,'mfgItemId':'M1'},'config_filter':'Eff2026','config_filter_id':'CF1'}";

    /** An expand answer: a reference, an instance with and one without matrixtxt, a path, a root path and an unknown record. */
    static final String EXPAND_ANSWER = json("{'results':[{'resourceid':'R0','ds6w:label':'Cell','ds6w:type':'Resource'},"
            + "{'resourceid':'I1','from':'R0','to':'R1','ds6w:type':'Inst','matrixtxt':'1,0,0,0,1,0,0,0,1,5,0,0','ro.plminstance.plm_externalid':'Robot.1','ro.SymbolicID.V_SymbolicID':'Robot'},"
            + "{'resourceid':'I2','from':'R0','to':'R2','ds6w:type':'Inst'},{'Path':['R0','I1','R1']},{'Path':['R0']},{'resourceid':'X'}]}");

    /** The identity that the helpers give where no matrix is known. */
    static final List<String> IDENTITY = List.of("1.0", "0.0", "0.0", "0.0", "1.0", "0.0", "0.0", "0.0", "1.0", "0.0", "0.0", "0.0");

    /**
     * The platform data set: process P1; the MFG item M1 with M1 -MI1-> M2 -MI2-> M3; the resource
     * R0 with R0 -RI1-> R1 -RI2-> R2.
     */
    static final Context CONTEXT = new Context(object("{'processes':[" + PROCESS + "],'objects':["
            + "{'id':'M1','ds6w:label':'Car','ds6w:type':'Assembly','type':'Assembly'},"
            + "{'id':'M2','ds6w:label':'Body','ds6w:type':'Part','type':'Part'},"
            + "{'id':'M3','ds6w:label':'Door','ds6w:type':'Part','type':'Part'},"
            + "{'id':'MI1','from':'M1','to':'M2','ds6w:label':'Body.1','ds6w:type':'Instance','matrixtxt':'1,0,0,0,1,0,0,0,1,10,0,0'},"
            + "{'id':'MI2','from':'M2','to':'M3','ds6w:label':'Door.1','ds6w:type':'Instance'},"
            + "{'id':'R0','ds6w:label':'Cell','ds6w:type':'Resource','type':'Cell'},"
            + "{'id':'R1','ds6w:label':'Robot','ds6w:type':'Resource','type':'Robot'},"
            + "{'id':'R2','ds6w:label':'Tool','ds6w:type':'Resource','type':'Tool'},"
            + "{'id':'RI1','from':'R0','to':'R1','ds6w:type':'Instance','ro.plminstance.plm_externalid':'Robot.1'},"
            + "{'id':'RI2','from':'R1','to':'R2','ds6w:type':'Instance'}]}"));

    private TestJson() {
    }

    static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /** The values of one key across a list of maps. */
    static List<Object> values(Object maps, String key) {
        return ((List<Map<String, Object>>) maps).stream().map(map -> map.get(key)).collect(Collectors.toList());
    }

    static JsonObject object(String singleQuoted) {
        return Json.createReader(new StringReader(json(singleQuoted))).readObject();
    }
}
