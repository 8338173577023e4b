/*
 * Prepares imported sales outbound bill rows before they are saved, extending the template import
 * operation. cacheBaseData scans each row header for the customer, salesman, storekeeper, their
 * groups, product line and org keys. It then fills three instance caches (customer contact ids
 * keyed by customer number and phone, product lines, and material-to-product-line links), while
 * operators are cached per org through the inherited helper. beforeImportBill resolves operator
 * fields and swaps each entry's receiving contact for a cached id, initEntryData fills a missing
 * product line from the entry's material, and initBill2Qty zeroes the follow-up quantities. The
 * contact and product line steps read maps that only cacheBaseData fills, so they find nothing
 * unless it has run on the same instance first.
 */
package kd.scmc.im.opplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class SalOutBillImportOp extends BillTplImportOp {
    /**
     * 客户联系人缓存，key=客户编号_联系人手机  value=联系人id
     */
    private Map<String, Object> cusLinkMansMap = new HashMap<>();
    /**
     * 物料产品线关系缓存
     */
    private Map<String, DynamicObject> materProductlineMap = new HashMap<>(16);

    private Map<String, DynamicObject> productlineMap = new HashMap<>(16);

    /**
     * Calls the parent caching first, then gathers lookup keys from each row's header only; the
     * entries under billentry are not scanned here.
     */
    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 缓存基础资料
        super.cacheBaseData(rowdatas, logger);

        // Sets drop keys repeated across rows, so each number is queried once.
        Set<Object> recCustomerNums = new HashSet<>(16);
        Set<Object> bizOperatorNums = new HashSet<>(16);
        Set<Object> bizOpergrpnumbers = new HashSet<>(16);
        Set<Object> productlineNums = new HashSet<>(16);
        Set<Object> orgNumbers = new HashSet<>(16);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            /* 收货客户 */
            Map<String, Object> customer = (Map<String, Object>) data.get("customer");
            if (customer != null && customer.get("number") != null) {
                recCustomerNums.add(customer.get("number"));
            }
            // 销售员
            Map<String, Object> bizOperator = (Map<String, Object>) data.get("bizoperator");
            // The importprop entry names which key holds the lookup value and defaults to number,
            // so a map with importprop name and name X adds X; the customer above always reads
            // number and ignores importprop.
            if (bizOperator != null && bizOperator.get(bizOperator.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(bizOperator.get(bizOperator.getOrDefault("importprop", "number")));
            }
            // 销售组
            Map<String, Object> bizOpergrp = (Map<String, Object>) data.get("bizoperatorgroup");
            if (bizOpergrp != null && bizOpergrp.get(bizOpergrp.getOrDefault("importprop", "number")) != null) {
                bizOpergrpnumbers.add(bizOpergrp.get(bizOpergrp.getOrDefault("importprop", "number")));
            }

            // 库管员
            Map<String, Object> operator = (Map<String, Object>) data.get("operator");
            // Storekeepers go into the same set as salesmen, and storekeeper groups into the same
            // set as sales groups, so one cache4BizOperator call per org covers both.
            if (operator != null && operator.get(operator.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(operator.get(operator.getOrDefault("importprop", "number")));
            }
            // 库管组
            Map<String, Object> operatorGroup = (Map<String, Object>) data.get("operatorgroup");
            if (operatorGroup != null && operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")) != null) {
                bizOpergrpnumbers.add(operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")));
            }
            // 产品线
            Map<String, Object> productlineGroup = (Map<String, Object>) data.get("productline");
            if (productlineGroup != null && productlineGroup.get(productlineGroup.getOrDefault("importprop", "number")) != null) {
                productlineNums.add(productlineGroup.get(productlineGroup.getOrDefault("importprop", "number")));
            }
            // 组织
            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            if (orgMap != null && orgMap.get(orgMap.getOrDefault("importprop", "number")) != null) {
                orgNumbers.add(orgMap.get(orgMap.getOrDefault("importprop", "number")));
            }
        }
        // Every org the rows name is loaded, and the operators are cached under each of them.
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter("number", "in", orgNumbers).toArray());
        // With no org matched, the method stops before the customer, operator and product line
        // caches are filled, so receiving contacts are later removed and product lines are not
        // derived.
        if (orgs.isEmpty()) {
            return;
        }
        // 客户
        this.cache4Customer(recCustomerNums);
        // 销售员、库管员
        for (DynamicObject org : orgs.values()) {
            // The same operator and group sets are passed for every org, keyed by its id, so an
            // operator is looked up under each org named anywhere in the batch, not only under its
            // own row's org.
            this.cache4BizOperator(bizOperatorNums, bizOpergrpnumbers, org.getLong("id"));
        }
        // Besides the product line numbers, this step reads the inherited materialDymOrgMap, which
        // this class never fills.
        this.cache4Productline(productlineNums);
    }

    /**
     * Loads product lines by number into productlineMap, then loads the product line of each
     * material found in materialDymOrgMap and keys it by material number in materProductlineMap,
     * the map initEntryData reads.
     */
    private void cache4Productline(Set<Object> productlineNums) {
        if (CollectionUtils.isNotEmpty(productlineNums)) {
            QFilter qFilter = new QFilter("number", "in", productlineNums);
            Map<Object, DynamicObject> productlines = BusinessDataServiceHelper.loadFromCache("bd_productline","id,name,number", qFilter.toArray());
            for (Map.Entry<Object, DynamicObject> mapEntry : productlines.entrySet()) {
                DynamicObject productlineDym = mapEntry.getValue();
                String productlineNum = productlineDym.getString("number");
                if (productlineDym != null) {
                    productlineMap.put(productlineNum, productlineDym);
                }
            }
        }
        Set<String> materielNumbers = new HashSet<>(16);
        // Inner map keys are merged across all orgs, so a material number listed under several
        // orgs is queried once.
        for (Map.Entry<String, Map<String, DynamicObject>> orgEntry : materialDymOrgMap.entrySet()) {
            Map<String, DynamicObject> materielMap = orgEntry.getValue();
            if (materielMap != null) {
                materielNumbers.addAll(materielMap.keySet());
            }
        }

        if (CollectionUtils.isNotEmpty(materielNumbers)) {
            // 物料缓存产品线
            QFilter qFilter = new QFilter("number", "in", materielNumbers);
            Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material","number,productline", qFilter.toArray());
            for (Map.Entry<Object, DynamicObject> mapEntry : materials.entrySet()) {
                DynamicObject materielDym = mapEntry.getValue();
                String materielNumber = materielDym.getString("number");
                DynamicObject productlineDym = materielDym.getDynamicObject("productline");
                // Materials without a product line are left out, so initEntryData leaves their
                // entries unchanged.
                if (productlineDym != null) {
                    materProductlineMap.put(materielNumber, productlineDym);
                }
            }
        }
    }

    /**
     * Walks the entries of one bill, binding each entry's receiving contact against the bill's
     * header customer.
     */
    private void importSalBindData(ImportBillData rowdata) {
        JSONObject data = rowdata.getData();
        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        // 数据绑定
        for (Map<String, Object> row : listData) {
            /* 收货方联系人 */
            update4Customer(data, row);
        }
        data.put("billentry", listData);
    }

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The parent preparation runs before any operator or contact binding here.
        super.beforeImportBill(rowdatas, logger);

        // Each pair of localized labels goes with its field pair: salesmen come from bizoperator
        // and bizoperatorgroup, storekeepers from operator and operatorgroup, all resolved against
        // the per-org operator cache.
        String saleName = ResManager.loadKDString("销售员", "SaleName", "scmc-im-opplugin", new Object[0]);
        String saleGroupName = ResManager.loadKDString("销售组", "SaleGroupName", "scmc-im-opplugin", new Object[0]);
        this.update4BizOperator(rowdatas, "bizoperator", "bizoperatorgroup", logger, saleName, saleGroupName);
        String manageName = ResManager.loadKDString("库管员", "ManageName", "scmc-im-opplugin", new Object[0]);
        String manageGroupName = ResManager.loadKDString("库管组", "ManageGroupName", "scmc-im-opplugin", new Object[0]);
        this.update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);

        // 数据绑定
        for (ImportBillData rowdata : rowdatas) {

            this.importSalBindData(rowdata);
        }
    }

    /**
     * Replaces an entry's receiving contact reference with a cached contact id. The contact is
     * removed from the entry when the header has no customer or when no contact of that customer
     * has the given phone. Example: customer C001 and phone 123 give key C001_123, and a hit
     * writes the cached id into the contact map; a missing phone becomes the text null in the key.
     */
    private void update4Customer(JSONObject data, Map<String, Object> entry) {
        Map<String, Object> reclinkman = (Map<String, Object>) entry.get("reclinkman");
        Map<String, Object> customer = (Map<String, Object>) data.get("customer");
        if (reclinkman != null) {
            if (customer == null) {
                entry.remove("reclinkman");
                return;
            }
            Object recCusNum = customer.get("number");
            // 手机
            Object recLinkmanNum = reclinkman.get("phone");
            String key = recCusNum + "_" + recLinkmanNum;
            Object cuslinkManId = cusLinkMansMap.get(key);
            if (cuslinkManId == null) {
                entry.remove("reclinkman");
                return;
            }
            reclinkman.put("id", cuslinkManId);
        }
    }


    /**
     * Runs two queries, customer ids by number and then the contacts of those customers. The
     * id-to-number map lets each contact be keyed by its customer's number, matching the key
     * update4Customer builds.
     */
    private void cache4Customer(Set<Object> recCustomerNums) {
        if (recCustomerNums.isEmpty()) {
            return;
        }
        DynamicObjectCollection recCustomers = QueryServiceHelper.query("bd_customer",
                "id,number",
                new QFilter[]{
                        new QFilter("number", "in", recCustomerNums)});
        Map<Long, String> cusMap = new HashMap<>(16);
        for (DynamicObject recCustomer : recCustomers) {
            // Ids are parsed from their string form here and for customerid below, so the Long
            // keys on both sides match.
            cusMap.put(Long.parseLong(recCustomer.getString("id")), recCustomer.getString("number"));
        }

        if (!cusMap.isEmpty()) {
            DynamicObjectCollection providerLinkMans = QueryServiceHelper.query("bd_customerlinkman",
                    "customerid,id,contactperson,phone",
                    new QFilter[]{
                            new QFilter("customerid", "in", cusMap.keySet())
                    });
            for (DynamicObject providerLinkMan : providerLinkMans) {
                String key = cusMap.get(Long.parseLong(providerLinkMan.getString("customerid"))) + "_" + providerLinkMan.getString("phone");
                // Two contacts of one customer with the same phone share a key, and the later one
                // overwrites the earlier.
                cusLinkMansMap.put(key, providerLinkMan.getLong("id"));
            }
        }
    }

    /**
     * After the parent setup, sets all twelve verify, return and join-price quantities, in unit
     * and base unit, to zero on every entry, replacing any imported values for them.
     */
    @Override
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        super.initBill2Qty(data, listData, logger);
        for (Map<String, Object> entry : listData) {
            entry.put("unverifyqty", BigDecimal.ZERO);
            entry.put("verifyqty", BigDecimal.ZERO);
            entry.put("returnqty", BigDecimal.ZERO);
            entry.put("remainreturnqty", BigDecimal.ZERO);
            entry.put("joinpriceqty", BigDecimal.ZERO);
            entry.put("remainjoinpriceqty", BigDecimal.ZERO);
            entry.put("unverifybaseqty", BigDecimal.ZERO);
            entry.put("verifybaseqty", BigDecimal.ZERO);
            entry.put("remainjoinpricebaseqty", BigDecimal.ZERO);
            entry.put("joinpricebaseqty", BigDecimal.ZERO);
            entry.put("remainreturnbaseqty", BigDecimal.ZERO);
            entry.put("returnbaseqty", BigDecimal.ZERO);
        }
    }

    /**
     * After the parent entry setup, fills a product line only when the entry has none and does
     * have a material. A material without a number looks up the empty string and finds nothing.
     * The new value is a reference map with importprop set to number, carrying the cached number
     * and name, shaped like an imported product line.
     */
    @Override
    protected void initEntryData(JSONObject data, Map<String, Object> row) {
        super.initEntryData(data, row);
        Map<String, Object> productline = (Map<String, Object>) row.get("productline");
        Map<String, Object> material = (Map<String, Object>) row.get("material");
        if (productline == null && material != null) {
            String materielNumber = (String)material.getOrDefault("number", "");
            DynamicObject productlineDym = materProductlineMap.get(materielNumber);
            if (null != productlineDym) {
                Map<String,Object> initProductlineMap = new HashMap<String,Object>(4);
                initProductlineMap.put("importprop","number");
                initProductlineMap.put("number",productlineDym.getString("number"));
                initProductlineMap.put("name",productlineDym.getString("name"));
                row.put("productline",initProductlineMap);
            }
        }
    }
}
