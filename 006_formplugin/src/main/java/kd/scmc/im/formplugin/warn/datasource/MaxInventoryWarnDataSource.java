/*
 * Supplies the data for a maximum-inventory early warning. getData filters inventory balances by
 * the rule's custom conditions and inner-joins them with the material inventory settings that have
 * the max-inventory alert on. It keeps only rows whose available base quantity exceeds the
 * configured maximum. buildWarnParam reads the joined set twice: first through a copy, to gather
 * org and material ids for one batch load in getDynamicObjectMap, then again to build
 * im_shelflifewarnparam objects. Single and merged messages take their field tree from that same
 * entity, so templates can name the fields set here.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.helper.InvaccDataSetHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.formplugin.warn.WarnHelper;

public class MaxInventoryWarnDataSource implements IEarlyWarnDataSource {
    private static final Log log = LogFactory.getLog(MaxInventoryWarnDataSource.class);
    /**
     * Passed to WarnHelper.queryInvInfoByOrg as the algorithm key for the material settings query.
     */
    private static final String algoKey = MaxInventoryWarnDataSource.class.getName();
    private static final String FUSEORGID = "FUSEORGID";
    private static final String FDATAID = "FDATAID";

    @Override
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
    	return null;
  
    }



	/**
	 * 
	 * @param dataSource         当前数据源标识
	 * @param filterList         工具设置的基础条件过滤
	 * @param earlyWarnContext   预警规则合并对象
	 * @return                   returnDataCollection     最大库存预警的预警数据
 
	 */
    @Override
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext earlyWarnContext) {
    	
    	//用于初始化预警插件中的returnDataCollection，作为返回数据集合
       DynamicObjectCollection returnDataCollection = new DynamicObjectCollection();
       try {
    	   
    	   //customFilter：根据自定义预警条件构造的过滤条件
           QFilter customFilter = WarnHelper.buildQFilter(earlyWarnContext.getCustomConditionDataMap(), 
                   MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));
           
           //invAccs：根据customFilter查出的库存余额数据
           DataSet invAccs = InvaccDataSetHelper.queryInvAccs(customFilter);
          
           //若invAccs为空就直接返回returnDataCollection
           if(invAccs.copy().isEmpty()) {
           return returnDataCollection;
           }
           
           //查询已审核且启用最大库存预警的物料库存信息
           DataSet materialInvInfos = getMaterialInventoryInfos(invAccs.copy());

           // These are the columns kept from the join. setShelfLifeWarnDynamicObject later reads
           // org, material, avbbaseqty and maxinvqty by exactly these names, so renaming one here
           // breaks that lookup.
           List<String> selectorSet = new ArrayList<>(16);
           selectorSet.add("ismaxinvalert");
           selectorSet.add("maxinvqty");
           selectorSet.add("org");
           selectorSet.add("material");
           selectorSet.add("avbbaseqty");

           // Inner join: a balance row survives only when its material matches a masterid and its
           // org matches a useorgid in the settings set. Balances without a matching setting drop
           // out. A material with several balance rows in one org yields several joined rows.
           DataSet result = invAccs.join(materialInvInfos, JoinType.INNER)
                   .on("material","masterid").on("org", "useorgid")
                   .select(selectorSet.toArray(new String[0]))
                   .finish();
           // 根据数据集拼装DynamicObject,然后插入collection，用于最大库存预警的预警归集
           returnDataCollection = buildWarnParam(result);
           return returnDataCollection;

       }catch (Exception e) {
           // The exception is logged and then rethrown unchanged, so the caller running the
           // warning still sees the failure.
           log.error(e);
           throw e;
       }
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String dataSource) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String dataSource) {
        PropTreeBuildOption  option=new PropTreeBuildOption();
        // Turning off physics-only means the tree is not limited to stored fields of the entity.
        option.setOnlyPhysicsField(false);
        MainEntityType entity = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        Object root = FormTreeBuilder.buildDynamicPropertyTree(entity, option);
        ((TreeNode)root).setIsOpened(true);
        return (TreeNode) root;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String dataSource) {
        // Merged messages offer the same field tree as single messages.
        return getSingleMessageFieldTree(dataSource);
    }

    
    
    /**
     * 根据数据集materialInvInfos拼装DynamicObject,然后插入collection，用于最大库存预警的预警归集
     * 
     * @param materialInvInfos
     * @return collection
     */
    
    private DynamicObjectCollection buildWarnParam(DataSet materialInvInfos){
    	
        // The first pass reads a copy, so materialInvInfos is still unread for the second loop
        // below.
        DataSet copyDateSet = materialInvInfos.copy();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObjectCollection collection = new DynamicObjectCollection(mainEntityType,null,new ArrayList<>(16));
        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
        
        Map<Object, List<Object>> params = new HashMap<>();

        Object org = "";
        Object material = "";
        List<Object> orgIds = new ArrayList<>(16);
        List<Object> materialIds = new ArrayList<>(16);
        
        // Adds one org id and one material id per joined row. Duplicates are kept as they come:
        // three rows for one material add its id three times.
        while (copyDateSet.hasNext()){
        	
            Row resultRow = copyDateSet.next();
            org = resultRow.get("org");
            material = resultRow.get("material");
            orgIds.add(org);
            materialIds.add(material);
        }

        params.put("orgIds", orgIds);
        params.put("materialIds", materialIds);

        // Loading all orgs and materials once here spares the second pass a lookup per row.
        Map<String, Map<Object, DynamicObject>> map =  getDynamicObjectMap(params);

        // Rows that do not exceed the maximum come back as null and are skipped, so the result can
        // be empty even when the join had rows.
        while (materialInvInfos.hasNext()){
        	
            Row resultRow = materialInvInfos.next();
            shelfLifeWarnParam = setShelfLifeWarnDynamicObject(resultRow, map);
            if (null != shelfLifeWarnParam ) {
                collection.add(shelfLifeWarnParam);

            }

        }
        
        return collection;

    }
    
    
    
    /**
     * Loads the listed orgs from bos_org and materials from bd_material with name, number and id.
     * It indexes each by primary key under the keys org and material. An id with no loaded record
     * simply gets no entry.
     */
    private Map<String, Map<Object, DynamicObject>> getDynamicObjectMap(Map<Object, List<Object>> params){
    	
    	Map<String, Map<Object, DynamicObject>> map = new HashMap<>();
        Map<Object, DynamicObject> orgMap = new HashMap<>(16);
        Map<Object, DynamicObject> materialMap = new HashMap<>(16);

        List<Object> orgIds = params.get("orgIds");
        List<Object> materialIds = params.get("materialIds");
        //在这里 通过组织id 和物料id的记录去构造QFilter 去加载组织和物料的数据包，用来拼装下面的结果

        QFilter orgFilter = new QFilter("id", "in", orgIds);
        QFilter materialFilter = new QFilter("id", "in", materialIds);

        DynamicObject[] bosOrgs = BusinessDataServiceHelper.load("bos_org", "name,number,id", orgFilter.toArray());
        DynamicObject[] materialOrgs = BusinessDataServiceHelper.load("bd_material", "name,number,id", materialFilter.toArray());

        for(DynamicObject org : bosOrgs) {

            orgMap.put(org.getPkValue(), org);
        }
        for (DynamicObject material : materialOrgs){
            materialMap.put(material.getPkValue(), material);
        }

        map.put("org", orgMap);
        map.put("material",materialMap);
        
        return map;
  
    }
    
    /**
     * 需要预警时返回预警参数对象，否则返回null
     */
    private DynamicObject setShelfLifeWarnDynamicObject(Row resultRow, Map<String,Map<Object, DynamicObject>> map){
        // Reads org, material, available quantity and maximum from the joined row and builds a
        // parameter object only when getIsWarning is true. For example, available 120 against
        // maximum 100 gives an object, while 100 against 100 gives null.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);

        Object org = resultRow.get("org");
        Object material = resultRow.get("material");
        BigDecimal avbbaseqty = resultRow.getBigDecimal("avbbaseqty");
        BigDecimal maxinvqty = resultRow.getBigDecimal("maxinvqty");
        Boolean isMaxWarning = getIsWarning(maxinvqty, avbbaseqty);
        if (isMaxWarning){
            shelfLifeWarnParam = getShelfLifeWarnDynamicObject(org, material, avbbaseqty, maxinvqty, map);
        }else {
            shelfLifeWarnParam = null;
        }

        return shelfLifeWarnParam;

    }
    
    
  
    
    
    
    /**
     * 根据组织、物料、可用数量和预警数量构造预警参数对象
     */
    private DynamicObject getShelfLifeWarnDynamicObject(Object orgId, Object materialId, BigDecimal avbbaseqty, BigDecimal warnQty, Map<String,Map<Object, DynamicObject>> map){
    
    	// The org and material references are set only when found in the maps from
    	// getDynamicObjectMap. A missing record leaves that field unset, while the quantities and
    	// id are still filled. Here warnQty carries the configured maximum.
    	MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
        
       
        Map<Object, DynamicObject> orgMap = map .get("org");
        DynamicObject orgDynamicObject = orgMap .get(orgId);
        if (null != orgDynamicObject){
            shelfLifeWarnParam.set("org",orgDynamicObject);
        }
       
        Map<Object, DynamicObject> materialMap = map .get("material");
        DynamicObject materialDynamicObject = materialMap .get(materialId);
        if (null != materialDynamicObject){
            shelfLifeWarnParam.set("material",materialDynamicObject);
        }

        shelfLifeWarnParam.set("avbbaseqty",avbbaseqty);
        shelfLifeWarnParam.set("warnqty",warnQty);
        // 以物料id作为预警数据的id
        shelfLifeWarnParam.set("id",materialId);
        return shelfLifeWarnParam;

    }

    /**
     * 判断是否需要预警的逻辑
     * @return 判断是否需要预警
     */
    private Boolean getIsWarning(BigDecimal warnqty, BigDecimal avbbaseqty){
    	//若avbbaseqty（可用基本单位数量）大于warnqty（最大库存），则ismaxwarning（是否需要预警）为true
    	//若avbbaseqty（可用基本单位数量）小于warnqty（最大库存），则ismaxwarning（是否需要预警）为false
        Boolean ismaxwarning = Boolean.FALSE;
        // The comparison is strict, so equal quantities raise no warning. compareTo ignores scale,
        // so 100.00 and 100 count as equal. Both values must be non-null for compareTo.
        if (avbbaseqty.compareTo(warnqty) > 0) {
            ismaxwarning = Boolean.TRUE;
        }
      return ismaxwarning;
        
    }

    /**
     * Selects the alert flag, maximum, id and masterid of settings with status C and the
     * max-inventory flag set. WarnHelper.queryInvInfoByOrg then runs that query against the given
     * balance set.
     */
    private DataSet getMaterialInventoryInfos(DataSet invAccs){
        List<String> selectorSet = new ArrayList<>(16);
        selectorSet.add("ismaxinvalert");
        selectorSet.add("maxinvqty");

        QFilter qFilter = new QFilter("status", "=", "C");
        QFilter warnFilter = new QFilter("ismaxinvalert", "=", "1");
        qFilter.and(warnFilter);
        selectorSet.add("id");
        selectorSet.add("masterid");

        DataSet materialInvInfo = WarnHelper.queryInvInfoByOrg(algoKey,String.join(",",selectorSet),qFilter,invAccs);

        return materialInvInfo;

    }


    

}
