/*
 * Applies accounts-receivable verification and unverification results to sales outbound bill
 * entries and to the sales order entries they came from, using batched SQL updates inside a
 * required transaction. buildVerifyModel turns the incoming dispose maps into one
 * ARVerifyEntryModel per entry pk. It merges duplicates and fills in data queried from the
 * outbound bill: source order and contract ids, plus a join-price quantity capped by what the
 * entry still allows. addSaleOutBillRWParam then builds ten-value rows for the outbound entry
 * update, and addSaleBillRWParam groups rows per order entry, which dealSalOderWBQty turns into
 * absolute confirm quantity and amount values. Verification uses direction +1 and unverification
 * -1, while processARVerifyJoinQtyResult skips the model and writes the caller's quantities
 * directly.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.scmc.im.consts.ARVerifyAsstEntryModel;
import kd.scmc.im.consts.ARVerifyEntryModel;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;

/**
 * Stateless static helper: all working data lives in local lists and maps handed from one method
 * to the next.
 */
public class ARVerifyHelper {
    protected static final Log logger = LogFactory.getLog(ARVerifyHelper.class);
    /**
     * Entity key of the bill whose entries getBillMapping collects from asst entries; it is also
     * passed as the upstream entity to CommonVerifyHelper.getUpEntryList.
     */
    private static final String AR_REVCFMBILL ="ar_revcfmbill";

    private static final String AR_FINARBILL ="ar_finarbill";

    /**
     * 处理应收核销——关联请款数量、关联请款基本数量
     * @param disposeList 核销参数Map 中参数有 keys :[id, entryid, qty, baseqty]
     */
    public static void processARVerifyJoinQtyResult(List<Map<String, Object>> disposeList) {

        // Null or empty input returns before any transaction is opened.
        if(disposeList == null || disposeList.isEmpty()){
            return;
        }
        // Each row follows the SQL placeholder order: qty twice (subtracted from remaining, added
        // to joined), base qty twice, then entry id and bill id, so ob[5] below is the bill id.
        List<Object[]> saleOutBillParamList = new ArrayList<>(16);
        for (Map<String, Object> disposeParam : disposeList) {
            // These casts require Long and BigDecimal values under exactly these keys; any other
            // type throws ClassCastException before any update runs.
            Long entryPk = (Long) disposeParam.get("entryid");
            Long entityId = (Long) disposeParam.get("id");
            BigDecimal joinPriceQty = (BigDecimal) disposeParam.get("qty");
            BigDecimal joinPriceBaseQty = (BigDecimal) disposeParam.get("baseqty");
            Object[] param = new Object[]{joinPriceQty, joinPriceQty,
                    joinPriceBaseQty, joinPriceBaseQty,
                    entryPk, entityId};
            saleOutBillParamList.add(param);
        }
        // Any exception inside the transaction marks it for rollback and is rethrown, so the whole
        // batch is written or none of it is.
        try (TXHandle h = TX.required()) {
            try {
                if (!saleOutBillParamList.isEmpty()) {
                    // Example: qty 3 on an entry with remaining 10 and joined 2 leaves remaining 7
                    // and joined 5; base columns move the same way with baseqty.
                    String sql = "update t_im_saloutbillentry_r set " +
                            " fremainjoinpriceqty = fremainjoinpriceqty-?,fjoinpriceqty = fjoinpriceqty+?, " +
                            " fremainjoinpricebaseqty = fremainjoinpricebaseqty-?,fjoinpricebaseqty = fjoinpricebaseqty+? " +
                            " where fentryid=? and fid = ?";

                    // The bill ids feed a sharding hint on t_im_saloutbill so the batch reaches
                    // the shards holding those bills; the hint lives only inside the
                    // try-with-resources block.
                    List<Long> ids = new ArrayList<>(saleOutBillParamList.size());
                    for (Object[] ob : saleOutBillParamList) {
                        ids.add((Long) ob[5]);
                    }
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_saloutbill",
                            new HintCondition("fid", FilterType.in_range, ids))) {
                        DB.executeBatch(new DBRoute("scm"), sql, saleOutBillParamList);
                    }
                }
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }

    }

    /**
     * Verification: builds merged models with join quantity capped by remaining, collects outbound
     * and sales order rows, and computes the new order totals before the transaction opens;
     * afterwards checkBillBaseQty rejects any outbound entry pushed past its quantity.
     */
    public static void processARVerifyResult(List<Map<String, Object>> disposeList) {
        if (disposeList == null || disposeList.isEmpty()) {
            return;
        }
        // The flag is read from the first dispose map only and applies to every row; when true,
        // addSaleOutBillRWParam zeroes the verify quantities so only the join-price columns move.
        boolean mscommon = CommonVerifyHelper.isMscommon(disposeList.get(0));
        // Passing true makes setRwJoinPirceQty cap the join quantity by the entry's remaining
        // join-price quantities.
        Map<Long, ARVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList, true);

        List<Object[]> saleOutBillParamList = new ArrayList<>();
        Map<Long, List<Object[]>> entryModelDataMap = new HashMap<>(verifyEntryModelMap.size());
        for (ARVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()) {
            addSaleOutBillRWParam(verifyEntryModel, saleOutBillParamList, mscommon);
            addSaleBillRWParam(verifyEntryModel, entryModelDataMap);
        }

        // Direction ONE adds the verified amounts to the order's confirm values; this returns null
        // when no model links to a sales order, which the later isEmpty check guards before size()
        // is called.
        List<Object[]> paramListPass = dealSalOderWBQty(entryModelDataMap, BigDecimal.ONE);
        try (TXHandle h = TX.required()) {
            try {
                if (!saleOutBillParamList.isEmpty()) {
                    // Each row holds ten values: verify qty twice, verify base qty twice, join qty
                    // twice, join base qty twice, then entry id (index 8) and bill id (index 9).
                    String sql = "update t_im_saloutbillentry_r set " +
                            " funverifyqty = funverifyqty-?,fverifyqty = fverifyqty+?, " +
                            " funverifybaseqty = funverifybaseqty-?,fverifybaseqty = fverifybaseqty+?, " +
                            " fremainjoinpriceqty = fremainjoinpriceqty-?,fjoinpriceqty = fjoinpriceqty+?, " +
                            " fremainjoinpricebaseqty = fremainjoinpricebaseqty-?,fjoinpricebaseqty = fjoinpricebaseqty+? " +
                            " where fentryid=? and fid = ?";
                    List<Long> ids = new ArrayList<>(saleOutBillParamList.size());
                    List<Long> entryId = new ArrayList<>(saleOutBillParamList.size());
                    for (Object[] ob : saleOutBillParamList) {
                        ids.add((Long) ob[9]);
                        entryId.add((Long) ob[8]);
                    }
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_saloutbill",
                            new HintCondition("fid", FilterType.in_range, ids))) {
                        logger.info("processARVerifyResult——SQL:" + sql);
                        DB.executeBatch(new DBRoute("scm"), sql, saleOutBillParamList);
                    }
                    // Runs after the update so it sees the new values; its exception lands in the
                    // catch below and rolls back the outbound batch.
                    checkBillBaseQty(ids, entryId, "im_saloutbill");
                }
                // The order rows carry absolute confirm values, not increments, because
                // dealSalOderWBQty already added this batch to the stored totals.
                if (!entryModelDataMap.isEmpty() && paramListPass.size() > 0) {
                    String sql = "update t_sm_salorderentry_r set " +
                            " FConfirmQty =  ?, FConfirmBaseQty = ?,FConfirmAmount = ? " +
                            " where fentryid = ? and fid = ?";
                    DB.executeBatch(new DBRoute("scm"), sql, paramListPass);
                }
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Fails the operation when any given entry shows over-verification: a positive entry whose
     * unverified base qty went below zero while verified stays positive, or a negative entry with
     * the mirrored signs. Example: verifying 12 on an entry whose unverified base was 10 leaves -2
     * unverified and 12 verified, which matches.
     */
    private static void checkBillBaseQty(List<Long> ids, List<Long> entryId, String billEntity) {
        // The bill-id and entry-id conditions are applied independently, so any listed entry on
        // any listed bill is checked.
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilter.and("billentry.id", "in", entryId);

        QFilter qFilterBlue = new QFilter("billentry.unverifybaseqty", "<", BigDecimal.ZERO);
        qFilterBlue.and("billentry.verifybaseqty", ">", BigDecimal.ZERO);

        QFilter qFilterRed = new QFilter("billentry.unverifybaseqty", ">", BigDecimal.ZERO);
        qFilterRed.and("billentry.verifybaseqty", "<", BigDecimal.ZERO);

        QFilter all = qFilterBlue.or(qFilterRed);
        qFilter.and(all);

        boolean isHasErrorBill = QueryServiceHelper.exists(billEntity, qFilter.toArray());
        if (isHasErrorBill) {
            throw new KDBizException(ResManager.loadKDString("反写超额，不允许执行", "APVerifyHelper_0", "scmc-im-business"));
        }
    }

    /**
     * Reads each linked sales order entry's current confirm qty, base qty and amount, adds the
     * matching model rows times direction, and derives the business-unit qty from the new base
     * qty; returns null when the map is empty.
     */
    private static List<Object[]> dealSalOderWBQty(Map<Long, List<Object[]>> entryModelDataMap, BigDecimal direction) {
        if (entryModelDataMap.isEmpty()) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("ARVerifyHelper#dealSalOderWBQty参数paramListOrgMap.size=" + entryModelDataMap.size());
        }
        List<Object[]> paramList = new ArrayList<>(entryModelDataMap.size());
        // Only entries found by this query get a row, so model rows for order entries that no
        // longer exist produce no update.
        QFilter filter = new QFilter("billentry.id", "in", entryModelDataMap.keySet());
        if (logger.isDebugEnabled()) {
            logger.debug("ARVerifyHelper#dealSalOderWBQty查询销售订单过滤条件为:" + filter);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("getsalebillmainentryid", "sm_salorder", getSelectFields(),
                filter.toArray(), "")) {
            for (Row row : ds) {
                if (logger.isDebugEnabled()) {
                    logger.debug("根据核销模型的核心单据行id查取的销售订单行数据:" + row);
                }
                BigDecimal cfmQty = row.getBigDecimal("confirmqty");
                BigDecimal cfmBaseQty = row.getBigDecimal("confirmbaseqty");
                BigDecimal cfmAmount = row.getBigDecimal("confirmamount");
                // Layout matches the order update SQL: [0] confirm qty, [1] confirm base qty, [2]
                // confirm amount, [3] entry id, [4] bill id.
                Object[] paramObj = new Object[5];
                paramObj[3] = row.getLong("entryid");
                paramObj[4] = row.getLong("id");
                Long entryid = row.getLong("entryid");
                // Never null here, because the query filtered on this map's own keys.
                List<Object[]> list = entryModelDataMap.get(entryid);
                if (logger.isDebugEnabled()) {
                    logger.debug("核销模型返回的反写字段值:" + SerializationUtils.toJsonString(list));
                }
                BigDecimal sumBaseQty = BigDecimal.ZERO;
                for (Object[] modelEntry : list) {
                    // Only model rows whose org (index 4) equals this entry's settlement org
                    // count; index 1 is the asst total base qty and index 3 the confirm amount,
                    // while indexes 0 and 2 are not read.
                    if (modelEntry[4] != null && modelEntry[4].equals(row.getLong("entrysettleorg"))) {
                        sumBaseQty = sumBaseQty.add((BigDecimal) modelEntry[1]);
                        // Example: stored amount 100 and two matching rows with confirm amounts 30
                        // and 20 give 150 with direction 1, or 50 with direction -1.
                        cfmAmount = cfmAmount.add(((BigDecimal) modelEntry[3]).multiply(direction));
                    }
                }
                // Example: stored base 10 and matched base sum 4 give 14 when verifying, or 6 when
                // unverifying.
                paramObj[1] = cfmBaseQty.add(sumBaseQty.multiply(direction));
                paramObj[2] = cfmAmount;
                // When a conversion exists with a non-zero numerator and a rounding setting, qty
                // becomes new base times numerator divided by denominator at the unit's precision.
                // Example: base 24, numerator 1, denominator 12, precision 2 gives 2.00. Otherwise
                // the stored confirm qty is written back unchanged.
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(row.getLong("masterid"),row.getLong("baseunit"), row.getLong("unit"));
                if (null != muConv && muConv.getInt("numerator")!=0&&StringUtils.isNotEmpty(row.getString("precisionaccount"))){
                    Integer precision = row.getInteger("precision");
                    Integer precisionaccount = PrecisionAccountEnum.getEnumByVal(Integer.parseInt(row.getString("precisionaccount")));
                    cfmQty = ((BigDecimal) paramObj[1]).multiply(
                            new BigDecimal(muConv.getInt("numerator"))).divide(
                                    new BigDecimal(muConv.getInt("denominator")), precision, precisionaccount);
                }
                paramObj[0] = cfmQty;
                paramList.add(paramObj);
                if (logger.isDebugEnabled()) {
                    logger.debug("反写销售订单参数paramObj:" + SerializationUtils.toJsonString(paramObj));
                }
            }
        }
        return paramList;
    }

    /**
     * The aliases here are the names the row getters in dealSalOderWBQty read, so renaming one
     * requires changing both.
     */
    private static String getSelectFields() {
        List<String> selectors = Arrays.asList("id",
                "billentry.id entryid",
                "billentry.material.masterid masterid",
                "billentry.unit unit",
                "billentry.baseunit baseunit",
                "billentry.unit.precisionaccount precisionaccount",
                "billentry.unit.precision precision",
                "billentry.entrysettleorg entrysettleorg",
                "billentry.joinpriceqty arqty",
                "billentry.basearqty basearqty",
                "billentry.aramount aramount",
                "billentry.confirmqty confirmqty",
                "billentry.confirmbaseqty confirmbaseqty",
                "billentry.confirmamount confirmamount");
        return String.join(",", selectors);
    }

    /**
     * 处理应收反核销
     * @param disposeList 核销参数Map
     */
    public static void processARUnVerifyResult(List<Map<String, Object>> disposeList) {
        // Unverification mirrors processARVerifyResult with signs flipped: the join quantity is
        // capped by the already joined quantity, order totals decrease, and no over-verification
        // check follows the outbound update.
        if(disposeList == null || disposeList.isEmpty()){
            return;
        }
        boolean mscommon = CommonVerifyHelper.isMscommon(disposeList.get(0));
        Map<Long, ARVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList, false);
        List<Object[]> saleOutBillParamList = new ArrayList<>();
        Map<Long, List<Object[]>> entryModelDataMap = new HashMap<>(verifyEntryModelMap.size());
        for(ARVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()){
            addSaleOutBillRWParam(verifyEntryModel, saleOutBillParamList,mscommon);
            addSaleBillRWParam(verifyEntryModel,entryModelDataMap);
        }
        // Direction -1 subtracts the matched base qty and confirm amounts from the order's stored
        // totals.
        List<Object[]> paramListPass = dealSalOderWBQty(entryModelDataMap, BigDecimal.ONE.negate());
        try (TXHandle h = TX.required()) {
            try {
                if (!saleOutBillParamList.isEmpty()) {
                    // Same ten-value row layout as verification; only the plus and minus signs are
                    // swapped, so verified and joined quantities go back to the unverified and
                    // remaining columns.
                    String sql = "update t_im_saloutbillentry_r set " +
                            " funverifyqty = funverifyqty+?,fverifyqty = fverifyqty-?, " +
                            " funverifybaseqty = funverifybaseqty+?,fverifybaseqty = fverifybaseqty-?, " +
                            " fremainjoinpriceqty = fremainjoinpriceqty+?,fjoinpriceqty = fjoinpriceqty-?, " +
                            " fremainjoinpricebaseqty = fremainjoinpricebaseqty+?,fjoinpricebaseqty = fjoinpricebaseqty-? " +
                            "  where fentryid=? and fid =?";
                    List<Long> ids = new ArrayList<>(saleOutBillParamList.size());
                    for (Object[] ob : saleOutBillParamList) {
                        ids.add((Long) ob[9]);
                    }
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_saloutbill",
                            new HintCondition("fid", FilterType.in_range, ids))) {
                        DB.executeBatch(new DBRoute("scm"), sql, saleOutBillParamList);
                    }
                }
                // The same null guard applies: isEmpty is tested first, so paramListPass.size() is
                // never reached on a null result.
                if (!entryModelDataMap.isEmpty() && paramListPass.size() > 0) {
                    String sql = "update t_sm_salorderentry_r set FConfirmQty = ?, FConfirmBaseQty = ?, FConfirmAmount = ? where fentryid = ? and fid = ?";
                    DB.executeBatch(new DBRoute("scm"), sql, paramListPass);
                }
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Merges dispose maps by entry pk: a later map for the same entry absorbs the earlier model's
     * totals and asst entries and replaces it. Example: verify qty 2 then 3 for entry 5 leave one
     * model with 5 and both asst lists. Each model is then enriched from its outbound bill entry.
     */
    private static Map<Long, ARVerifyEntryModel> buildVerifyModel(List<Map<String, Object>> disposeList,
            boolean isVerify) {
        Map<Long, ARVerifyEntryModel> verifyEntryModelMap = new HashMap<>(disposeList.size());
        Set<Long> entityIds = new HashSet<>(16);
        List<Long> outForSale = new ArrayList<>(disposeList.size());
        for(Map<String,Object> dispose : disposeList){
            if (logger.isDebugEnabled()) {
                logger.debug("构建核销模型入参dispose: " + SerializationUtils.toJsonString(dispose));
            }
            ARVerifyEntryModel entryModel = buildVerifyEntryModel(dispose);

            if (logger.isDebugEnabled()) {
                logger.debug("构建核销模型: entryModel:" + SerializationUtils.toJsonString(entryModel));
            }

            Long entryModelPk = entryModel.getEntryPk();
            ARVerifyEntryModel unVerifyEntryModel = verifyEntryModelMap.get(entryModelPk);
            if(unVerifyEntryModel != null){
                entryModel.setVerifyQty(entryModel.getVerifyQty().add(unVerifyEntryModel.getVerifyQty()));
                entryModel.setVerifyBaseQty(entryModel.getVerifyBaseQty().add(unVerifyEntryModel.getVerifyBaseQty()));
                entryModel.setVerifyAmt(entryModel.getVerifyAmt().add(unVerifyEntryModel.getVerifyAmt()));
                entryModel.setConfirmamt(entryModel.getConfirmamt().add(unVerifyEntryModel.getConfirmamt()));

                List<ARVerifyAsstEntryModel> unVerifyEntryModelAsstEntry = unVerifyEntryModel.getAsstEntrys();
                if(!unVerifyEntryModelAsstEntry.isEmpty()){
                    entryModel.getAsstEntrys().addAll(unVerifyEntryModelAsstEntry);
                }
            }
            // Recomputed after each merge so the asst totals cover every asst entry merged into
            // this model.
            setAsstAllQty(entryModel);
            verifyEntryModelMap.put(entryModel.getEntryPk(), entryModel);
            entityIds.add(entryModel.getEntityId());
            outForSale.add(entryModel.getEntryPk());
        }
        // Lookup keyed by outbound entry id; setRwJoinPirceQty treats its lists as asst entry pks
        // already generated from that outbound entry.
        Map<Long, List<Long>>  saleOutApEntryMap = getArEntryList("im_saloutbill",outForSale, entityIds);
        QFilter outForSaleQf = new QFilter("billentry.id", "in", verifyEntryModelMap.keySet());
        outForSaleQf = outForSaleQf.and(new QFilter("id", "in", entityIds));
        //构建得到销售出库单行,统一执行反写核销数量到销售出库表
        DynamicObjectCollection outForSaleBills = new DynamicObjectCollection();
        // The same bill-id sharding hint used for the updates routes this read to the shards
        // holding these bills.
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_saloutbill",
                new HintCondition("fid", FilterType.in_range, entityIds))) {
            outForSaleBills = QueryServiceHelper.query("im_saloutbill", "id,billentry.id,billentry.mainbillentity,"
                    + "billentry.mainbillid,billentry.mainbillentryid,"
                    + "billentry.material.masterid as billentry.material,billentry.unit.precision,billentry.unit.precisionaccount,billentry.remainjoinpriceqty,"
                    + "billentry.remainjoinpricebaseqty,billentry.joinpriceqty,billentry.joinpricebaseqty,"
                    + "billentry.conbillentity,billentry.conbillid,billentry.conbillentryid", outForSaleQf.toArray());
        }
        // With no outbound entries found, the models keep no join quantities or source-order
        // links.
        if (outForSaleBills == null || outForSaleBills.isEmpty()) {
            return verifyEntryModelMap;
        }
        for(DynamicObject outForSaleBill : outForSaleBills){
            Long entryId = outForSaleBill.getLong("billentry.id");
            ARVerifyEntryModel arVerifyEntryModel = verifyEntryModelMap.get(entryId);

            if(arVerifyEntryModel == null) {
                continue;
            }
            List<Long> arEntrylist = saleOutApEntryMap.get(entryId);
            setRwJoinPirceQty(isVerify,outForSaleBill, arVerifyEntryModel , arEntrylist);
            Long entityId = outForSaleBill.getLong("id");
            // Replaces the entity id taken from the dispose map with the id of the bill actually
            // holding this entry.
            arVerifyEntryModel.setEntityId(entityId);

            Long mainbillid = outForSaleBill.getLong("billentry.mainbillid");
            String mainbillentity = outForSaleBill.getString("billentry.mainbillentity");
            Long mainbillentryid = outForSaleBill.getLong("billentry.mainbillentryid");
            // Only a sales order source with a non-zero entry id links the model, and that entry
            // id becomes the grouping key in addSaleBillRWParam.
            if( 0L != mainbillentryid && ("sm_salorder".equals(mainbillentity))){
                arVerifyEntryModel.setMainbillid(mainbillid);
                arVerifyEntryModel.setMainBillEntryid(mainbillentryid);
            }
            String conbillentity = outForSaleBill.getString("billentry.conbillentity");
            Long conbillid = outForSaleBill.getLong("billentry.conbillid");
            Long conbillentryid = outForSaleBill.getLong("billentry.conbillentryid");
            // Contract ids are stored only when both ids are non-zero and the source is a sales
            // contract.
            if( 0L != conbillid && 0L != conbillentryid &&  ("conm_salcontract".equals(conbillentity))){
                arVerifyEntryModel.setConbillentity(conbillentity);
                arVerifyEntryModel.setConbillid(conbillid);
                arVerifyEntryModel.setConbillentryid(conbillentryid);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("完成构建核销模型: verifyEntryModelMap:" + SerializationUtils.toJsonString(verifyEntryModelMap));
        }
        return verifyEntryModelMap;
    }

    /**核销数量合计*/
    private static void setAsstAllQty(ARVerifyEntryModel entryModel) {
        BigDecimal asstAllPriceQty = BigDecimal.ZERO;
        BigDecimal asstAllPriceBaseQty = BigDecimal.ZERO;
        for(ARVerifyAsstEntryModel asstEntry : entryModel.getAsstEntrys()){
            BigDecimal asstVerifyQty = asstEntry.getAsstVerifyQty();
            asstAllPriceQty = asstAllPriceQty.add(asstVerifyQty);
            asstAllPriceBaseQty = asstAllPriceBaseQty.add(asstEntry.getAsstVerifyBaseQty());
        }
        entryModel.setAsstAllPriceQty(asstAllPriceQty);
        entryModel.setAsstAllPriceBaseQty(asstAllPriceBaseQty);
    }

    /**
     * Leaves the join quantity unset for salself relations, for conversion-generated models, and
     * when every asst entry already appears in arEntrylist; otherwise sums qualifying asst
     * quantities and caps them by the outbound entry's figures.
     */
    private static void setRwJoinPirceQty(Boolean isVerify, DynamicObject outForSaleBillentry,
            ARVerifyEntryModel arVerifyEntryModel, List<Long> arEntrylist) {
        String verifyRelation = arVerifyEntryModel.getVerifyRelation();
        if("salself".equals(verifyRelation)){
            return;
        }
        boolean botp = arVerifyEntryModel.isBotp();
        if(botp){
            return;
        }
        //标记下游单据
        boolean isAllBotpGenArEntry = true;
        List<ARVerifyAsstEntryModel> asstEntrys = arVerifyEntryModel.getAsstEntrys();
        if(arEntrylist != null && !arEntrylist.isEmpty()){
            for (ARVerifyAsstEntryModel asstEntry : asstEntrys) {
                Long asstEntryPk = asstEntry.getAsstEntryPk();
                if(arEntrylist.contains(asstEntryPk)){
                    asstEntry.setBotpGen(true);
                    continue;
                }
                isAllBotpGenArEntry = false;
            }
        }else{
            isAllBotpGenArEntry = false;
        }
        if(isAllBotpGenArEntry){
            return;
        }

        BigDecimal needJoinPriceQty = BigDecimal.ZERO;
        BigDecimal needJoinPriceBaseQty = BigDecimal.ZERO;
        BigDecimal verifyQty = arVerifyEntryModel.getVerifyQty();

        Long measureunit = arVerifyEntryModel.getMeasureunit();
        Long	materialid = outForSaleBillentry.getLong("billentry.material");
        Integer precision = outForSaleBillentry.getInt("billentry.unit.precision");
        Integer precisionaccount = outForSaleBillentry.getInt("billentry.unit.precisionaccount");

        //处理辅单据中的上游单据是应收协同单的
        Set<Long> asstHasArfinaBills = dealAsstUpBillIsArBill(asstEntrys);
        if (logger.isDebugEnabled()) {
            logger.debug("获取上游是应收单的单据: dealAsstUpBillIsArBill:" + asstHasArfinaBills);
        }

        Map<String,String> cacheMap = new HashMap<>(16);
        for(ARVerifyAsstEntryModel asstEntry : asstEntrys){
            // Base quantities are summed unconverted; only the business qty goes through unit
            // conversion.
            if(!asstEntry.isBotpGen()
                    && (asstEntry.isHasfinar() || asstHasArfinaBills.contains(asstEntry.getAsstEntryPk()))){
                Long asstmeasureunit = asstEntry.getAsstmeasureunit();
                BigDecimal asstVerifyQty = asstEntry.getAsstVerifyQty();
                //计量单位不相等，需要转换一下。
                if(measureunit != null && asstmeasureunit != null ){
                    if(!measureunit.equals(asstmeasureunit)){
                        // Asst qty is divided by the rate at the outbound unit's precision and
                        // rounding. Example: 24 at rate 12 with precision 2 gives 2.00. A null,
                        // zero or one rate, or a zero model verify qty, leaves it as is.
                        BigDecimal unit2ndRate =
                                BillUnitAndQtytHelper.getUnitRateConv(materialid, measureunit, asstmeasureunit,cacheMap);
                        if(unit2ndRate != null
                                && BigDecimal.ZERO.compareTo(unit2ndRate) != 0
                                && BigDecimal.ONE.compareTo(unit2ndRate) != 0
                                && BigDecimal.ZERO.compareTo(verifyQty) != 0){
                            asstVerifyQty = asstVerifyQty.divide(unit2ndRate, precision ,
                                    PrecisionAccountEnum.getEnumByVal(precisionaccount));
                        }
                    }
                }
                needJoinPriceQty = needJoinPriceQty.add(asstVerifyQty);
                needJoinPriceBaseQty = needJoinPriceBaseQty.add(asstEntry.getAsstVerifyBaseQty());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("获取剩余应收数量:  asstEntry:" + SerializationUtils.toJsonString(asstEntry));
                logger.debug("获取剩余应收数量:  needJoinPriceQty:" + needJoinPriceQty);
            }
        }
        // The remaining quantities replace the need only when both the base and the business
        // remaining are smaller in absolute value. Example: remaining 3/3 against need 5/5 gives
        // 3/3, but remaining base 3 with qty 10 keeps 5/5.
        if(isVerify){
            BigDecimal remainJoinPriceBaseQty =
                    outForSaleBillentry.getBigDecimal("billentry.remainjoinpricebaseqty");
            BigDecimal remainJoinPriceQty = outForSaleBillentry.getBigDecimal("billentry.remainjoinpriceqty");
            /** 正向核销，本次核销数量不能超过剩余应收 need */
            if(remainJoinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs()) < 0
                    && remainJoinPriceQty.abs().compareTo(needJoinPriceQty.abs()) < 0){
                arVerifyEntryModel.setJoinPriceQty(remainJoinPriceQty);
                arVerifyEntryModel.setJoinPriceBaseQty(remainJoinPriceBaseQty);
            }else{
                arVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
                arVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("核销-设置剩余应收数量:  remainJoinPriceQty:" + remainJoinPriceQty +
                        " needJoinPriceQty:" + needJoinPriceQty);
            }
        }else{
        /** 反向核销，本次反核销数量不能超过剩余应收 need */
        BigDecimal joinPriceQty = outForSaleBillentry.getBigDecimal("billentry.joinpriceqty");
        BigDecimal joinPriceBaseQty = outForSaleBillentry.getBigDecimal("billentry.joinpricebaseqty");
            // Same rule against already joined quantities, so unverifying cannot take back more
            // than was joined. Example: joined 2/2 against need 4/4 gives 2/2.
            if(joinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs())<0
                    && joinPriceQty.abs().compareTo(needJoinPriceQty.abs()) <0){
                arVerifyEntryModel.setJoinPriceQty(joinPriceQty);
                arVerifyEntryModel.setJoinPriceBaseQty(joinPriceBaseQty);
            }else{
                arVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
                arVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("反核销-设置剩余应收数量: joinPriceBaseQty:" + joinPriceBaseQty +
                        " needJoinPriceQty:" + needJoinPriceQty);
            }
        }
    }

    /**
     * 处理辅单据中的上游单据是应收协同单的
     */
    private static Set<Long> dealAsstUpBillIsArBill(List<ARVerifyAsstEntryModel> asstEntrys){
        //辅单据中可能有上游应收单的
        Map<Long,Long> billMapping = getBillMapping(asstEntrys);
        //判断有上游单据是关联应收的单据
        return CommonVerifyHelper.getUpEntryList(AR_REVCFMBILL, AR_FINARBILL, billMapping.values());
    }

    /**
     *获取辅单据关联应收协同单关系
     */
    private static Map<Long,Long> getBillMapping(List<ARVerifyAsstEntryModel> asstEntrys) {
        // Only asst entries of the receivable confirmation bill are collected, and the query maps
        // each of their entry ids to its bill id.
        Set<Long> entryIds = new HashSet<>(16);
        Map<Long,Long> billMapping = new HashMap<>(16);
        for (ARVerifyAsstEntryModel asstEntry : asstEntrys) {
            String asstEntity = asstEntry.getAsstEntity();
            if(AR_REVCFMBILL.equals(asstEntity)){
                entryIds.add(asstEntry.getAsstEntryPk());
            }
        }
        QFilter qFilter = new QFilter("entry.id", "in", entryIds);
        DynamicObjectCollection revcfmbills = QueryServiceHelper.query(AR_REVCFMBILL,
                "id,entry.id", qFilter.toArray());
        for(DynamicObject ref : revcfmbills){
            long entryId  = ref.getLong("entry.id");
            long id  = ref.getLong("id");
            billMapping.put(entryId, id);
        }
        return billMapping;
    }

    /** 反写核销——销售订单累计参数 */
    private static void addSaleBillRWParam(ARVerifyEntryModel verifyEntryModel,
            Map<Long, List<Object[]>> paramListOrgMap) {
        // Models without a sales order entry link contribute nothing to the order update.
        Long mainBillEntryid = verifyEntryModel.getMainBillEntryid();
        if(mainBillEntryid == null  || mainBillEntryid == 0){
            return;
        }
        BigDecimal verifyQty = verifyEntryModel.getAsstAllPriceQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getAsstAllPriceBaseQty();
        BigDecimal verifyAmt = verifyEntryModel.getVerifyAmt();
        BigDecimal confirmAmt = verifyEntryModel.getConfirmamt();
        Long orgid = verifyEntryModel.getOrgid();
        // Row layout [asst qty, asst base qty, verify amount, confirm amount, org];
        // dealSalOderWBQty reads indexes 1, 3 and 4.
        Object[] qtyParam = new Object[]{verifyQty, verifyBaseQty, verifyAmt,confirmAmt, orgid};

        // Several models can point to one order entry, so rows are grouped in a list per entry id
        // and summed later.
        List<Object[]> saleBillQtyParamList = paramListOrgMap.get(mainBillEntryid);
        if(saleBillQtyParamList == null){
            saleBillQtyParamList = new ArrayList<>();
            paramListOrgMap.put(mainBillEntryid, saleBillQtyParamList);
        }
        saleBillQtyParamList.add(qtyParam);
        if (logger.isDebugEnabled()) {
            logger.debug("添加销售订单反写参数: outForOrderParam:" + SerializationUtils.toJsonString(saleBillQtyParamList));
        }
    }

    /** 反写核销数量到销售出库行 */

    private static void addSaleOutBillRWParam(ARVerifyEntryModel verifyEntryModel, List<Object[]> paramList,boolean notUpdVerify) {
        // Only outbound bill models produce rows; other entities are skipped.
        String entity = verifyEntryModel.getEntity();
        if(!"im_saloutbill".equals(entity)){
            return;
        }
        // Entry pk and entity id must be non-null, since they unbox to long here.
        long entryPk = verifyEntryModel.getEntryPk();
        long entityId = verifyEntryModel.getEntityId();
        BigDecimal verifyQty = verifyEntryModel.getVerifyQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getVerifyBaseQty();
        // The flag comes from the mscommon check; zeroing here keeps the verify columns unchanged
        // while the row still updates join quantities.
        if(notUpdVerify){
            verifyQty = BigDecimal.ZERO;
            verifyBaseQty = BigDecimal.ZERO;
        }
        BigDecimal joinPriceQty = verifyEntryModel.getJoinPriceQty();
        BigDecimal joinPriceBaseQty = verifyEntryModel.getJoinPriceBaseQty();
        // When join quantities are not to be written back, zeros keep those columns unchanged
        // while verify quantities still move.
        if(verifyEntryModel.isNoUpdateJoinQty()){
            joinPriceQty = BigDecimal.ZERO;
            joinPriceBaseQty = BigDecimal.ZERO;
        }
        // Values appear twice because each quantity is subtracted from one column and added to its
        // counterpart in the same statement.
        Object[] param = new Object[]{verifyQty, verifyQty,
                verifyBaseQty, verifyBaseQty,
                joinPriceQty, joinPriceQty,
                joinPriceBaseQty,joinPriceBaseQty,
                entryPk, entityId};
        if (logger.isDebugEnabled()) {
            logger.debug("添加销售出库单反写参数: addSaleOutBillRWParam:" + SerializationUtils.toJsonString(param));
        }
        paramList.add(param);
    }

    /**
     * Copies dispose keys into a model; optional amounts, quantities and flags are set only when
     * present, so absent keys keep the model's defaults, and each value must already have the cast
     * type.
     */
    private static ARVerifyEntryModel buildVerifyEntryModel(Map<String, Object> dispose){
        ARVerifyEntryModel entryModel = new ARVerifyEntryModel();
        entryModel.setEntity((String) dispose.get("entity"));
        entryModel.setEntityId((Long) dispose.get("pk"));
        entryModel.setEntryPk((Long) dispose.get("entrypk"));
        entryModel.setOrgid((Long) dispose.get("orgid"));
        entryModel.setVerifyRelation((String) dispose.get("verifyrelation"));
        entryModel.setVerifyType((String) dispose.get("verifytype"));

        Object verifyamt = dispose.get("verifyamt");
        entryModel.setMeasureunit((Long)dispose.get("measureunit"));
        if(verifyamt != null){
            entryModel.setVerifyAmt((BigDecimal)verifyamt);
        }
        Object confirmamt = dispose.get("confirmamt");
        if(confirmamt != null){
            entryModel.setConfirmamt((BigDecimal)confirmamt);
        }
        Object verifyqty = dispose.get("verifyqty");
        if(verifyqty != null){
            entryModel.setVerifyQty((BigDecimal)verifyqty);
        }
        Object verifybaseqty = dispose.get("verifybaseqty");
        if(verifybaseqty != null){
            entryModel.setVerifyBaseQty((BigDecimal)verifybaseqty);
        }
        Object isbotp = dispose.get("isbotp");
        if(isbotp != null){
            entryModel.setBotp((Boolean)isbotp);
        }
        Object iswrittenoffverify = dispose.get("iswrittenoffverify");
        if(iswrittenoffverify != null){
            entryModel.setIswrittenoffverify((Boolean)iswrittenoffverify);
        }
        // Each asst map becomes an asst entry whose optional quantities and hasfinar flag are
        // likewise set only when present.
        List<Map<String, Object>> asstDataList = (List<Map<String, Object>>) dispose.get("asstdata");
        if(asstDataList != null && !asstDataList.isEmpty()){
            for(Map<String, Object> asstData : asstDataList){
                ARVerifyAsstEntryModel asstEntry = new ARVerifyAsstEntryModel();
                asstEntry.setAsstEntity((String)asstData.get("asstentity"));
                asstEntry.setAsstEntryPk((Long)asstData.get("asstentrypk"));
                asstEntry.setAsstmeasureunit((Long)asstData.get("asstmeasureunit"));
                Object asstverifyqty = asstData.get("asstverifyqty");
                if(asstverifyqty != null){
                    asstEntry.setAsstVerifyQty((BigDecimal)asstverifyqty);
                }
                Object asstverifybaseqty = asstData.get("asstverifybaseqty");
                if(asstverifybaseqty != null){
                    asstEntry.setAsstVerifyBaseQty((BigDecimal)asstverifybaseqty);
                }
                Object hasfinar = asstData.get("hasfinar");
                if(hasfinar != null){
                    asstEntry.setHasfinar((Boolean)hasfinar);
                }
                entryModel.getAsstEntrys().add(asstEntry);
            }
        }
        // Stored on the model so addSaleOutBillRWParam can zero the join-price columns for this
        // entry.
        boolean notWriteBackJoinQty = CommonVerifyHelper.isNotWriteBackJoinQty(dispose);
        entryModel.setNoUpdateJoinQty(notWriteBackJoinQty);
        return entryModel;
    }

    /**
     * Looks up, by outbound entry id, the linked entries of the given receivable confirmation
     * bill's entry collection.
     */
    private static Map<Long, List<Long>> getArEntryList(String billType, List<Long> entryIds, Set<Long> entityIds) {
        return CommonVerifyHelper.getSpecEntryList(billType, entityIds, entryIds, "ar_revcfmbill", "entry");
    }
}
