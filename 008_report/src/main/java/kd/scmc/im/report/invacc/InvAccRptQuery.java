/*
 * Builds the rows of an inventory balance report. The query method collects database filters from
 * the report filter panel, reads the balance table and left-joins it onto the material data set.
 * It then filters that result by material group, owner and keeper, adds available and reserved
 * quantities, sorts it, applies the quantity filters and appends one total row. The head filters
 * are read in three places: buildHeadFilters and addNullFilter turn them into database filters,
 * while filterMaterialGroup and getQtyFilter filter the in-memory DataSet. Reserved quantities are
 * only merged when the supply chain parameter is on, and the available quantities are then
 * recomputed from those merged totals.
 */
package kd.scmc.im.report.invacc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.AuxptyFilterHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.report.common.ReportCommonFilterOrChangeOp;
import kd.scmc.im.report.helper.ReportGeneralOpHelper;
import kd.scmc.sbs.business.reservation.ReserveHelper;

public class InvAccRptQuery extends AbstractReportListDataPlugin {

    /**
     * Key passed to QueryServiceHelper.queryDataSet for the balance table read; it is the fully
     * qualified class name.
     */
    private String algoKey = this.getClass().getName();

    private static Log logger=LogFactory.getLog(InvAccRptQuery.class);
    
    /**
     * Head filter properties on these fields point at referenced records, so rebuildFilter
     * rewrites them to compare the ".name" sub-field, for example "warehouse" becomes
     * "warehouse.name".
     */
    protected static final List<String> fieldList = Arrays.asList("warehouse", "invstatus", "invtype", "unit","baseunit", "org");

    /**
     * Head filters on these properties are resolved to record ids by addNullFilter, which loads
     * the records by name, because the balance table stores only the reference.
     */
    protected static final List<String> idList = Arrays.asList("location", "project", "unit2nd");

    /**
     * Quantity properties are dropped from the database filters and applied later by getQtyFilter
     * as a DataSet filter string; some of them, such as avbbaseqty, only exist after the available
     * and reserved quantities are calculated.
     */
    protected static final List<String> qtyFieldList = Arrays.asList("qty", "baseqty", "qty2nd", "avbbtndqty", "reserveunit2ndqty", "avbbaseqty", "reservoeqty", "avbbqty", "reserveqty");

    /**
     * Trailing sort keys added after any user sort; the "A" (by organization) view and the other
     * views both end up sorted by org, then owner.
     */
    protected final static String[] defaultOrderOrg = new String[]{"org", "owner"};

    protected final static String[] defaultOrderOwner = new String[]{"org", "owner"};
    
    /**
     * A left join leaves spbaseqty, spqty and spqty2nd null for balance rows that have no reserve
     * rows; these expressions turn those nulls into 0 so the additions in calReverseQty give a
     * number.
     */
    private static final String[] RESERVE_SP_FIELDS = new String[] { "case when spbaseqty is null then 0 else spbaseqty end as spbaseqty", "case when spqty is null then 0 else spqty end as spqty", "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd" };
	
    /**
     * Column in msmod_reserve_bal_sp that holds the balance row id, joined to the balance "id"
     * column.
     */
    private static final String FILED_INVID="invid";
    
    /**
     * Runs the report for one request: the database filter, then the material join, then the
     * in-memory filters, then reserve and available quantities, sorting, quantity filters and the
     * total row. The order matters because the quantity filter refers to computed columns and the
     * total row must be summed from rows that are already filtered.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        List<QFilter> qFilters = new ArrayList<>();
        // radiogroupfield selects the org control to read: "A" uses multiorghead and requires the
        // selection; "B" (by owner) and "C" (by keeper) allow an empty selection to fall back to
        // orgIdsString. Any other value leaves qFilters empty, so only the head and auxiliary
        // filters apply.
        if ("A".equals(filterInfo.getString("radiogroupfield"))) {
            String orgLogo = "multiorghead";
            qFilters = buildInvAccPartFilter(queryParam, filterInfo, orgLogo, true);
        } else if ("B".equals(filterInfo.getString("radiogroupfield"))) {
            //按所有者汇总
            String orgLogo = "multiorgheadbyowner";
            qFilters = buildInvAccPartFilter(queryParam, filterInfo, orgLogo, false);
        } else if ("C".equals(filterInfo.getString("radiogroupfield"))) {
            //按保管者汇总
            String orgLogo = "multiorgheadbykeeper";
            qFilters = buildInvAccPartFilter(queryParam, filterInfo, orgLogo, false);
        }
        // buildHeadFilters works on a copy of the head filter list, removing entries and renaming
        // properties; filterMaterialGroup and getQtyFilter read the full list later.
        List<QFilter> headFilters = buildHeadFilters(queryParam);
        // Head filters that passed buildHeadFilters are converted here; those on location, project
        // and unit2nd become id filters, and filters that match no record are dropped.
        List<QFilter> addNullFilter = addNullFilter(headFilters);
        if (addNullFilter.size() != 0) {
            qFilters.addAll(addNullFilter);
        }
        // Adds filters on auxiliary properties that are built from the query parameter by
        // AuxptyFilterHelper.
        List<QFilter> auxptyFilter = AuxptyFilterHelper.buildAuxptyFilter(queryParam);
        if (null != auxptyFilter && !auxptyFilter.isEmpty()) {
            qFilters.addAll(auxptyFilter);
        }
        //查询余额表
        DataSet invAccDataSet = QueryServiceHelper.queryDataSet(algoKey, InvAccConst.getBalTb(), String.join(",", buildSelectorAcc()), qFilters.toArray(new QFilter[qFilters.size()]), "");
        DataSet materialRelatedDataSet = ReportCommonFilterOrChangeOp.getClassifiedMaterialDataSet(filterInfo, true);
        // The classified material set is on the left, so materials with no balance row still come
        // out, but with null balance columns; the result keeps every balance column plus group,
        // groupname and materialtype.
        invAccDataSet = materialRelatedDataSet
                .leftJoin(invAccDataSet)
                .on("material", "material")
                .select(ReportGeneralOpHelper.addFileds(getDataSetFieldArray(invAccDataSet), "group", "groupname", "materialtype")).finish();
        // Removes the rows the left join created for materials without any balance, because they
        // carry a null org.
        invAccDataSet = invAccDataSet.filter("org is not null");
        invAccDataSet = filterMaterialGroup(invAccDataSet, queryParam);
        invAccDataSet = ReportCommonFilterOrChangeOp.filterOwner(filterInfo, invAccDataSet);
        invAccDataSet = ReportCommonFilterOrChangeOp.filterKeeper(filterInfo, invAccDataSet);

        // 计算可用库存
        invAccDataSet = ReserveHelper.getAvbbaseqty(invAccDataSet);
        // 计算保留量
        invAccDataSet = mergeReserveQty(invAccDataSet);
        //排序
        String sortInfo = queryParam.getSortInfo();
        // Orders the rows before the total row is added, so the total stays after the sorted
        // detail rows.
        invAccDataSet = invAccDataSet.orderBy(orderByMultiorgQuery(filterInfo, sortInfo));
        //按数量字段过滤
        String qtyFilterString = getQtyFilter(queryParam);
        // An empty string means the head filters held no quantity condition, and the DataSet
        // filter is skipped.
        if (!"".equals(qtyFilterString)) {
            invAccDataSet = invAccDataSet.filter(qtyFilterString);
        }
        //合计行
        invAccDataSet = invAccDataSet.union(getSumData(invAccDataSet));
        return invAccDataSet;
    }

    //过滤物料分组，按物料分组名称过滤
    private DataSet filterMaterialGroup(DataSet dataSet, ReportQueryParam queryParam) {
        // The full head filter list: buildHeadFilters removed the "group" entry from its own copy.
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        for (QFilter filter : headFilters) {
            String property = filter.getProperty();
            if (!"group".equals(property)) {
                continue;
            }
            String cp = filter.getCP();
            String str;
            if ("is null".equals(cp)) {
                str = new QFilter(property, "=", 0).toString();
                dataSet = dataSet.filter(str);
                break;
            } else if ("is not null".equals(cp)) {
                str = new QFilter(property, "!=", 0).toString();
                dataSet = dataSet.filter(str);
                break;
            } else {
                property = "groupname";
                filter.__setProperty(property);
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter netFilter = nest.getFilter();
                    netFilter.__setProperty(property);
                }
            }
            String filterStr = filter.toString();
            // A filter that renders as an empty string is skipped, and the loop moves on to any
            // later "group" filter.
            if (null != filterStr && !"".equals(filterStr.trim())) {
                dataSet = dataSet.filter(filterStr);
                break;
            }
        }
        return dataSet;
    }

    //将仓位、项目、辅助单位的过滤条件转换为按id过滤
    private List<QFilter> addNullFilter(List<QFilter> headFilters) {
        // Returns a new list in which filters on idList properties are rewritten and all other
        // filters are passed through unchanged.
        List<QFilter> addNullFilter = new ArrayList<QFilter>(headFilters.size());
        for (QFilter filter : headFilters) {
            String property = filter.getProperty();
            String cp = filter.getCP();
            if (idList.contains(property)) {
                if (cp.equals("is null")) {
                    addNullFilter.add(new QFilter(property, "=", Integer.valueOf(0)));
                } else if (cp.equals("is not null")) {
                    addNullFilter.add(new QFilter(property, "!=", Integer.valueOf(0)));
                } else {
                    // Like comparisons cannot be resolved to a fixed id list, so they are put on
                    // the referenced record's name instead, for example project.name like the
                    // entered text.
                    if (cp.contains("like")) {
                        addNullFilter.add(new QFilter(property + ".name", cp, filter.getValue()));
                    } else {
                        // Percent signs are stripped so that an equality lookup on the name uses
                        // the bare text the user typed.
                        Object value = filter.getValue();
                        if (value instanceof String) {
                            value = ((String) value).replace("%", "");
                        }
                        QFilter nameFilter = new QFilter("name", "=", value);
                        String entityName = getEntity(property);
                        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityName, "id,name", nameFilter.toArray());
                        if (null != dyns && dyns.length != 0) {
                            List<Object> dynIds = getIds(dyns);
                            if (dynIds.isEmpty()) {
                                continue;
                            }
                            logger.info(value + "InvAccRptQuery--------------过滤出来的id:" + dynIds.toString());
                            // Several records can share one name, so "=" and "!=" are widened to
                            // "in" and "not in"; for example location = "A1" that matches ids 11
                            // and 12 becomes location in (11, 12). Other operators keep their form
                            // and receive the list as the value.
                            if (dynIds.size() > 1) {
                                if (cp.equals("=")) {
                                    cp = "in";
                                } else if (cp.equals("!=")) {
                                    cp = "not in";
                                }
                            }
                            addNullFilter.add(new QFilter(property, cp, dynIds));
                        }
                    }
                }
            } else {
                addNullFilter.add(filter);
            }
        }
        return addNullFilter;
    }

    /**
     * Collects the primary key of each loaded record, in load order.
     */
    private List<Object> getIds(DynamicObject[] dyns) {
        List<Object> dynIds = new ArrayList<Object>(dyns.length);
        for (DynamicObject dyn : dyns) {
            dynIds.add(dyn.getPkValue());
        }
        return dynIds;
    }

    /**
     * Maps an idList property to the entity that is searched by name; any other property gives an
     * empty entity name.
     */
    private String getEntity(String property) {
        String entityName = "";
        switch (property) {
            case "location":
                entityName = "bd_location";
                break;
            case "project":
                entityName = "bd_project";
                break;
            case "unit2nd":
                entityName = "bd_measureunits";
                break;
        }
        return entityName;
    }

    /**
     * Turns every quantity head filter into "property operator value" and joins them with " and ".
     * For example baseqty > 5 and qty <= 2 give "baseqty>5.0000000000 and qty<=2.0000000000". The
     * operator is inserted exactly as QFilter reports it.
     */
    private String getQtyFilter(ReportQueryParam queryParam) {
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        StringBuilder buf = new StringBuilder();
        int j = 0;
        for (int i = 0; i < headFilters.size(); i++) {
            QFilter filter = headFilters.get(i);
            String singleFilterString;
            String property = filter.getProperty();
            if (qtyFieldList.contains(property)) {
                String cp = filter.getCP();
                Object value = filter.getValue();
                // The value is written as a plain decimal with ten fraction digits, so it is never
                // printed in exponent notation.
                String decimalVal = new BigDecimal(value.toString()).setScale(10).toPlainString();
                singleFilterString = property + cp + decimalVal;
                if (j > 0) {
                    buf.append(" and ");
                }
                buf.append(singleFilterString);
                j++;
            }
        }
        return buf.toString();
    }

    /**
     * Copies the head filter list, drops the quantity and group filters that are applied later to
     * the DataSet, and renames what is left for the balance table. The copy holds the same QFilter
     * objects, so the renames below also change the filters in the query parameter; only the
     * removals stay local to the copy.
     */
    private List<QFilter> buildHeadFilters(ReportQueryParam queryParam) {
        List<QFilter> headFilters = new ArrayList<>(queryParam.getFilter().getHeadFilters());
        Iterator<QFilter> it = headFilters.iterator();
        //去除数量字段和物料分组字段的过滤条件
        while (it.hasNext()) {
            QFilter filter = it.next();
            if (qtyFieldList.contains(filter.getProperty())) {
                it.remove();
            }
            if ("group".equals(filter.getProperty())) {
                it.remove();
            }
        }
        // Nested filters are renamed too, so a compound condition such as "material = X or
        // material = Y" is moved to material.number in every part.
        for (QFilter filter : headFilters) {
            rebuildFilter(filter);
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter netFilter = nest.getFilter();
                rebuildFilter(netFilter);
            }
        }
        return headFilters;
    }

    //将过滤字段转换为余额表可查询的字段
    private void rebuildFilter(QFilter filter) {
        // Date properties keep their name and only have their value converted. material,
        // materialnames and materialmodelnum are mapped to material.number, material.name and
        // material.modelnum, and any other property is written back unchanged.
        String property = filter.getProperty();
        if (fieldList.contains(property)) {
            property = property + ".name";
            filter.__setProperty(property);
        } else if (!"producedate".equals(property) && !"expirydate".equals(property)) {
            switch (property) {
                case "material":
                    property = "material.number";
                    break;
                case "materialnames":
                    property = "material.name";
                    break;
                case "materialmodelnum":
                    property = "material.modelnum";
                    break;
                default:
                    break;
            }
            filter.__setProperty(property);
        } else {
            dateFormat(filter);
        }
    }

    // 将时间转换为date类型
    private void dateFormat(QFilter filter) {
        // Only String values are parsed, in yyyy-MM-dd form; when parsing fails the string is kept
        // and only a log line is written.
        Object dateValue = filter.getValue();
        if (dateValue instanceof String) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = simpleDateFormat.parse((String) dateValue);
                filter.__setValue(date);
            } catch (ParseException e) {
                logger.info("SimpleDateFormat转换date异常");
            }
        }
    }

    /**
     * A user sort goes first, followed by the default keys. For example sortInfo "material desc"
     * becomes "material.number desc", giving the order material.number desc, org, owner.
     */
    private static String[] orderByMultiorgQuery(FilterInfo filterInfo, String sortInfo) {
        String[] orderBy;
        if ("A".equals(filterInfo.getString("radiogroupfield"))) {
            orderBy = defaultOrderOrg;
        } else {
            orderBy = defaultOrderOwner;
        }
        if (null != sortInfo) {
            List<String> sortInfoList = Arrays.asList(sortInfo.split(" "));
            //DS 排序时不认识 material,需转换为material.number
            if (sortInfoList.contains("material")) {
                sortInfo = sortInfo.replace("material", "material.number");
            }
            List<String> orderByList = new ArrayList<String>(Arrays.asList(orderBy));
            orderByList.add(0, sortInfo);
            orderBy = orderByList.toArray(new String[orderByList.size()]);
        }
        return orderBy;
    }

    /**
     * Gives the current DataSet columns as an array, so they can be selected again after the join.
     */
    protected String[] getDataSetFieldArray(DataSet dataSet) {
        Set<String> fileds = ReportGeneralOpHelper.getDataSetField(dataSet);
        return fileds.toArray(new String[fileds.size()]);
    }

    /**
     * Builds the single total row. Every BigDecimal column is summed over all rows, and every
     * other column except summarytype and materialnames is set to null. materialnames gets the
     * localized total label and summarytype gets '3'. The final select puts the columns back in
     * the original order so that union can stack this row under the detail rows.
     */
    private DataSet getSumData(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        List<String> sumFieldsList = new ArrayList<String>();
        List<String> nullFieldsList = new ArrayList<String>();
        List<String> allFieldsList = new ArrayList<String>(fields.length);
        for (Field field : fields) {
            if (field.getDataType() instanceof BigDecimalType) {
                sumFieldsList.add(field.getAlias());
            } else if (!"summarytype".equals(field.getName()) && !"materialnames".equals(field.getName())) {
                nullFieldsList.add(field.getAlias());
            }
            allFieldsList.add(field.getAlias());
        }
        // Grouping by an empty field list puts all rows in one group, so each sum covers the whole
        // DataSet.
        String[] groupFields = new String[0];
        GroupbyDataSet gpRs = dataSet.groupBy(groupFields);
        final GroupbyDataSet finalGpRs = gpRs;
        sumFieldsList.forEach(f -> {
            finalGpRs.sum(f);
        });
        dataSet = gpRs.finish();
        for (String field : nullFieldsList) {
            dataSet = dataSet.addNullField(field);
        }
        // The format wraps the localized label in single quotes so addField treats it as a string
        // constant rather than a column expression.
        dataSet = dataSet.addField(String.format(ResManager.loadKDString("%1$s合计%2$s", "InvAccRptQuery_0", "scmc-im-report"), "'", "'"), "materialnames");
        dataSet = dataSet.addField(String.format("'%s'", 3), "summarytype");
        dataSet = dataSet.select(allFieldsList.toArray(new String[allFieldsList.size()]));

        return dataSet;
    }
    
    /**
     * Besides every balance field, the query adds summarytype '0' to mark detail rows, the
     * location id, the material and warehouse numbers, the material name, and the model number
     * under two aliases. The aliases are what rebuildFilter and the report columns refer to.
     */
    private List<String> buildSelectorAcc() {
        List<String> selectorList = new ArrayList<String>();
        Set<String> selectorSet = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb()).getAllFields().keySet();
        selectorList.addAll(selectorSet);
        selectorList.add("'0' as summarytype");
        selectorList.add("id");
        selectorList.add("location.id as flocationid");
        selectorList.add("material.number");
        selectorList.add("material.name as materialnames");
        selectorList.add("warehouse.number");
        //物料型号
        selectorList.add("material.modelnum as modelnum");
        selectorList.add("material.modelnum as materialmodelnum");
        // material is added only if the entity field list did not already contain it, so the
        // select never names it twice.
        if (!selectorList.contains("material")) {
            selectorList.add("material");
        }
        return selectorList;
    }
    
    /**
     * Builds the database filters from the dedicated filter panel controls: the organization,
     * owner and keeper type, inventory type and status, the from/to ranges, the zero-quantity
     * switch, material, configured code and track number. A range helper that returns null adds
     * nothing.
     */
    protected List<QFilter> buildInvAccPartFilter(ReportQueryParam queryParam, FilterInfo filterInfo, String orgLogo, boolean orgIsMust) {
        List<QFilter> qFilters = new ArrayList<QFilter>();
        DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue(orgLogo);
        // With orgIsMust true an empty selection does not fall back to orgIdsString; it builds an
        // "in" filter over an empty id list.
        if (org == null || (org.size() == 0 && !orgIsMust)) {
            // 按orgIdsString中的组织过滤
            final String orgIdsString = (String) filterInfo.getValue("orgIdsString");
            List<Long> orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
            qFilters.add(new QFilter("org", "in", orgIds));
        } else {
            List<Long> orgIds = new ArrayList<Long>();
            for (DynamicObject dynamicObject : org) {
                orgIds.add((Long) dynamicObject.getPkValue());
            }
            qFilters.add(new QFilter("org", "in", orgIds));
        }
        String ownerTypeHead = filterInfo.getString("ownertypehead");
        if (null != ownerTypeHead && !ownerTypeHead.trim().equals("")) {
            QFilter ownerTypeFilter = new QFilter("ownertype", "=", ownerTypeHead);
            qFilters.add(ownerTypeFilter);
        }
        String keeperTypeHead = filterInfo.getString("keepertypehead");
        if (null != keeperTypeHead && !keeperTypeHead.trim().equals("")) {
            QFilter keeperTypeFilter = new QFilter("keepertype", "=", keeperTypeHead);
            qFilters.add(keeperTypeFilter);
        }
        DynamicObjectCollection ivnTypeHeads = filterInfo.getDynamicObjectCollection("ivntypehead");
        if (null != ivnTypeHeads && ivnTypeHeads.size() > 0) {
            Set<Object> ivnTypeIds = new HashSet<Object>();
            for (DynamicObject ivnType : ivnTypeHeads) {
                ivnTypeIds.add(ivnType.getPkValue());
            }
            QFilter ivnTypeHeadFilter = new QFilter("invtype", "in", ivnTypeIds);
            qFilters.add(ivnTypeHeadFilter);
        }
        DynamicObjectCollection invStatusHeads = filterInfo.getDynamicObjectCollection("invstatushead");
        if (null != invStatusHeads && invStatusHeads.size() > 0) {
            Set<Object> ivnStatusIds = new HashSet<Object>();
            for (DynamicObject invStatus : invStatusHeads) {
                ivnStatusIds.add(invStatus.getPkValue());
            }
            QFilter ivnStatusHeadFilter = new QFilter("invstatus", "in", ivnStatusIds);
            qFilters.add(ivnStatusHeadFilter);
        }
        QFilter warehouseFilter = ReportCommonFilterOrChangeOp.getDynamicObjectFromToFilter(filterInfo, "warehouse.number", "warehousefrom", "warehouseto");
        if (null != warehouseFilter) {
            qFilters.add(warehouseFilter);
        }
        QFilter locationFilter = ReportCommonFilterOrChangeOp.getDynamicObjectFromToFilter(filterInfo, "location.number", "locationfrom", "locationto");
        if (null != locationFilter) {
            qFilters.add(locationFilter);
        }
        QFilter lotnumberFilter = ReportCommonFilterOrChangeOp.getTextFromToFilter(filterInfo, "lotnum", "lotnumberfrom", "lotnumberto");
        if (null != lotnumberFilter) {
            qFilters.add(lotnumberFilter);
        }
        QFilter projectFilter = ReportCommonFilterOrChangeOp.getDynamicObjectFromToFilter(filterInfo, "project.number", "projectfrom", "projectto");
        if (null != projectFilter) {
            qFilters.add(projectFilter);
        }
        // When queryzero is unchecked, rows whose three quantities are all zero are left out of
        // the database result.
        Boolean queryZero = filterInfo.getBoolean("queryzero");
        if (!queryZero) {
            qFilters.add(addInvAccNotZeroFilter());
        }
        QFilter materialFilter = ReportCommonFilterOrChangeOp.getMaterialFromToFilter(filterInfo, "material", true);
        if (null != materialFilter) {
            qFilters.add(materialFilter);
        }
        //物料特征码过滤
        QFilter configuredCodeFilter = ReportCommonFilterOrChangeOp.getDynamicObjectFromToFilter(filterInfo, "configuredcode.number", "configuredcodefrom", "configuredcodeto");
        if (null != configuredCodeFilter) {
            qFilters.add(configuredCodeFilter);
        }
        //跟踪号过滤
        QFilter tracknumberFilter = ReportCommonFilterOrChangeOp.getDynamicObjectFromToFilter(filterInfo, "tracknumber.number", "tracknumberfrom", "tracknumberto");
        if (null != tracknumberFilter) {
            qFilters.add(tracknumberFilter);
        }
        return qFilters;
    }
    
    /**
     * Keeps a balance row if any one of baseqty, qty and qty2nd is nonzero; for example baseqty 0,
     * qty 0 and qty2nd 3 still passes.
     */
    private QFilter addInvAccNotZeroFilter() {
        QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
        qtyFilter.or(new QFilter("qty", "<>", Integer.valueOf(0)));
        qtyFilter.or(new QFilter("qty2nd", "<>", Integer.valueOf(0)));
        return qtyFilter;
    }
    
    /**
     * description: 合并预留量，并计算可用量
     * @param invAccDataSet 查询出的库存数据，DataSet类型
     * @return kd.bos.algo.DataSet
     */
    private DataSet mergeReserveQty(DataSet invAccDataSet) {
        // 供应链参数未开启时，不计算保留量
        if (!SupplyChainParameterHelper.getScmParam()) {
            return invAccDataSet;
        }
        // 收集库存信息表所有 id， 用于查询保留量
        List<Long> invIdList = new ArrayList<>();
        // The balance ids are read from a copy, so the original DataSet is still available for the
        // join below. If there are no ids, or no reserve rows match them, the input is returned
        // unchanged and no quantities are recomputed.
        DataSet copy = invAccDataSet.copy();
        copy.forEach(item -> invIdList.add(item.getLong("id")));
        if (invIdList.size() == 0) {
            return invAccDataSet;
        }
        QFilter spFilter = new QFilter(FILED_INVID, "in", invIdList);
        // 查询保留量
        DataSet spDataSet = QueryServiceHelper.queryDataSet("InvAccRptQuery.mergeReserveQty", "msmod_reserve_bal_sp", "invid,baseqty as spbaseqty,qty as spqty ,qty2nd as spqty2nd", spFilter.toArray(), null);
        if (!spDataSet.hasNext()) {
            return invAccDataSet;
        }
        // A balance row can have several reserve rows, so they are summed per invid; this keeps
        // the left join below at one output row per balance row.
        spDataSet = spDataSet.groupBy(new String[] { "invid" }).sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
        String[] invaccFields = invAccDataSet.getRowMeta().getFieldNames();
        // Keeps every balance column and appends the three reserve totals, with 0 where a balance
        // row has no reserve rows.
        DataSet qty = invAccDataSet.join(spDataSet, JoinType.LEFT).on("id", "invid").select(invaccFields, RESERVE_SP_FIELDS).finish();
        DataSet select = calReverseQty(qty);
        return calAvbQty(select);
    }

    /**
     * description: 计算所有可用量
     * @param select 计算好保留量的 DataSet
     * @return kd.bos.algo.DataSet
     */
    private DataSet calAvbQty(DataSet select) {
        // Recomputes the available quantities from the merged reserve columns and copies
        // reservebaseqty into reservoeqty. It needs the output of calReverseQty because one select
        // evaluates every expression against its input columns. For example baseqty 10 with
        // reservebaseqty 5 gives avbbaseqty 5.
        String[] invFieldNames = select.getRowMeta().getFieldNames();
        for (int i = 0; i < invFieldNames.length; i++) {
            if ("avbbaseqty".equals(invFieldNames[i])) {
                invFieldNames[i] = "(baseqty-reservebaseqty) as avbbaseqty";
            }
            if ("avbbqty".equals(invFieldNames[i])) {
                invFieldNames[i] = "(qty-reserveqty) as avbbqty";
            }
            if ("avbbtndqty".equals(invFieldNames[i])) {
                invFieldNames[i] = "(qty2nd-reserveunit2ndqty) as avbbtndqty";
            }
            if ("reservoeqty".equals(invFieldNames[i])) {
                invFieldNames[i] = "reservebaseqty as reservoeqty";
            }
        }
        return select.select(invFieldNames);
    }

    /**
     * description: 计算所有已保留的数量
     * @param qty 关联了保留量的 DataSet
     * @return kd.bos.algo.DataSet
     */
    private DataSet calReverseQty(DataSet qty) {
        // Adds each reserve total to its matching existing reserve column, keeping the column
        // name. For example reservebaseqty 2 plus spbaseqty 3 gives reservebaseqty 5, and with no
        // reserve rows spbaseqty is 0 and the value stays 2.
        String[] spFieldNames = qty.getRowMeta().getFieldNames();
        for (int i = 0; i < spFieldNames.length; i++) {
            if ("reserveqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(reserveqty + spqty) AS reserveqty";
            }
            if ("reservebaseqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spbaseqty + reservebaseqty) AS reservebaseqty";
            }
            if ("reserveunit2ndqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spqty2nd + reserveunit2ndqty) AS reserveunit2ndqty";
            }
        }
        return qty.select(spFieldNames);
    }
}
