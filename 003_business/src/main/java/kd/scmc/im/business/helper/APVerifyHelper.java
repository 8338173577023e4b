/*
 * Writes the results of payable verification, and of its reversal, back to purchase-in and
 * purchase-receipt entries and to the payable quantities of linked purchase-order and
 * purchase-contract entries. Each public call turns a list of verification maps into models keyed
 * by source entry id, with repeated entry ids merged. It fills in each model from the source bill
 * entry and from the payable-bill entries linked to its assist rows. It then builds positional
 * parameter arrays for each target table and runs all batch updates inside one required
 * transaction. Verification adds to the done columns and subtracts from the remaining ones,
 * reversal does the opposite, and any exception marks the transaction for rollback before it is
 * rethrown.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.scmc.im.consts.APVerifyAsstEntryModel;
import kd.scmc.im.consts.APVerifyEntryModel;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;

/**
 * 采购入库单、采购收货单核销时，反写本单的核销数量、采购订单及采购合同的应付数量
 */

public class APVerifyHelper {


    protected static final Log logger = LogFactory.getLog(APVerifyHelper.class);

    /**
     * 应付核销，调用的处理结果
     */
    public static void processAPVerifyResult(List<Map<String, Object>> disposeList ) {
        // Null or empty input returns before any query. Only the first map is read for the
        // purchase-invoice mode (mscommon) and later for the purself check on order updates, so
        // all maps in one call are treated alike for both.
        if (disposeList == null || disposeList.isEmpty()){
            return;
        }
        //是否采购收票
        boolean mscommon = CommonVerifyHelper.isMscommon(disposeList.get(0));
        // isVerify true makes setRwJoinPirceQty cap join-price quantities at what still remains on
        // the source entry.
        boolean  isVerify=true;
        // The models come back keyed by source entry id. Bill id, purchase-order and contract
        // links, assist totals and join-price quantities are already set, so the adders below only
        // read them.
        Map<Long, APVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList,isVerify );
        List<Object[]> purInBillParamList = new ArrayList<>();
        List<Object[]> purReceBillParamList = new ArrayList<>();
        //key :orgid, value :需要反写分录Entryid:数量
        Map<Long, List<Object[]>> paramListOrgMap = new HashMap<>(verifyEntryModelMap.size());
        List<Object[]> purContractParamList = new ArrayList<>(verifyEntryModelMap.size());
        // Every adder checks its own condition: entity type for the two source bills, a linked
        // order entry for orders, and an order or contract entry for contracts. One model can
        // therefore feed several lists.
        for (APVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()) {
            addPurInBillRWParam(verifyEntryModel, purInBillParamList,mscommon);
            addPurReceBillRWParam(verifyEntryModel, purReceBillParamList,mscommon);
            addPurBillRWParam(verifyEntryModel, paramListOrgMap);
            //采购合同应付数
            addPurContractRWParam(verifyEntryModel,purContractParamList);
        }
        //采购合同应付数量核销
        List<Object[]>conmWbParam = TrackContractHelper.trackContractInfo(purContractParamList,"conm_purcontract");
        // All batches below and the overrun check share this one transaction.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!purInBillParamList.isEmpty()) {
                    // The placeholders follow addPurInBillRWParam: indexes 0 to 7 hold each
                    // quantity twice, once subtracted from the remaining column and once added to
                    // the done column; index 8 is the entry id and index 9 the bill id. Example:
                    // verify qty 3 turns unverify 10 / verify 0 into 7 / 3.
                    String sql =
                            " update t_im_purinbillentry_r set  "
                                    + "funverifyqty = funverifyqty-?, fverifyqty = fverifyqty+?, "
                                    + "  funverifybaseqty = funverifybaseqty-?, fverifybaseqty = fverifybaseqty+?, "
                                    + " fremainjoinpriceqty = fremainjoinpriceqty-?, fjoinpriceqty = fjoinpriceqty+?, "
                                    + " fremainjoinpricebaseqty = fremainjoinpricebaseqty-?, fjoinpricebaseqty = fjoinpricebaseqty+?  "
                                    + "where fentryid=? and fid = ?";


                    // The bill ids drive the sharding hint. The entry ids, together with the bill
                    // ids, limit the overrun check to the rows just updated.
                    List<Long>ids = new ArrayList<>(purInBillParamList.size());
                    List<Long>entryId = new ArrayList<>(purInBillParamList.size());
                    for(Object[] ob :purInBillParamList){
                        ids.add((Long)ob[9]);
                        entryId.add((Long)ob[8]);
                    }
                    //反写本身：采购入库单
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purinbill",new HintCondition[]{new HintCondition("fid",FilterType.in_range,ids)})){
                        // The hint lives only for this batch, so it does not carry over to the
                        // order and contract updates.
                        DB.executeBatch(new DBRoute("scm"), sql, purInBillParamList);
                    }
                    //校验入库单反写后是否超额
                    checkBillBaseqty(ids,entryId,"im_purinbill");
                }
                // Same columns and parameter indexes as the purchase-in update, applied to
                // purchase-receipt entries. An overrun found here also undoes the purchase-in
                // batch above, through the rollback in the catch.
                if (!purReceBillParamList.isEmpty()) {
                    String sql =
                            "update t_im_purrecbillentry_r set  "
                                    + "funverifyqty = funverifyqty-?, fverifyqty = fverifyqty+?, "
                                    + "  funverifybaseqty = funverifybaseqty-?, fverifybaseqty = fverifybaseqty+?, "
                                    + " fremainjoinpriceqty = fremainjoinpriceqty-?, fjoinpriceqty = fjoinpriceqty+?, "
                                    + " fremainjoinpricebaseqty = fremainjoinpricebaseqty-?, fjoinpricebaseqty = fjoinpricebaseqty+?  "
                                    + "where fentryid=? and fid =?";
                    //采购收货单
                    List<Long>ids = new ArrayList<>(purReceBillParamList.size());
                    List<Long>entryId = new ArrayList<>(purReceBillParamList.size());
                    for(Object[] ob :purReceBillParamList){
                        ids.add((Long)ob[9]);
                        entryId.add((Long)ob[8]);
                    }
                    //反写本身：采购收货单
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purrecbill",new HintCondition[]{new HintCondition("fid",FilterType.in_range,ids)})){
                        DB.executeBatch(new DBRoute("scm"), sql, purReceBillParamList);
                    }
                    checkBillBaseqty(ids,entryId,"im_purreceivebill");
                }
                // Only models linked to a purchase order reach this map. queryEntryIds drops the
                // parameters whose order settle org differs and rewrites index 0 as the quantity
                // in the order entry's unit.
                if (!paramListOrgMap.isEmpty()) {
                    //queryEntryIds返回值
                    List<Object[]> paramListPass = queryEntryIds(paramListOrgMap);
                    //采购订单
                    //按情形不反写
                    if (paramListPass.size()>0){
                        // The batch runs in ascending order-entry id (index 3). Entries whose id
                        // is not a Long compare equal and keep their relative place.
                        paramListPass.sort((o1,o2)-> {
                        if(o1[3] instanceof Long && o2[3] instanceof Long){
                            return ((Long)o1[3]).compareTo((Long)o2[3]);
                        }
                        return 0;
                    });
                        // With verify relation purself, the order rows are still queried but not
                        // updated. The parameters are quantity, base quantity, amount, order entry
                        // id and order bill id.
                        if (!"purself".equals(disposeList.get(0).get("verifyrelation"))) {
                            String sql ="update t_pm_purorderbillentry_r set fpayablepriceqty = fpayablepriceqty+?," +
                                    "fpayablebaseqty = fpayablebaseqty+?, fpayableamount= fpayableamount+? where fentryid=? and fid = ?";
                            DB.executeBatch(new DBRoute("scm"), sql, paramListPass);
                        }
                    }
                }
                // The contract batch runs regardless of the purself relation and matches on entry
                // id alone, with no bill id.
                if (conmWbParam !=null && conmWbParam.size() > 0) {
                    String sql ="update t_conm_purcontractentry_r set fpayablepriceqty = fpayablepriceqty+?," +
                            "fpayablebaseqty = fpayablebaseqty+?,fpayableamount= fpayableamount+?  where fentryid=?";
                    DB.executeBatch(new DBRoute("scm"), sql, conmWbParam);
                }
            } catch (Exception ex) {
                // Marking rollback before rethrowing undoes the earlier batches in this
                // transaction when a later batch or the overrun check fails.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 校验单据反写后是否超额，未核销基本数量与已核销基本数量符号相反即为超额
     *
     * @param ids     单据ID
     * @param entryId 分录ID
     * @param billEntity 单据实体
     */
    private static void checkBillBaseqty(List<Long>ids, List<Long>entryId,String billEntity) {
        // This runs after the update, so it sees the new values. An entry is overrun when its
        // unverified and verified base quantities have strictly opposite signs. Example: base qty
        // 10 with 12 verified gives unverify -2 and verify 12, which matches the blue filter; a
        // zero on either side passes. Bill ids and entry ids are filtered separately, so any
        // listed entry inside any listed bill is checked.
        QFilter qFilter = new QFilter("id","in",ids);
        qFilter.and("billentry.id","in",entryId);
        // The blue case is a negative remainder with a positive verified amount; the red case
        // below is the mirror image for negative-quantity bills.
        QFilter qFilterBlue = new QFilter("billentry.unverifybaseqty","<",BigDecimal.ZERO);//蓝字
        qFilterBlue.and("billentry.verifybaseqty",">",BigDecimal.ZERO);
        QFilter qFilterRed = new QFilter("billentry.unverifybaseqty",">",BigDecimal.ZERO);//红字
        qFilterRed.and("billentry.verifybaseqty","<",BigDecimal.ZERO);
        QFilter all = qFilterBlue.or(qFilterRed);
        qFilter.and(all);
        // The exception thrown here reaches the caller's catch, which rolls back the whole
        // transaction.
        boolean isHasErrorBill = QueryServiceHelper.exists(billEntity, qFilter.toArray());
        if (isHasErrorBill){
            throw new KDBizException(ResManager.loadKDString("反写超额，不允许执行","APVerifyHelper_0", "scmc-im-business", new Object[0]));
        }
    }

    /**
     * Keeps only the order parameters whose order entry has the grouping org as its settle org,
     * and sets index 0 to the quantity in the order entry's unit. The arrays are changed in place
     * and the same objects are returned. Example: if org 100 holds a parameter for entry 7, it is
     * kept when entry 7 settles in org 100 and dropped when it settles in org 200.
     */
    private static List<Object[]> queryEntryIds(Map<Long, List<Object[]>> paramListOrgMap) {
        if (logger.isDebugEnabled()){
            logger.debug("APVerifyHelper的queryEntryIds传入参数为" + SerializationUtils.toJsonString(paramListOrgMap));
        }
        // Order entry ids are at index 3 of each array built by addPurBillRWParam. A repeated id
        // only repeats a value in the IN filter.
        List<Long>entryIdList = new ArrayList<>(paramListOrgMap.size());
        for (List<Object[]> purBillParams :paramListOrgMap.values()) {
            for (Object[] purBillParam :purBillParams) {
                Long entryId = (Long)purBillParam[3];
                entryIdList.add(entryId);
            }
        }
        //采购订单过滤条件
        QFilter entryIdFilter = new QFilter("billentry.id","in",entryIdList);
        if (logger.isDebugEnabled()){
            logger.debug("APVerifyHelper的queryEntryIds查询采购订单过滤条件为:" + entryIdFilter);
        }
        //采购订单结算组织与原始分录ID的映射
        Map<Long, List<Long>> settleOrgIdAndEntryIdMap = new HashMap<Long, List<Long>>(16);
        //采购订单原始分录与物料单位信息的映射
        Map<Long, Map<String, Object>> entryIdAndMaterialUnitMap = new HashMap<>(16);
        // Unit, base unit and the unit's precision settings are read so that an order entry in a
        // non-base unit can be converted from the base quantity below.
        List<String>selectorsList = Arrays.asList("id","billentry.id entryid",
                "billentry.material.masterid masterid","billentry.unit unit",
                "billentry.baseunit baseunit","billentry.unit.precisionaccount precisionaccount",
                "billentry.unit.precision precision","billentry.entrysettleorg entrysettleorg");
        String selectFields = String.join(",",selectorsList);
        //查询采购订单
        try (DataSet ds = QueryServiceHelper.queryDataSet("getpurorderbillmainentryid","pm_purorderbill",selectFields,new QFilter[]{entryIdFilter},"")) {
            for (Row data :ds) {
                Long entryId = data.getLong("entryid");
                Long entrySettleOrgId = data.getLong("entrysettleorg");
                // This builds a map from settle org to order entry ids, so each parameter can be
                // checked against its own org key.
                List<Long> fEntryIds = settleOrgIdAndEntryIdMap.get(entrySettleOrgId);
                if (fEntryIds == null) {
                    fEntryIds = new ArrayList<>();
                    settleOrgIdAndEntryIdMap.put(entrySettleOrgId,fEntryIds);
                }
                fEntryIds.add(entryId);
                //如果单位不同于基本单位，则需要设置额外的单位换算信息
                Long unit = data.getLong("unit");
                Long baseunit = data.getLong("baseunit");
                // Conversion info is stored only when the unit and the base unit differ. Entries
                // without it later just copy the base quantity.
                if (unit != null && baseunit != null && !unit.equals(baseunit)) {
                    String precisionAccount = (String)data.get("precisionaccount");
                    HashMap<String, Object> materialAndUnitMap = new HashMap<>();
                    materialAndUnitMap.put("masterid", data.getLong("masterid"));
                    materialAndUnitMap.put("unit", unit);
                    materialAndUnitMap.put("baseunit", baseunit);
                    // precisionaccount is read as a string and parsed, so a value that is not
                    // numeric throws NumberFormatException.
                    materialAndUnitMap.put("precisionaccount", PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                    materialAndUnitMap.put("precision", data.getInteger("precision"));
                    entryIdAndMaterialUnitMap.put(entryId,materialAndUnitMap);
                }
            }
        }
        entryIdList = null;
       if (logger.isDebugEnabled()){
           logger.debug("APVerifyHelper的queryEntryIds结算组织映射: entrySettleOrgMapping:" +
                   SerializationUtils.toJsonString(settleOrgIdAndEntryIdMap));
       }
        //结算组织相同的反写数据
        List<Object[]> paramListPass = new ArrayList<>();
        //遍历核销数据，与采购订单分录的结算组织比较，筛选出符合条件的分录反写到采购订单
        for (Map.Entry<Long,List<Object[]>> entry : paramListOrgMap.entrySet()) {
            Long orgId = entry.getKey();
            List<Object[]> paramList = entry.getValue();
            Iterator<Object[]> paramListIterator = paramList.iterator();
            List<Long> entryIds = settleOrgIdAndEntryIdMap.get(orgId);
            while (paramListIterator.hasNext()) {
                //Object数组中保存了采购入库单核销的需要反写的数量金额数据
                Object[] param = paramListIterator.next();
                Object o = param[3];
                // A parameter is dropped, and never written to the order, when its org has no
                // order entries in the result or its entry belongs to another settle org.
                if (entryIds != null && entryIds.contains(o)) {
                    paramListPass.add(param);
                }
            }
        }
        settleOrgIdAndEntryIdMap = null;
        paramListOrgMap = null;
        if (logger.isDebugEnabled()){
            logger.debug("APVerifyHelper的queryEntryIds相同结算组织的核销参数 " + SerializationUtils.toJsonString(paramListPass));
        }
        for (Object[] param : paramListPass) {
            Long entryId = (Long)param[3];
            Map<String, Object> materialAndUnitInfo = entryIdAndMaterialUnitMap.get(entryId);
            // Same unit: the order quantity is the base quantity at index 1.
            if (materialAndUnitInfo == null) {
                param[0] = param[1];
            } else {
                if (logger.isDebugEnabled()){
                    logger.debug("APVerifyHelper的queryEntryIds单位换算当前行物料单位信息" + SerializationUtils.toJsonString(materialAndUnitInfo));
                    logger.debug("APVerifyHelper的queryEntryIds单位换算前参数" + SerializationUtils.toJsonString(param));
                }
                Long masterid = (Long)materialAndUnitInfo.get("masterid");
                Long unitId = (Long)materialAndUnitInfo.get("unit");
                Long baseunitId = (Long)materialAndUnitInfo.get("baseunit");
                Integer precisionaccount = (Integer)materialAndUnitInfo.get("precisionaccount");
                Integer precision = (Integer)materialAndUnitInfo.get("precision");
                BigDecimal baseQty = (BigDecimal)param[1];
                // The conversion is looked up for this material from the base unit to the order
                // unit. Quantity = base × numerator ÷ denominator, rounded to the unit precision;
                // for example base 24, numerator 1, denominator 12 and precision 2 give 2.00.
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(masterid, baseunitId, unitId);
                // With no conversion or a zero numerator, index 0 keeps the assist-quantity total
                // that addPurBillRWParam put there.
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    param[0] = baseQty.multiply(new BigDecimal(muConv.getInt("numerator"))).
                            divide(new BigDecimal(muConv.getInt("denominator")),precision,precisionaccount);
                }
                if (logger.isDebugEnabled()){
                    logger.debug("APVerifyHelper的queryEntryIds单位换算后参数" + SerializationUtils.toJsonString(param));
                }
            }
        }
        if (logger.isDebugEnabled()){
            logger.debug("APVerifyHelper的queryEntryIds返回参数" + SerializationUtils
                    .toJsonString(paramListPass));
        }
        return paramListPass;
    }

    /**
     * 反核销
     * @param disposeList
     */
    public static void processAPUnVerifyResult(List<Map<String, Object>> disposeList) {
        // Mirrors processAPVerifyResult with every sign reversed. Unlike verification, no overrun
        // check follows the source-bill updates.
        if (disposeList == null || disposeList.isEmpty()){
            return;
        }
        //是否采购收票
        boolean mscommon = CommonVerifyHelper.isMscommon(disposeList.get(0));
        // isVerify false makes setRwJoinPirceQty cap join-price quantities at what is already
        // joined, not at what remains.
        boolean  isVerify=false;
        Map<Long, APVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList,isVerify);
        List<Object[]> purInBillParamList = new ArrayList<>();
        List<Object[]> purReceBillParamList = new ArrayList<>();
        //key :orgid, value :需要反写分录Entryid:数量
        Map<Long, List<Object[]>> paramListOrgMap = new HashMap<>(verifyEntryModelMap.size());
        List<Object[]> purContractParamList = new ArrayList<>(verifyEntryModelMap.size());
        for (APVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()) {
            addPurInBillRWParam(verifyEntryModel, purInBillParamList,mscommon);
            addPurReceBillRWParam(verifyEntryModel, purReceBillParamList,mscommon);
            addPurBillRWParam(verifyEntryModel, paramListOrgMap);
            //采购合同应付数
            addPurContractRWParam(verifyEntryModel,purContractParamList);
        }
        //采购合同应付数量核销
        List<Object[]>conmWbParam = TrackContractHelper.trackContractInfo(purContractParamList,"conm_purcontract");
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!purInBillParamList.isEmpty()) {
                    // Same parameter layout as in verification, with the signs reversed: remaining
                    // columns grow and done columns shrink. For example, reversing 3 turns 7 / 3
                    // back into 10 / 0.
                    String sql = "update t_im_purinbillentry_r set  "
                            + "funverifyqty = funverifyqty+?,"
                            + "fverifyqty = fverifyqty-?,  "
                            + "funverifybaseqty = funverifybaseqty+?,"
                            + "fverifybaseqty = fverifybaseqty-?,  "
                            + "fremainjoinpriceqty = fremainjoinpriceqty+?, "
                            + "fjoinpriceqty = fjoinpriceqty-?,  "
                            + "fremainjoinpricebaseqty = fremainjoinpricebaseqty+?, "
                            + "fjoinpricebaseqty = fjoinpricebaseqty-?  "
                            + "where fentryid=? and fid = ?";
                    // Only bill ids are collected here, because they are needed only for the
                    // sharding hint.
                    List<Long>ids = new ArrayList<>(purInBillParamList.size());
                    for(Object[] ob :purInBillParamList){
                        ids.add((Long)ob[9]);
                    }
                    //采购入库单
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purinbill",new HintCondition[]{new HintCondition("fid",FilterType.in_range,ids)})){
                        DB.executeBatch(new DBRoute("scm"), sql, purInBillParamList);
                    }
                }
                if (!purReceBillParamList.isEmpty()) {
                    String sql = "update t_im_purrecbillentry_r set  "
                            + "funverifyqty = funverifyqty+?,"
                            + "fverifyqty = fverifyqty-?,  "
                            + "funverifybaseqty = funverifybaseqty+?,"
                            + "fverifybaseqty = fverifybaseqty-?,  "
                            + "fremainjoinpriceqty = fremainjoinpriceqty+?, "
                            + "fjoinpriceqty = fjoinpriceqty-?,  "
                            + "fremainjoinpricebaseqty = fremainjoinpricebaseqty+?, "
                            + "fjoinpricebaseqty = fjoinpricebaseqty-?  "
                            + "where fentryid=? and fid = ?";
                    //采购收货单
                    List<Long>ids = new ArrayList<>(purReceBillParamList.size());
                    for(Object[] ob :purReceBillParamList){
                        ids.add((Long)ob[9]);
                    }
                    //采购收货单
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purrecbill",new HintCondition[]{new HintCondition("fid",FilterType.in_range,ids)})){
                        DB.executeBatch(new DBRoute("scm"), sql, purReceBillParamList);
                    }
                }
                // Order rows get the same settle-org filter and unit conversion as in verification
                // before they are subtracted.
                if (!paramListOrgMap.isEmpty()) {
                    //queryEntryIds返回值
                    List<Object[]> paramListPass = queryEntryIds(paramListOrgMap);
                    if (paramListPass.size()>0){
                        paramListPass.sort((o1,o2)-> {
                            if(o1[3] instanceof Long && o2[3] instanceof Long){
                                return ((Long)o1[3]).compareTo((Long)o2[3]);
                            }
                            return 0;
                        });
                        //采购订单
                        if (!"purself".equals(disposeList.get(0).get("verifyrelation"))) {
                            // Runs only when the first map's relation is not purself. The
                            // parameters are quantity, base quantity, amount, order entry id and
                            // order bill id.
                            String sql =
                                    "update t_pm_purorderbillentry_r set fpayablepriceqty = fpayablepriceqty-?," +
                                            "fpayablebaseqty = fpayablebaseqty-?, fpayableamount= fpayableamount-? where fentryid=?  and fid = ?";
                            DB.executeBatch(new DBRoute("scm"), sql, paramListPass);
                        }
                    }
                }
                // Contract payable figures are reduced by entry id alone, with rows shaped by
                // TrackContractHelper.
                if (conmWbParam !=null && conmWbParam.size() > 0) {
                    String sql ="update t_conm_purcontractentry_r set fpayablepriceqty = fpayablepriceqty-?," +
                            "fpayablebaseqty = fpayablebaseqty-?,fpayableamount= fpayableamount-?  where fentryid=?";
                    DB.executeBatch(new DBRoute("scm"), sql, conmWbParam);
                }
            } catch (Exception ex) {
                // The rollback covers every batch already run in this transaction.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 按分录合并核销/反核销参数，构建核销模型
     */
    private static Map<Long, APVerifyEntryModel> buildVerifyModel(List<Map<String, Object>> disposeList, Boolean isVerify) {
        //key:entrypk value:核销/反核销实体
        Map<Long, APVerifyEntryModel> verifyEntryModelMap = new HashMap<>(disposeList.size());
        // Merges the maps that share an entry id into one model, then loads each referenced
        // purchase-in or purchase-receipt entry to fill in its bill id, its links and its
        // join-price quantities. inForPo and reForPo hold the entry ids for each bill type. The
        // two sets hold their bill ids for the query filters and sharding hints.
        List<Long>inForPo = new ArrayList<>();
        List<Long>reForPo = new ArrayList<>();

        Set<Long>inEntityIds = new HashSet<>();
        Set<Long>reEntityIds = new HashSet<>();
        for (Map<String, Object> dispose : disposeList) {
            if (logger.isDebugEnabled()){
                logger.debug("构建核销模型入参dispose: Key:" +
                        StringUtils.join(dispose.keySet().toArray(),",") +
                        " Value:"+ StringUtils.join(dispose.values().toArray(),","));
            }
            APVerifyEntryModel entryModel = getVerifyEntryModel(dispose);
            if (logger.isDebugEnabled()){
                logger.debug("构建核销模型: entryModel:"+entryModel.toString());
            }
            Long entryModelPk = entryModel.getEntryPk();
            // 先获取是否已经在之前的核销数据出现过，entryModelPk相同的情况
            APVerifyEntryModel unVerifyEntryModel = verifyEntryModelMap.get(entryModelPk);
            // 如果此分录已存在，则累加核销数量、核销金额、辅助核销明细
            if (unVerifyEntryModel != null){
                // When an entry id repeats, the new model takes the sums of both and the earlier
                // model's assist rows, then replaces it in the map. Example: quantities 2 and then
                // 3 for entry 5 leave one model with 5.
                entryModel.setVerifyQty(entryModel.getVerifyQty().add(unVerifyEntryModel.getVerifyQty()));
                entryModel.setVerifyBaseQty(entryModel.getVerifyBaseQty().add(unVerifyEntryModel.getVerifyBaseQty()));
                entryModel.setVerifyAmt(entryModel.getVerifyAmt().add(unVerifyEntryModel.getVerifyAmt()));
                List<APVerifyAsstEntryModel> unVerifyEntryModelAsstEntry = unVerifyEntryModel.getAsstEntrys();
                if(!unVerifyEntryModelAsstEntry.isEmpty()){
                    entryModel.getAsstEntrys().addAll(unVerifyEntryModelAsstEntry);
                }
            }
            // Assist totals are recomputed on the merged list, so they cover every assist row seen
            // so far for this entry id.
            setAsstAllQty(entryModel);
            verifyEntryModelMap.put(entryModelPk,entryModel);
            // contains keeps each entry id once in the per-type list, though the bill-id sets
            // would absorb repeats anyway.
            if ("im_purinbill".equals(entryModel.getEntity())&& !inForPo.contains(entryModelPk)){
                inForPo.add(entryModelPk);
                inEntityIds.add(entryModel.getEntityId());
            } else if ("im_purreceivebill".equals(entryModel.getEntity()) && !reForPo.contains(entryModelPk)) {
                reForPo.add(entryModelPk);
                reEntityIds.add(entryModel.getEntityId());
            }
        }
        // Maps each source entry id to the payable-bill detail entry ids found for it.
        // setRwJoinPirceQty compares these with the assist entry ids.
        Map<Long, List<Long>> purInApEntryMap = getApEntryList("im_purinbill",inForPo,inEntityIds);
        Map<Long, List<Long>> purrceApEntryMap = getApEntryList("im_purreceivebill",reForPo, reEntityIds);
        if (!inForPo.isEmpty()) {
            QFilter inForPoQF = new QFilter("billentry.id", "in", inForPo);
            inForPoQF = inForPoQF.and(new QFilter("id", "in", inEntityIds));
            DynamicObjectCollection inForPoBills = new DynamicObjectCollection();
            // Filtering on both entry id and bill id under a sharding hint keeps the lookup to the
            // shards of these bills. A returned row whose entry id has no model is skipped in
            // addEntryModelInfo.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purinbill",new HintCondition[]{new HintCondition("fid",FilterType.in_range,inEntityIds)})){
                inForPoBills = QueryServiceHelper.query("im_purinbill",
                        "id,billentry.id,"
                                + "billentry.mainbillentity,billentry.mainbillid,billentry.mainbillentryid,"
                                + "billentry.material.masterid as billentry.material,"
                                + "billentry.unit.precision,billentry.unit.precisionaccount,"
                                + "billentry.remainjoinpriceqty,billentry.remainjoinpricebaseqty,"
                                + "billentry.joinpriceqty,billentry.joinpricebaseqty,"
                                + "billentry.conbillentity,billentry.conbillid,billentry.conbillentryid", inForPoQF.toArray());
            }
            if (inForPoBills != null && !inForPoBills.isEmpty()) {
                for (DynamicObject inForPoBill : inForPoBills) {
                    addEntryModelInfo(isVerify, verifyEntryModelMap, inForPoBill,purInApEntryMap);
                }
            }
        }
        if (!reForPo.isEmpty()) {
            QFilter reForPoQF = new QFilter("billentry.id", "in", reForPo);
            reForPoQF = reForPoQF.and(new QFilter("id", "in", reEntityIds));
            DynamicObjectCollection reForPoBills = new DynamicObjectCollection();
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purreceivebill",new HintCondition[]{new HintCondition("fid",FilterType.in_range,reEntityIds)})){
                reForPoBills = QueryServiceHelper.query("im_purreceivebill",
                        "id,billentry.id,billentry.mainbillentity,billentry.mainbillid,"
                                + "billentry.mainbillentryid,billentry.material.masterid as billentry.material,"
                                + "billentry.unit.precision,billentry.unit.precisionaccount,"
                                + "billentry.remainjoinpriceqty,billentry.remainjoinpricebaseqty,"
                                + "billentry.joinpriceqty,billentry.joinpricebaseqty,"
                                + "billentry.conbillentity,billentry.conbillid,billentry.conbillentryid", reForPoQF.toArray());
            }
            if (reForPoBills != null && !reForPoBills.isEmpty()) {
                for (DynamicObject inForPoBill : reForPoBills) {
                    addEntryModelInfo(isVerify, verifyEntryModelMap, inForPoBill,purrceApEntryMap);
                }
            }
        }
        return verifyEntryModelMap;
    }

    /**
     * Sums the assist verify quantity and base quantity. A model without assist rows gets zero
     * totals, so its order and contract parameters carry zero quantity but the full verify amount.
     */
    private static void setAsstAllQty(APVerifyEntryModel entryModel) {
        //辅助核销明细
        BigDecimal asstAllPriceQty = BigDecimal.ZERO;
        BigDecimal asstAllPriceBaseQty = BigDecimal.ZERO;
        for (APVerifyAsstEntryModel asstEntry : entryModel.getAsstEntrys()) {
            BigDecimal asstVerifyQty = asstEntry.getAsstVerifyQty();
            asstAllPriceQty = asstAllPriceQty.add(asstVerifyQty);
            asstAllPriceBaseQty = asstAllPriceBaseQty.add(asstEntry.getAsstVerifyBaseQty());
        }
        entryModel.setAsstAllPriceQty(asstAllPriceQty);
        entryModel.setAsstAllPriceBaseQty(asstAllPriceBaseQty);
    }

    /**
     * Copies what the source bill entry holds onto the model with the same entry id: bill id,
     * join-price quantities, and purchase-order or contract links. Without these links,
     * addPurBillRWParam skips the model, and addPurContractRWParam skips it unless one of the two
     * links is present.
     */
    private static void addEntryModelInfo(Boolean isVerify, Map<Long, APVerifyEntryModel> verifyEntryModelMap,
                                          DynamicObject inForPoBillEntry, Map<Long, List<Long>> apEntryMap) {
        Long entryId = inForPoBillEntry.getLong("billentry.id");
        APVerifyEntryModel apVerifyEntryModel = verifyEntryModelMap.get(entryId);
        List<Long> apEntrylist = apEntryMap.get(entryId);
        if (apVerifyEntryModel == null) {
            return;
        }
        Long entityId = inForPoBillEntry.getLong("id");
        apVerifyEntryModel.setEntityId(entityId);
        String mainbillentity = inForPoBillEntry.getString("billentry.mainbillentity");

        Long mainbillentryid = inForPoBillEntry.getLong("billentry.mainbillentryid");
        Long mainbillid = inForPoBillEntry.getLong("billentry.mainbillid");
        // 设置反写的采购收票数量
        setRwJoinPirceQty(isVerify, inForPoBillEntry, apVerifyEntryModel,apEntrylist);
        // Order links are set only when the main bill is a purchase order with a non-zero entry
        // id.
        if (0L != mainbillentryid && "pm_purorderbill".equals(mainbillentity)) {
            apVerifyEntryModel.setMainbillid(mainbillid);
            apVerifyEntryModel.setMainBillEntryid(mainbillentryid);
        }
        //采购合同
        String conbillentity = inForPoBillEntry.getString("billentry.conbillentity");
        Long conbillid = inForPoBillEntry.getLong("billentry.conbillid");
        Long conbillentryid = inForPoBillEntry.getLong("billentry.conbillentryid");
        // Contract links need a non-zero bill id, a non-zero entry id and the purchase-contract
        // entity, all three.
        if (0L != conbillid && 0L != conbillentryid && "conm_purcontract".equals(conbillentity)) {
            apVerifyEntryModel.setConbillentity(conbillentity);
            apVerifyEntryModel.setConbillid(conbillid);
            apVerifyEntryModel.setConbillentryid(conbillentryid);
        }
    }

    /**
     * 向上游回写的采购收票数是当前待回写的分录排除已回写的辅助分录的未核销数总和
     */
    private static void setRwJoinPirceQty(Boolean isVerify, DynamicObject inForPoBillEntry,
                                          APVerifyEntryModel apVerifyEntryModel,List<Long> apEntrylist) {
        // For purself the join-price quantities are left unchanged. Otherwise, assist rows whose
        // ids appear among the payable detail entries are flagged botpGen and excluded from the
        // sums.
        String verifyRelation = apVerifyEntryModel.getVerifyRelation();
        if ("purself".equals(verifyRelation)) {
            return;
        }

        // 向上游回写的采购收票数是当前待回写的分录排除已回写的辅助分录的未核销数总和
        boolean isAllBotpGenArEntry = true;

        List<APVerifyAsstEntryModel> asstEntrys = apVerifyEntryModel.getAsstEntrys();

        // 排除已经生成应付单的辅助分录
        if (apEntrylist != null && !apEntrylist.isEmpty() ) {
            for (APVerifyAsstEntryModel asstEntry : asstEntrys) {
                Long asstEntryPk = asstEntry.getAsstEntryPk();
                if (apEntrylist.contains(asstEntryPk)) {
                    asstEntry.setBotpGen(true);
                } else {
                    isAllBotpGenArEntry = false;
                }
            }
        } else {
            isAllBotpGenArEntry = false;
        }

        // When every assist row already has a payable entry, nothing is set, and the model's
        // join-price values stay as they were.
        if (isAllBotpGenArEntry){
            return;
        }

        // 计算采购收票数量和基本数量
        BigDecimal needJoinPriceQty = BigDecimal.ZERO;
        BigDecimal needJoinPriceBaseQty = BigDecimal.ZERO;
        BigDecimal verifyQty = apVerifyEntryModel.getVerifyQty();
        Long measureunit = apVerifyEntryModel.getMeasureunit();
        Long  materialid = inForPoBillEntry.getLong("billentry.material");
        Integer  precision = inForPoBillEntry.getInt("billentry.unit.precision");
        Integer  precisionaccount = inForPoBillEntry.getInt("billentry.unit.precisionaccount");
        //单位换算率缓存
        Map<String, String> cacheMap = new HashMap<>();
        // cacheMap is passed to every rate lookup made for this entry.
        for (APVerifyAsstEntryModel asstEntry : asstEntrys) {
            //排除已生成下游（采购应付）的分录
            if (!asstEntry.isBotpGen() ) {
                Long asstmeasureunit = asstEntry.getAsstmeasureunit();
                BigDecimal asstVerifyQty = asstEntry.getAsstVerifyQty();
                //单位不同时按换算率换算
                if (measureunit != null && asstmeasureunit != null && !measureunit.equals(asstmeasureunit)){
                    BigDecimal unit2ndRate =  BillUnitAndQtytHelper.getUnitRateConv(materialid,measureunit, asstmeasureunit,cacheMap);
                    // The division is skipped for a null, zero or one rate, or when the model's
                    // verify quantity is zero. In those cases the raw assist quantity is added.
                    if (unit2ndRate != null && BigDecimal.ZERO.compareTo(unit2ndRate) != 0 && BigDecimal.ONE.compareTo(unit2ndRate) != 0 && BigDecimal.ZERO.compareTo(verifyQty) != 0){
                        asstVerifyQty = asstVerifyQty.divide(unit2ndRate, precision, PrecisionAccountEnum.getEnumByVal(precisionaccount));
                    }
                }
                needJoinPriceQty = needJoinPriceQty.add(asstVerifyQty);
                needJoinPriceBaseQty = needJoinPriceBaseQty.add(asstEntry.getAsstVerifyBaseQty());
            }
        }
        // 如果是核销
        if (isVerify) {
            BigDecimal remainJoinPriceBaseQty = inForPoBillEntry.getBigDecimal("billentry.remainjoinpricebaseqty");
            BigDecimal remainJoinPriceQty = inForPoBillEntry.getBigDecimal("billentry.remainjoinpriceqty");
            // The join quantity is capped at the remaining amount only when both the quantity and
            // the base quantity need more than remains, compared by magnitude. Example: remaining
            // 5 / 5 with need 8 / 8 gives 5 / 5, but remaining 5 / 9 with need 8 / 8 keeps 8 / 8.
            if (remainJoinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs()) < 0 && remainJoinPriceQty.abs().compareTo(needJoinPriceQty.abs()) < 0) {
                apVerifyEntryModel.setJoinPriceQty(remainJoinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(remainJoinPriceBaseQty);
            } else {
                apVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
            }
            // 如果是反核销
        } else {
            BigDecimal joinPriceQty = inForPoBillEntry.getBigDecimal("billentry.joinpriceqty");
            BigDecimal joinPriceBaseQty = inForPoBillEntry.getBigDecimal("billentry.joinpricebaseqty");
            // Reversal uses the same rule in which both values must exceed, but caps at the
            // already-joined quantities.
            if (joinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs()) < 0 && joinPriceQty.abs().compareTo(needJoinPriceQty.abs()) < 0) {
                apVerifyEntryModel.setJoinPriceQty(joinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(joinPriceBaseQty);
            } else {
                apVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
            }
        }
    }

    /**
     * 解析核销字典信息
     */
    private static APVerifyEntryModel getVerifyEntryModel(Map<String, Object> dispose) {
        // Reads one verification map by fixed keys. An absent optional value leaves the model's
        // own default, while a present value of another type fails its cast. Each assist map
        // becomes an assist row appended to the model's list.
        APVerifyEntryModel entryModel = new APVerifyEntryModel();
        entryModel.setEntity((String) dispose.get("entity"));
        entryModel.setEntityId((Long) dispose.get("pk"));
        entryModel.setEntryPk((Long) dispose.get("entrypk"));
        entryModel.setOrgid((Long) dispose.get("orgid"));
        entryModel.setVerifyRelation((String) dispose.get("verifyrelation"));
        entryModel.setVerifyType((String) dispose.get("verifytype"));
        Object verifyamt = dispose.get("verifyamt");
        Object measureunit = dispose.get("measureunit");
        if (measureunit != null) {
            entryModel.setMeasureunit((Long) measureunit);
        }
        if (verifyamt != null) {
            entryModel.setVerifyAmt((BigDecimal) verifyamt);
        }
        Object verifyqty = dispose.get("verifyqty");
        if (verifyqty != null) {
            entryModel.setVerifyQty((BigDecimal) verifyqty);
        }
        Object verifybaseqty = dispose.get("verifybaseqty");
        if (verifybaseqty != null) {
            entryModel.setVerifyBaseQty((BigDecimal) verifybaseqty);
        }
        Object isbotp = dispose.get("isbotp");
        if (isbotp != null) {
            entryModel.setBotp((Boolean) isbotp);
        }
        Object iswrittenoffverify = dispose.get("iswrittenoffverify");
        if (iswrittenoffverify != null) {
            entryModel.setIswrittenoffverify((Boolean) iswrittenoffverify);
        }
        //解析采购应付核销-辅助核销明细字典信息
        List<Map<String, Object>> asstDataList = (List<Map<String, Object>>) dispose.get("asstdata");
        if (asstDataList != null && !asstDataList.isEmpty()) {
            for (Map<String, Object> asstData : asstDataList) {
                APVerifyAsstEntryModel asstEntry = new APVerifyAsstEntryModel();
                asstEntry.setAsstEntity((String) asstData.get("asstentity"));
                asstEntry.setAsstEntryPk((Long) asstData.get("asstentrypk"));
                asstEntry.setAsstmeasureunit((Long) asstData.get("asstmeasureunit"));
                Object asstverifyqty = asstData.get("asstverifyqty");
                if (asstverifyqty != null) {
                    asstEntry.setAsstVerifyQty((BigDecimal) asstverifyqty);
                }
                Object asstverifybaseqty = asstData.get("asstverifybaseqty");
                if (asstverifybaseqty != null) {
                    asstEntry.setAsstVerifyBaseQty((BigDecimal) asstverifybaseqty);
                }
                entryModel.getAsstEntrys().add(asstEntry);
            }
        }
        return entryModel;
    }

    /**
     * Builds the five-value order parameter [assist qty total, assist base qty total, verify
     * amount, order entry id, order bill id] and groups it by verification org. It is skipped when
     * the model has no order entry.
     */
    private static void addPurBillRWParam(APVerifyEntryModel verifyEntryModel, Map<Long, List<Object[]>> paramListOrgMap) {
        Long mainBillEntryid = verifyEntryModel.getMainBillEntryid();
        Long mainBillId = verifyEntryModel.getMainbillid();
        if (mainBillEntryid == null || mainBillEntryid == 0) {
            return;
        }
        //采购数量
        BigDecimal verifyQty = verifyEntryModel.getAsstAllPriceQty();
        //采购基本数量
        BigDecimal verifyBaseQty = verifyEntryModel.getAsstAllPriceBaseQty();
        //采购金额
        BigDecimal verifyAmt = verifyEntryModel.getVerifyAmt();
        Long orgid = verifyEntryModel.getOrgid();
        // Index 0 is provisional, because queryEntryIds overwrites it with the base quantity or
        // the converted quantity.
        Object[] qtyParam = new Object[]{verifyQty, verifyBaseQty, verifyAmt, mainBillEntryid, mainBillId};
        List<Object[]> purBillQtyParamList = paramListOrgMap.get(orgid);
        if (purBillQtyParamList == null) {
            purBillQtyParamList = new ArrayList<>();
            paramListOrgMap.put(orgid,purBillQtyParamList);
        }
        purBillQtyParamList.add(qtyParam);
        if (logger.isDebugEnabled()) {
            logger.debug("添加采购订单反写参数: outForOrderParam:" + SerializationUtils.toJsonString(purBillQtyParamList));
        }
    }

    /**
     * Builds the ten values in the placeholder order of the purchase-receipt update. With
     * mscommon, the verify quantities become zero so that only the join-price columns move.
     * entryPk and entityId unbox to long, so a model missing either one throws
     * NullPointerException.
     */
    private static void addPurReceBillRWParam(APVerifyEntryModel verifyEntryModel, List<Object[]> paramList,boolean mscommon) {
        String entity = verifyEntryModel.getEntity();
        if (!"im_purreceivebill".equals(entity)) {
            return;
        }
        long entryPk = verifyEntryModel.getEntryPk();
        long entityId = verifyEntryModel.getEntityId();
        BigDecimal verifyQty = verifyEntryModel.getVerifyQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getVerifyBaseQty();
        //采购收票时不更新核销数量
        if(mscommon){
            verifyQty = BigDecimal.ZERO;
            verifyBaseQty = BigDecimal.ZERO;
        }
        BigDecimal joinPriceQty = verifyEntryModel.getJoinPriceQty();
        BigDecimal joinPriceBaseQty = verifyEntryModel.getJoinPriceBaseQty();
        // Each quantity appears twice because the SQL moves it from the remaining column to the
        // done column.
        Object[] param = new Object[]{verifyQty,verifyQty, verifyBaseQty,verifyBaseQty,
                joinPriceQty, joinPriceQty, joinPriceBaseQty,joinPriceBaseQty,
                entryPk, entityId};
        paramList.add(param);
    }

    /**
     * Same layout and zeroing as the receipt builder. notUpdVerify carries the caller's mscommon
     * flag.
     */
    private static void addPurInBillRWParam(APVerifyEntryModel verifyEntryModel, List<Object[]> paramList,boolean notUpdVerify) {
        String entity = verifyEntryModel.getEntity();
        if (!"im_purinbill".equals(entity)) {
            return;
        }
        long entryPk = verifyEntryModel.getEntryPk();
        long entityId = verifyEntryModel.getEntityId();
        BigDecimal verifyQty = verifyEntryModel.getVerifyQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getVerifyBaseQty();
        if(notUpdVerify){
            verifyQty = BigDecimal.ZERO;
            verifyBaseQty = BigDecimal.ZERO;
        }
        BigDecimal joinPriceQty = verifyEntryModel.getJoinPriceQty();
        BigDecimal joinPriceBaseQty = verifyEntryModel.getJoinPriceBaseQty();
        Object[] param = new Object[]{verifyQty,verifyQty, verifyBaseQty,verifyBaseQty,
                joinPriceQty, joinPriceQty, joinPriceBaseQty,joinPriceBaseQty,
                entryPk, entityId};
        paramList.add(param);
    }

    /**
     * Delegates to CommonVerifyHelper with the payable bill entity and its detail entry. Its
     * result is read in setRwJoinPirceQty as source entry id to payable detail entry ids.
     */
    private static Map<Long, List<Long>> getApEntryList(String billType,List<Long> entryIds,Set<Long>entityIds) {
        return CommonVerifyHelper.getSpecEntryList(billType, entityIds,entryIds, "ap_finapbill","detailentry");
    }

    /**
     * @param verifyEntryModel 当前行的核销信息
     * @param purContractParamList 采购合同反写数量、金额
     */
    private static void addPurContractRWParam(APVerifyEntryModel verifyEntryModel, List<Object[]> purContractParamList) {
        // A model is included when it links to an order entry or a contract entry; either one is
        // enough. Its quantities are the assist totals, not the model's verify quantity. The nine
        // values go to TrackContractHelper.trackContractInfo, which returns the rows for the
        // contract update.
        Long mainBillEntryid = verifyEntryModel.getMainBillEntryid();
        Long conbillEntryid = verifyEntryModel.getConbillentryid();
        if ((mainBillEntryid == null || mainBillEntryid == 0)&&(conbillEntryid==null||conbillEntryid==0)) {
            return;
        }
        Long measureunit = verifyEntryModel.getMeasureunit();
        //采购数量
        BigDecimal verifyQty = verifyEntryModel.getAsstAllPriceQty();
        //采购基本数量
        BigDecimal verifyBaseQty = verifyEntryModel.getAsstAllPriceBaseQty();
        //采购金额
        BigDecimal verifyAmt = verifyEntryModel.getVerifyAmt();
        Long orgid = verifyEntryModel.getOrgid();
        Long mainbillid = verifyEntryModel.getMainbillid();
        Long conbillid = verifyEntryModel.getConbillid();
        Object[] qtyParam = new Object[]{verifyQty, verifyBaseQty, measureunit,  verifyAmt, orgid, mainBillEntryid,  mainbillid, conbillid,conbillEntryid};
        purContractParamList.add(qtyParam);
    }



}
