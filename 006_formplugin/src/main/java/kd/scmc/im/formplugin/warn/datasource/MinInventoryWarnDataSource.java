/*
 * Supplies the data for a minimum-inventory early warning. Inventory balances matching the rule's
 * custom conditions are inner-joined with the material inventory settings that have the
 * min-inventory alert on. Only rows whose available base quantity falls below the configured
 * minimum are kept. The joined set is walked twice: a copy first yields the org and material ids
 * that getDynamicObjectMap loads in one batch, and then each row becomes an im_shelflifewarnparam
 * object carrying those references, the available quantity and the minimum as warnqty. Both
 * message field trees come from that entity.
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

public class MinInventoryWarnDataSource implements IEarlyWarnDataSource {

    private static final Log log = LogFactory.getLog(MinInventoryWarnDataSource.class);

    /**
     * Algorithm key handed to WarnHelper.queryInvInfoByOrg for the material settings query.
     */
    private static final String algoKey = MinInventoryWarnDataSource.class.getName();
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
     * @return                   returnDataCollection     最小库存预警的预警数据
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

          
            //查询已审核且启用最小库存预警的物料库存信息

            DataSet materialInvInfos = getMaterialInventoryInfos(invAccs.copy());
            // These column names must match what setShelfLifeWarnDynamicObject reads: org,
            // material, avbbaseqty and mininvqty.
            List<String> selectorSet = new ArrayList<>();
            selectorSet.add("ismininvalert");
            selectorSet.add("mininvqty");
            selectorSet.add("org");
            selectorSet.add("material");
            selectorSet.add("avbbaseqty");
            
            // A balance row is kept only if its material equals a masterid and its org equals a
            // useorgid in the settings set. Balances lacking an enabled setting are dropped, and
            // each matching balance row gives its own joined row.
            DataSet result = invAccs.join(materialInvInfos, JoinType.INNER)
                    .on("material","masterid").on("org", "useorgid")
                    .select(selectorSet.toArray(new String[0]))
                    .finish();

            // 根据数据集拼装DynamicObject,然后插入collection，用于最小库存预警的预警归集
            returnDataCollection = buildWarnParam(result);

            return returnDataCollection;
        } catch (Exception ex) {
            // The error is logged and then rethrown unchanged, so the warning run still fails
            // visibly.
            log.error(ex);
            throw ex;
        }
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String dataSource) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String dataSource) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        // Non-physical fields are included, so the message field tree is not limited to stored
        // fields.
        option.setOnlyPhysicsField(false);

        MainEntityType entity = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");

        TreeNode forLifeTn = (TreeNode) FormTreeBuilder.buildDynamicPropertyTree(entity, option);
        forLifeTn.setIsOpened(true);

        return forLifeTn;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String dataSource) {
        // Merged messages reuse the single-message field tree.
        return getSingleMessageFieldTree(dataSource);
    }
    
    /**
     * 根据数据集materialInvInfos拼装DynamicObject,然后插入collection，用于最小库存预警的预警归集
     * 
     * @param materialInvInfos
     * @return collection
     */
    private DynamicObjectCollection buildWarnParam(DataSet materialInvInfos) {
        // The copy is consumed by the id-gathering loop, which leaves materialInvInfos unread for
        // the build loop.
        DataSet copyDateSet = materialInvInfos.copy();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObjectCollection collection = new DynamicObjectCollection(mainEntityType,null,new ArrayList(16));

        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
        Map<Object, List<Object>> params = new HashMap<>();

        Object org = "";
        Object material = "";
        List<Object> orgIds = new ArrayList<>(16);
        List<Object> materialIds = new ArrayList<>(16);
        // Collects one org id and one material id per row, repeats included.
        while (copyDateSet.hasNext()){
            Row resultRow = copyDateSet.next();
            org = resultRow.get("org");
            material = resultRow.get("material");
            orgIds.add(org);
            materialIds.add(material);
        }
        params.put("orgIds", orgIds);
        params.put("materialIds", materialIds);

        // Orgs and materials are fetched once for all rows rather than once per row.
        Map<String, Map<Object, DynamicObject>> map = getDynamicObjectMap(params);

        // A row whose quantity is not below the minimum returns null and is left out, so an empty
        // collection is possible even after a non-empty join.
        while (materialInvInfos.hasNext()){
            Row resultRow = materialInvInfos.next();
            shelfLifeWarnParam = setShelfLifeWarnDynamicObject(resultRow, map);
            if(null != shelfLifeWarnParam){
                collection.add(shelfLifeWarnParam);

            }

        }
        return collection;
    }

    /**
     * Loads orgs from bos_org and materials from bd_material by the gathered ids, keeping name,
     * number and id. The results are returned as two maps keyed by primary key, under org and
     * material. Ids with no record have no entry.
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

    private DynamicObject setShelfLifeWarnDynamicObject(Row resultRow, Map<String,Map<Object, DynamicObject>> map){

        // A parameter object is built only when getIsWarning reports a shortfall. For example,
        // available 30 against minimum 50 warns, while 50 against 50 returns null.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);

        Object org = resultRow.get("org");
        Object material = resultRow.get("material");
        BigDecimal avbbaseqty = resultRow.getBigDecimal("avbbaseqty");
        BigDecimal mininvqty = resultRow.getBigDecimal("mininvqty");
        Boolean isMinWarning = getIsWarning(mininvqty, avbbaseqty);

        if(isMinWarning){
            shelfLifeWarnParam = getShelfLifeWarnDynamicObject(org, material, avbbaseqty, mininvqty, map);

        }else {
            shelfLifeWarnParam = null;
        }

        return shelfLifeWarnParam;

    }

    /**
     * 根据组织、物料、可用数量和预警数量构造预警参数对象
     */
    private DynamicObject getShelfLifeWarnDynamicObject(Object orgId, Object materialId, BigDecimal avbbaseqty, BigDecimal warnQty, Map<String,Map<Object, DynamicObject>> map){

        // References found in the org and material maps are set. When one is missing, that field
        // stays unset, but the quantities and id are filled anyway. warnQty holds the configured
        // minimum here.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
        Map<Object, DynamicObject> orgMap = map .get("org");
        DynamicObject orgDynamicObject = orgMap .get(orgId);

        if(null != orgDynamicObject){
            shelfLifeWarnParam.set("org",orgDynamicObject);
        }

        Map<Object, DynamicObject> materialMap = map .get("material");
        DynamicObject materialDynamicObject = materialMap .get(materialId);

        if(null != materialDynamicObject){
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
     * 
     * @return 判断是否需要预警
     */
    private Boolean getIsWarning(BigDecimal warnqty, BigDecimal avbbaseqty) {
       //若avbbaseqty（可用基本单位数量）小于warnqty（最小库存），则warn（是否需要预警）为true   	
    	//若avbbaseqty（可用基本单位数量）大于warnqty（最小库存），则warn（是否需要预警）为false  
        Boolean warn = Boolean.FALSE;
        // The comparison is strict, so a quantity equal to the minimum does not warn. compareTo
        // ignores scale, so 50.0 equals 50. Both values must be non-null.
        if(avbbaseqty.compareTo(warnqty) < 0){
            warn = Boolean.TRUE;
        }

        return warn;

    }

    private DataSet getMaterialInventoryInfos(DataSet invAccs){

        List<String> selectorSet = new ArrayList<>();
        selectorSet.add("ismininvalert");
        selectorSet.add("mininvqty");
        selectorSet.add("id");
        selectorSet.add("masterid");
        QFilter qFilter = new QFilter("status", "=", "C");
        QFilter warnFilter = new QFilter("ismininvalert", "=", "1");
        qFilter.and(warnFilter);
        // Queries settings with status C and the min-inventory flag set, selecting the flag,
        // minimum, id and masterid. WarnHelper.queryInvInfoByOrg runs the query against the
        // supplied balance set.
        DataSet materialInvInfo = WarnHelper.queryInvInfoByOrg(algoKey,String.join(",",selectorSet),qFilter,invAccs);

        return materialInvInfo;

    }

}
