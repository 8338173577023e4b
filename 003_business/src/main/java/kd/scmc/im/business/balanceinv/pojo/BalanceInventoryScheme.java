/*
 * Turns a balance-inventory scheme record into plain Java fields in one constructor pass, so later
 * steps can read settings without walking the record again. init copies the header values and
 * builds per-demand-organization policy and relation maps. It wraps the match dimension, supply
 * model and demand model sub-records, collects the included supply and demand source entities, and
 * reads the optional inventory-level data and the null-match field pairs. Two fixed field-mapping
 * tables for match results are filled during the same pass. Getters hand out the live collections;
 * nothing in this class writes to the two inventory-level maps, which are filled through their
 * getters.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 平衡库存方案关键信息
 */
public class BalanceInventoryScheme {

    /**
     * 平衡库存方案ID
     */
    private Long id;

    /**
     * 平衡库存方案编码
     */
    private String number;

    /**
     * 平衡库存方案名称
     */
    private String name;

    /**
     * 平衡库存方案-平库组织(balanceinvorg)ID
     */
    private Long balanceOrgId;

    /**
     * 供需分组策略集合
     */
    private Map<Long, SupplyPolicy> supplyPolicyMap = new HashMap<>();
    
    /**
     * 供应关系集合
     */
    private Map<Long, SupplyRelation> supplyRelationMap = new HashMap<>();
    
    /**
     * 供应模型
     */
    private SupplyModel supplyModel;
    
    /**
     * 需求模型
     */
    private DemandModel demandModel;
    
    /**
     * 平衡维度匹配信息
     */
    private MatchDimension matchDimension;

    /**
     * 匹配结果是否自动审核
     */
    private boolean autoAuditResult = false;

    /**
     * 匹配结果是否自动下推
     */
    private boolean autoPutResult = false;

    /**
     * 供需匹配顺序
     */
    private String[] demandOrderArr;

    /**
     * 供给单据实体集合
     */
    List<String> supplyDsList = new ArrayList<>();

    /**
     * key:需求单据实体编码 value:下推规则ID
     */
    Map<String, String> demandDsMap = new HashMap<>();

    /**
     * 自动投放参数集合
     */
    DynamicObjectCollection outPutParamColl;
    
    /***
     * 需求侧字段与匹配结果字段的映射
     */
    Map<String,String> demandMatchResultFieldMap = new HashMap<>();
    
    /***
     * 供给侧字段与匹配结果字段的映射
     */
    Map<String,String> supplyMatchResultFieldMap = new HashMap<>();

    /**
     * 平库维度信息
     */
    InvDimensionInfo invDimensionInfo ;
    
    /**
     * 供给库存数据
     */
    Map<String,InvLevelInfo> supplyInvLevelMap = new HashMap<>();

    /**
     * init leaves this empty, like supplyInvLevelMap. The getter returns this same map, so entries
     * a caller adds are what later readers see.
     */
    Map<String,InvLevelInfo> demandInvLevelMap = new HashMap<>();

    /**
     * 库存水平(invlevel)ID
     */
    Long invLevelInfoId;

    /***
     * 存储需求单据的空值匹配字段
     */
    private List<String> demandNullMatchFields = new ArrayList<>();

    /***
     * 存储供给单据的空值匹配字段
     */
    private List<String> supplyNullMatchFields = new ArrayList<>();

    /**
     * Everything is read eagerly here. A record missing balanceinvorg, or an org row missing
     * demandorg, fails with a NullPointerException from the chained calls. The same happens when
     * an included source row is missing its source or push-rule reference.
     */
    public BalanceInventoryScheme(DynamicObject balanceInventoryScheme){
        init(balanceInventoryScheme);
    }

    private void init(DynamicObject balanceInventoryScheme) {
        this.id = balanceInventoryScheme.getLong("id");
        this.number = balanceInventoryScheme.getString("number");
        this.name = balanceInventoryScheme.getString("name");
        // balanceinvorg is required: its id is read without a null check.
        this.balanceOrgId = balanceInventoryScheme.getDynamicObject("balanceinvorg").getLong("id");

        DynamicObjectCollection orgEntries = balanceInventoryScheme.getDynamicObjectCollection("orgentryentity");
        // Both maps are keyed by demand organization id, so when two rows name the same
        // organization only the later row's policy and relation are kept.
        for(DynamicObject orgEntry : orgEntries){
            long demandOrgId = orgEntry.getDynamicObject("demandorg").getLong("id");
            supplyPolicyMap.put(demandOrgId, new SupplyPolicy(orgEntry.getDynamicObject("invstrategy")));
            
            // A row without a supply relation still gets a key with a null value. containsKey is
            // true for every listed organization, but get may return null.
            if(orgEntry.getDynamicObject("supplyrelation")!=null){
                supplyRelationMap.put(demandOrgId, new SupplyRelation(orgEntry.getDynamicObject("supplyrelation")));
            }else{
                supplyRelationMap.put(demandOrgId, null);
            }
        }
        // These three sub-records go straight to their wrappers; what an absent sub-record does
        // depends on those constructors.
        matchDimension = new MatchDimension(balanceInventoryScheme.getDynamicObject("mappingdimen"));
        supplyModel = new SupplyModel(balanceInventoryScheme.getDynamicObject("supplymodel"));
        demandModel = new DemandModel(balanceInventoryScheme.getDynamicObject("demandmodel"));
        demandOrderArr = getDemandOrder(balanceInventoryScheme);

        DynamicObjectCollection supplyDsCol = balanceInventoryScheme.getDynamicObjectCollection("supplysrcentry");
        for(DynamicObject supplyDs : supplyDsCol){
            // Only rows flagged as taking part in balancing add their entity number. The list
            // keeps row order and can hold repeats if two rows name the same entity.
            if(supplyDs.getBoolean("supplyinbalanceinv")){
                supplyDsList.add(supplyDs.getDynamicObject("supplysrc").getString("number"));
            }
        }
        DynamicObjectCollection demandDsCol = balanceInventoryScheme.getDynamicObjectCollection("demandsrcentry");
        for(DynamicObject demandDs : demandDsCol){
            if(demandDs.getBoolean("deminbalanceinv")){
                String entityNumber = demandDs.getDynamicObject("demandsrc").getString("number");
                String botpRuleId = demandDs.getDynamicObject("demoutputbotp").getString("id");
                // Keyed by demand entity number, so a later included row for the same entity
                // replaces the earlier push rule id.
                demandDsMap.put(entityNumber, botpRuleId);
            }
        }
        // The row collection is kept as it is and returned by getOutPutParamColl; it is not copied
        // into another structure.
        outPutParamColl = balanceInventoryScheme.getDynamicObjectCollection("autoputparamentry");
        // Fills the two result-field maps. They come out the same for every scheme, because
        // nothing read from the record is used.
        buildMatchResultMap();
        // Inventory level is optional. Without it, invDimensionInfo and invLevelInfoId stay null,
        // so callers must check before using them.
        if (balanceInventoryScheme.getDynamicObject("invlevel") != null) {
            this.invDimensionInfo = new InvDimensionInfo(balanceInventoryScheme.getDynamicObject("invlevel").getDynamicObject("dimension"));
            this.invLevelInfoId = balanceInventoryScheme.getDynamicObject("invlevel").getLong("id");
        }

        // 空值匹配
        DynamicObjectCollection matchEntries = balanceInventoryScheme.getDynamicObjectCollection("matchentry");
        // Every match row adds to both lists, so index i in the demand list pairs with index i in
        // the supply list. Whatever value a row holds is added, which keeps the pairing intact.
        for (DynamicObject matchEntry : matchEntries) {
            demandNullMatchFields.add(matchEntry.getString("demandfieldkey"));
            supplyNullMatchFields.add(matchEntry.getString("supplyfieldkey"));
        }
    }

    /**
     * Keys are entry-field paths on the demand side and values are match-result field names; the
     * supply map uses the same key style for the supply side.
     */
    private void buildMatchResultMap(){
        demandMatchResultFieldMap.put("entryentity.balanceinvorg", "invorg");
        demandMatchResultFieldMap.put("entryentity.material", "materiel");
        demandMatchResultFieldMap.put("entryentity.auxpty", "auxpty");
        demandMatchResultFieldMap.put("entryentity.demandorg", "demandorg");
        demandMatchResultFieldMap.put("entryentity.biztype", "biztype");
        demandMatchResultFieldMap.put("entryentity.demandtype", "demandkind");
        demandMatchResultFieldMap.put("entryentity.baseunit", "baseunit");
        demandMatchResultFieldMap.put("entryentity.billtype", "demandbilltype");
        demandMatchResultFieldMap.put("entryentity.billnumber", "demandbillno");
        demandMatchResultFieldMap.put("entryentity.billdate", "demanddate");
        demandMatchResultFieldMap.put("entryentity.billid", "demandbillid");
        demandMatchResultFieldMap.put("entryentity.billentryid", "demandentryid");
        demandMatchResultFieldMap.put("entryentity.billentryseq", "demandbillseq");
        demandMatchResultFieldMap.put("entryentity.ownerid", "demandowner");
        demandMatchResultFieldMap.put("entryentity.ownertype", "demandownertype");
        demandMatchResultFieldMap.put("entryentity.demandqty", "previousbaseqty");
        demandMatchResultFieldMap.put("entryentity.demandqty", "demandbaseqty");
        
        
        supplyMatchResultFieldMap.put("entryentity.originbaseqty", "srcsupplybaseqty");
        supplyMatchResultFieldMap.put("entryentity.supplyorgunit", "supplyorg");
        supplyMatchResultFieldMap.put("entryentity.billtype", "supplybilltype");
        supplyMatchResultFieldMap.put("entryentity.billnumber", "supplybillno");
        supplyMatchResultFieldMap.put("entryentity.billid", "supplybillid");
        supplyMatchResultFieldMap.put("entryentity.billentryid", "supplybillentryid");
        supplyMatchResultFieldMap.put("entryentity.billentryseq", "supplybillseq");
        supplyMatchResultFieldMap.put("entryentity.material", "supplymateriel");
        supplyMatchResultFieldMap.put("entryentity.stock", "supplywarehouse");
        supplyMatchResultFieldMap.put("entryentity.stockindex", "supplylocation");
        supplyMatchResultFieldMap.put("entryentity.owner", "supplyowner");
        supplyMatchResultFieldMap.put("entryentity.owertype", "supplyownertype");
        supplyMatchResultFieldMap.put("entryentity.materialflexprops", "supplyauxpty");
        supplyMatchResultFieldMap.put("entryentity.stockorg", "supplyinvorg");
        supplyMatchResultFieldMap.put("entryentity.unit", "supplyunit");
        supplyMatchResultFieldMap.put("entryentity.assistunit", "supplyunit2nd");
        supplyMatchResultFieldMap.put("entryentity.stockstatus", "invstatus");
    }

    /**
     * 获取需求排序字段数组
     */
    private String[] getDemandOrder(DynamicObject balanceScheme){
        // Each priority row becomes one string: its field name, a space, then its sort type, so
        // field F with sort type T gives "F T". Rows keep their order, and no rows gives an empty
        // array, never null.
        DynamicObjectCollection demandOrderCol = balanceScheme.getDynamicObjectCollection("dempriorityentry");
        List<String> orderList = new ArrayList<>();
        for(DynamicObject demandOrderEntry : demandOrderCol){
            String demandOrderField = demandOrderEntry.getString("entrydemandlogo");
            String demandOrderType = demandOrderEntry.getString("sorttype");
            orderList.add(demandOrderField+ " " + demandOrderType);
        }

        return orderList.toArray(new String[0]);
    }

    /**
     * Returns the internal map itself, so changes a caller makes show up in this scheme; the other
     * collection getters behave the same way.
     */
    public Map<Long, SupplyPolicy> getSupplyPolicyMap() {
        return supplyPolicyMap;
    }
    
	public Map<Long, SupplyRelation> getSupplyRelationMap() {
		return supplyRelationMap;
	}

	public SupplyModel getSupplyModel() {
        return supplyModel;
    }

    public DemandModel getDemandModel() {
        return demandModel;
    }

    /**
     * 获取匹配结果是否自动审核
     * @return
     */
    public boolean isAutoAuditResult() {
        return autoAuditResult;
    }

    /**
     * 获取匹配结果是否自动下推
     * @return
     */
    public boolean isAutoPutResult() {
        return autoPutResult;
    }

    public String[] getDemandOrderArr() {
        return demandOrderArr;
    }

    public MatchDimension getMatchDimension() {
        return matchDimension;
    }

    public List<String> getSupplyDsList() {
        return supplyDsList;
    }

    public Map<String, String> getDemandDsMap() {
        return demandDsMap;
    }

    public DynamicObjectCollection getOutPutParamColl() {
        return outPutParamColl;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
    
    public Map<String, String> getDemandMatchResultFieldMap() {
        return demandMatchResultFieldMap;
    }
    
    public Map<String, String> getSupplyMatchResultFieldMap() {
        return supplyMatchResultFieldMap;
    }
    
    public InvDimensionInfo getInvDimensionInfo() {
        return invDimensionInfo;
    }
    
    public Map<String, InvLevelInfo> getSupplyInvLevelMap() {
        return supplyInvLevelMap;
    }

    public Long getBalanceOrgId() {
        return balanceOrgId;
    }

    public Long getInvLevelInfoId() {
        return invLevelInfoId;
    }
    
    public Map<String, InvLevelInfo> getDemandInvLevelMap() {
        return demandInvLevelMap;
    }

    public List<String> getDemandNullMatchFields() {
        return demandNullMatchFields;
    }

    public List<String> getSupplyNullMatchFields() {
        return supplyNullMatchFields;
    }
}
