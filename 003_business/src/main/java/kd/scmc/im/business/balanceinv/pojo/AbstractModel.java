/*
 * Wraps a balance-inventory data model record and turns its data source entries into what is
 * needed to query each source bill: field mappings in both directions, a filter, and SELECT
 * strings. The constructor indexes the entries by source bill number, and every other method takes
 * that number and reads the entry's "billfieldmap" and its "colsmap" rows. Mapping and formula
 * results are cached per entity on first call, so later changes to the record are not seen.
 * Formula variables are selected as "variable as variable_XX", the suffix
 * BillFormulaValueTransFunc uses to recover formula inputs.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class AbstractModel {

    /**
     * Maps a source bill number to its data source entry and is filled once by init. If two
     * entries share a source bill, only the later one is kept.
     */
    private Map<String, DynamicObject> dataSourceMap = new HashMap<>();

    /**
     * Per-entity caches, filled lazily by the two mapping getters and handed out as the live maps.
     */
    private Map<String, Map<String, String>> target2SourceMatchMap = new HashMap<>();

    private Map<String, Map<String, String>> source2TargetMatchMap = new HashMap<>();

    /**
     * Per-entity map from target field to formula expression, filled by getTargetExpressionMap.
     */
    private Map<String, Map<String, String>> targetFormulaMaps = new HashMap<>();

    public AbstractModel(DynamicObject dataModel) {
        init(dataModel);
    }

    /**
     * 初始化数据模型
     */
    private void init(DynamicObject dataModel) {

        // 初始化数据源
        DynamicObjectCollection dataSourceEntries = dataModel.getDynamicObjectCollection("entryentityds");
        for (DynamicObject dataSourceEntry : dataSourceEntries) {
            String entityNumber = dataSourceEntry.getDynamicObject("srcbillds").getString("number");
            dataSourceMap.put(entityNumber, dataSourceEntry);
        }
    }

    /**
     * 获取目标字段-源字段映射关系
     */
    public Map<String, String> getTarget2SourceFieldMap(String entityNumber) {
        // The cached instance is returned on every call, so a caller's changes to it affect later
        // lookups.
        if (target2SourceMatchMap.containsKey(entityNumber)) {
            return target2SourceMatchMap.get(entityNumber);
        }
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
        Map<String, String> target2SourceFieldMap = new HashMap<>();
        // 遍历目标-源字段
        for (DynamicObject matchField : matchFieldCol) {
            String sourceFiled = matchField.getString("sourcebillcol");
            String targetFiled = matchField.getString("targetobjcol");
            // Rows with an empty target are skipped. If two rows name the same target, the later
            // source wins.
            if (!StringUtils.isEmpty(targetFiled)) {
                target2SourceFieldMap.put(targetFiled, sourceFiled);
            }
        }
        target2SourceMatchMap.put(entityNumber, target2SourceFieldMap);
        return target2SourceFieldMap;
    }



    /**
     * 通过实体编码获取所有目标字段
     */
    public Set<String> getTargetFields(String entityNum){
        // Not cached, and unlike getTarget2SourceFieldMap, rows with an empty target are not
        // filtered out.
        Set<String> fieldSet =new HashSet<>();
        DynamicObject dataSource = dataSourceMap.get(entityNum);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
        for (DynamicObject matchField : matchFieldCol) {
            fieldSet.add(matchField.getString("targetobjcol"));
        }
        return fieldSet;
    }

    /**
     * 获取源字段-目标字段映射关系
     */
    public Map<String, String> getSource2TargetFieldMap(String entityNumber) {
        if (source2TargetMatchMap.containsKey(entityNumber)) {
            return source2TargetMatchMap.get(entityNumber);
        }
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
        Map<String, String> source2TargetFieldMap = new HashMap<>();
        // 遍历目标-源字段
        for (DynamicObject matchField : matchFieldCol) {
            String sourceFiled = matchField.getString("sourcebillcol");
            String targetFiled = matchField.getString("targetobjcol");
            // Rows without a source are skipped. A target fed by several sources appears once
            // under each source key.
            if (!StringUtils.isEmpty(sourceFiled)) {
                source2TargetFieldMap.put(sourceFiled, targetFiled);
            }
        }
        source2TargetMatchMap.put(entityNumber, source2TargetFieldMap);
        return source2TargetFieldMap;
    }

    /**
     * 获取数据过滤器
     */
    public QFilter getDataSourceFilter(String entityNumber) {
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        String filterJson = dataSource.getString("filtervalueds");
        // When no filter is configured, callers get null rather than an empty filter.
        if (StringUtils.isEmpty(filterJson)) {
            return null;
        }
        // The filter JSON is deserialized and built against the entity's metadata so that its
        // field names resolve into a QFilter.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }


    /**
     * 获取匹配字段SELECT查询串salesorder.id as entryentity.billid,salesorder.rowid as entryentity.billrowid
     */
    public String getMatchSelector(String entityNumber) {
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
        StringBuilder selectorBuilder = new StringBuilder();
        // 记录已映射的目标字段，用于判断是否需要补充flexmetricid
        Set<String> targetFieldSet = new HashSet<>(colsMap.size());

        // 构建必须的查询字段
        for (DynamicObject colMap : colsMap) {
            String targetField = colMap.getString("targetobjcol");
            String sourceField = colMap.getString("sourcebillcol");
            targetFieldSet.add(targetField);
            if (StringUtils.isEmpty(sourceField)) {
                // A target without a source is still selected as an empty string constant, so
                // every mapped target column exists in the result.
                sourceField = "''";
            }
            // 语句开头不需要逗号分隔
            if (selectorBuilder.length() > 0) {
                selectorBuilder.append(",");
            }
            selectorBuilder.append(sourceField).append(" as ").append(targetField);
        }

        // 公式中提取出字段作为select
        Map<String, String> targetExpressionMap = getTargetExpressionMap(entityNumber);
        Set<String> formulaSelector = new HashSet<>();
        // The set removes variables shared by several formulas. Its iteration order is
        // unspecified, which only affects column order.
        for (String expression : targetExpressionMap.values()) {
            String[] variables = FormulaEngine.extractVariables(expression);
            for (String variable : variables) {
                formulaSelector.add(variable + " as " + variable + "_XX");
            }
        }
        if(!formulaSelector.isEmpty()){
            if (selectorBuilder.length() > 0) {
                selectorBuilder.append(",");
            }
            selectorBuilder.append(String.join(",", formulaSelector));
        }
        //如果没有flexmetric字段，补充''值
        if(!targetFieldSet.contains("entryentity.flexmetricid")){
            selectorBuilder.append(",''").append(" as ").append("entryentity.flexmetricid");
        }

        // 补充单据实体标识
        if (selectorBuilder.length() > 0) {
            selectorBuilder.append(",");
        }
        // Example: for entity X, the colsmap rows billno→entryentity.billno and (no
        // source)→entryentity.qty give "billno as entryentity.billno,'' as entryentity.qty,'' as
        // entryentity.flexmetricid,'X' as entryentity.billentity".
        selectorBuilder.append("'").append(entityNumber).append("'")
                .append(" as ").append("entryentity.billentity");
        return selectorBuilder.toString();
    }

    /**
     * 生成目标字段表达式键值对
     */
    public Map<String, String> getTargetExpressionMap(String entityNum) {
        // An already-built map, even an empty one, is served from the cache.
        if (targetFormulaMaps.get(entityNum) != null) {
            return targetFormulaMaps.get(entityNum);
        }
        DynamicObject dataSource = dataSourceMap.get(entityNum);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
        Map<String, String> targetExpressionMap = new HashMap<>();
        // 公式字段配置
        for (DynamicObject colMap : colsMap) {
            String targetField = colMap.getString("targetobjcol");
            String formula = colMap.getString("formula_tag");
            // Only rows with a formula and selectvalue "1" count. The formula JSON is parsed as a
            // CRCondition and only its expression is kept.
            if (!StringUtils.isEmpty(formula) && colMap.get("selectvalue").equals("1")) {
                CRCondition crCondition = SerializationUtils.fromJsonString(formula, CRCondition.class);
                targetExpressionMap.put(targetField, crCondition.getExpression());
            }
        }
        targetFormulaMaps.put(entityNum, targetExpressionMap);

        return targetFormulaMaps.get(entityNum);
    }

    /**
     * 获取目标字段对应查询信息
     */
    public String getFieldSelector(String entityNum, String field) {
        StringBuilder selector = new StringBuilder();
        // 字段映射获取 目标字段 = 源字段
        String entryIdField = getTarget2SourceFieldMap(entityNum).get(field);
        if (StringUtils.isEmpty(entryIdField)) {
            entryIdField = "''";
        }
        selector.append(entryIdField).append(" as ").append(field);

        // 字段公式获取
        String entryIdExpression = getTargetExpressionMap(entityNum).get(field);
        if (!StringUtils.isEmpty(entryIdExpression)) {
            String[] variables = FormulaEngine.extractVariables(entryIdExpression);
            // 公式变量查询加上_XX字段标记，便于后续识别
            for (String variable : variables) {
                selector.append(",");
                selector.append(variable).append(" as ").append(variable).append("_XX");
            }
        }
        return selector.toString();
    }

    /**
     * 获取字段映射对象
     */
    public DynamicObject getBillFiledMap(String entityNumber) {
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        return dataSource.getDynamicObject("billfieldmap");
    }


    /**
     * These getters return the internal maps, including the caches, so callers share them and can
     * change them.
     */
    public Map<String, DynamicObject> getDataSourceMap() {
        return dataSourceMap;
    }

    public Map<String, Map<String, String>> getTarget2SourceMatchMap() {
        return target2SourceMatchMap;
    }

    public Map<String, Map<String, String>> getSource2TargetMatchMap() {
        return source2TargetMatchMap;
    }
}
