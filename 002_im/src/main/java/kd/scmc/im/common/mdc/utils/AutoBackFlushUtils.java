/*
 * Runs automatic backflush for production source bills and then recalculates backflush status. For
 * each source bill entry, it loads the linked material-list bill and keeps the component rows that
 * pass the timing and quantity checks. It pushes those rows through a conversion rule into a
 * target issue bill, rewrites the quantities, and saves, submits and audits the result. If a step
 * fails, it rolls back the bills it created. After the whole batch, it gives each component row a
 * status, rolls those up to each source entry, and saves the result. The methods share only the
 * logger, and all data moves between them as string-keyed maps.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;

/**
 * 自动倒冲相关工具类
 *
 */
public class AutoBackFlushUtils {

  /**
   * Key under which each parameter map carries the source entity name; it is copied into per-entry
   * maps and read by several checks.
   */
  private static final String KEY_BILLENTITY = "billentity";
  /**
   * Resource project id passed to every ResManager.loadKDString call for localized messages.
   */
  private static final String SCMC = "scmc-mm-mdc";
  private static Log logger = LogFactory.getLog(AutoBackFlushUtils.class);

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private AutoBackFlushUtils() {
    super();
  }

  /**
   * Passes the list straight to backFlushbatch and returns its result unchanged.
   */
  public static Map<Long, String> backFlushbatchTX(
      List<Map<String, Object>> bfParam, boolean isOpenTX) {
    return backFlushbatch(bfParam);
  }

  /**
   * @param bfParam 倒冲信息
   * @return 倒冲结果
   */
  public static Map<Long, String> backFlushbatch(List<Map<String, Object>> bfParam) {
    String backFlushRes;
    // Maps each bill id to its accumulated message text; an empty string means that bill produced
    // no message.
    Map<Long, String> bfRes = new HashMap<>(16);
    for (Map<String, Object> objInfo : bfParam) {
      // Only KDBizException is caught, and its message becomes that bill's result; any other
      // exception stops the batch before the status update runs.
      try {
        backFlushRes = autoBackFlush(objInfo);
      } catch (KDBizException e1) {
        logger.error(e1);
        backFlushRes = e1.getMessage();
      }
      // The id must be a Long or the cast throws. When two maps share an id, the messages are
      // joined with no separator: "X:a" followed by "X:b" gives "X:aX:b".
      String oldRes = bfRes.get((Long) objInfo.get("id"));
      if (oldRes != null) {
        bfRes.put((Long) objInfo.get("id"), oldRes + backFlushRes);
      } else {
        bfRes.put((Long) objInfo.get("id"), backFlushRes);
      }
    }
    // Runs once after every bill has been processed, including bills whose backflush ended in a
    // KDBizException.
    batchUpdateBFStatus(bfParam);

    return bfRes;
  }

  private static void batchUpdateBFStatus(List<Map<String, Object>> bfParam) {
    // Gathers the keys of every bill's "billentry" map into one id list so the status update is a
    // single batch.
    List<Object> entryIdList = new ArrayList<>(10);
    String entityName = "";
    for (Map<String, Object> objInfo : bfParam) {
      // Overwritten on each pass, so the entity of the last map is used for all ids; every map in
      // one call is expected to share the same entity.
      entityName = (String) objInfo.get(KEY_BILLENTITY);
      Map<Object, Map<String, Object>> objEntryInfo =
          (Map<Object, Map<String, Object>>) objInfo.get("billentry");
      for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
        entryIdList.add(entry.getKey());
      }
    }

    // With an empty parameter list the entity name stays "", which matches none of the supported
    // entities, so the call returns without querying.
    updateBFStatusByEntryId(entryIdList, entityName);
  }

  public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
    // Only three source entities get status updates; any other name returns at once, and a null
    // name throws on equals.
    if (!(entityName.equals("im_mdc_mftmanuinbill")
        || entityName.equals("pom_mftorderreport")
        || entityName.equals("sfc_processreportbill"))) {
      return;
    }
    // The defaults match the manufacturing in-bill (code "A", quantity in billentry.baseqty); the
    // two report bills switch to their sumentry fields and to codes "B" and "C".
    String selectString = "id,billno";
    String sourcebill = "A";
    String baseqtyName = "billentry.baseqty";
    String entryIdName = "billentry.id";
    if (entityName.equals("im_mdc_mftmanuinbill")) {
      selectString = StockBackFlushUtils.getMftInBillSelects();
    } else if (entityName.equals("pom_mftorderreport")) {
      selectString = StockBackFlushUtils.getMftOrderReportSelects();
      entryIdName = "sumentry.id";
      sourcebill = "B";
      baseqtyName = "sumentry.completbsqty";
    } else if (entityName.equals("sfc_processreportbill")) {
      selectString = StockBackFlushUtils.getSfcReportSelects();
      entryIdName = "sumentry.id";
      sourcebill = "C";
      baseqtyName = "sumentry.completbaseqty";
    }
    // Ids go through toString and Long.parseLong, so both Long values and numeric strings are
    // accepted; a non-numeric id throws NumberFormatException.
    List<Long> entryIds =
        entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
    // The filter runs on the entry id field, so each returned row belongs to one of the requested
    // entries.
    QFilter q = new QFilter(entryIdName, "in", entryIds);
    DynamicObjectCollection bills =
        QueryServiceHelper.query(entityName, selectString, new QFilter[] {q});
    Map<Object, Set<String>> billInfo = new HashMap<>(16);
    Map<String, BigDecimal> bfQty = new HashMap<>(16);
    Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
    List<String> existEntryIds = new ArrayList<>(10);
    // Fills four collections keyed by "code,entryId,stockEntryId": the component keys per source
    // entry, the quantity that can be backflushed, the component row, and a flat key list.
    getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName);
    // Each value list holds the quantity already backflushed as its first element;
    // updateStockBFStatus reads it as a BigDecimal.
    Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
    Map<String, String> bfStatus = new HashMap<>(16);
    // The order matters: component statuses are computed first, then rolled up per source entry,
    // then written to the source bills.
    updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);
    Map<Object, String> sourceBFStatus = new HashMap<>(16);
    updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
    updateSourceBFStatusById(sourceBFStatus, entityName, entryIdName);
  }

  public static void updateSourceBFStatusById(
      Map<Object, String> sourceBFStatus, String entityName, String entryIdName) {
    // Loads only the entries whose ids are keys of sourceBFStatus, sets backflushstatus on those
    // that have a computed status, and saves every loaded bill.
    Set<Object> keySet = sourceBFStatus.keySet();
    StringBuilder sels = new StringBuilder();
    String billEntryKey = "";
    if ("im_mdc_mftmanuinbill".equals(entityName)) {
      sels.append("billentry,billentry.backflushstatus");
      billEntryKey = "billentry";
    } else if ("pom_mftorderreport".equals(entityName)) {
      sels.append("sumentry,sumentry.backflushstatus");
      billEntryKey = "sumentry";
    } else if ("sfc_processreportbill".equals(entityName)) {
      sels.append("sumentry,sumentry.backflushstatus");
      billEntryKey = "sumentry";
    }
    // For an entity outside the three handled names, the select string stays empty and the entry
    // key stays "".
    DynamicObject[] loads =
        BusinessDataServiceHelper.load(
            entityName, sels.toString(), new QFilter[] {new QFilter(entryIdName, "in", keySet)});

    for (DynamicObject load : loads) {
      DynamicObjectCollection billentrys = load.getDynamicObjectCollection(billEntryKey);
      for (DynamicObject billentry : billentrys) {
        // The lookup uses the entry primary key with equals, so the map keys must have the same
        // type as the pk value, or no status is set.
        String bfstatus = sourceBFStatus.get(billentry.getPkValue());
        if (bfstatus != null) {
          billentry.set("backflushstatus", bfstatus);
        }
      }
    }
    // Saves all loaded bills in one update call, including entries whose status did not change.
    SaveServiceHelper.update(loads);
  }

  public static void updateSourceBFStatus(
      Map<Object, String> sourceBFStatus,
      Map<Object, Set<String>> billInfo,
      Map<String, String> bfStatus) {
    // Rolls component statuses up to one status per source entry: "D" when every component is "A",
    // "C" when every component is "C", and "B" otherwise.
    for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
      Object key = bill.getKey();
      Set<String> values = bill.getValue();
      String sourceStatus = "B";
      int a = 0;
      int c = 0;
      for (String value : values) {
        String bfstatus = bfStatus.get(value);
        if ("A".equals(bfstatus)) {
          a++;
        } else if ("C".equals(bfstatus)) {
          c++;
        }
      }
      // Example: statuses A, A, C give a=2 and c=1 for three components, so the entry gets "B". An
      // empty set matches size 0 == a, giving "D". Components with no computed status count as
      // neither A nor C.
      if (values.size() == a) {
        sourceStatus = "D";
      } else if (values.size() == c) {
        sourceStatus = "C";
      }

      sourceBFStatus.put(key, sourceStatus);
    }
  }

  private static void updateStockBFStatus(
      Map<String, List<Object>> unExistRes,
      Map<String, BigDecimal> bfQty,
      Map<String, DynamicObject> bfStockEntry,
      Map<String, String> bfStatus) {
    // Only keys returned by getUnExistBFInfo get a status. Each key must also be present in
    // bfStockEntry, or the stockEntry access throws NullPointerException.
    for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
      String key = resInfo.getKey();
      List<Object> list = resInfo.getValue();
      BigDecimal actissuebfqty = (BigDecimal) list.get(0);
      DynamicObject stockEntry = bfStockEntry.get(key);
      // For quantity type "B", the row's actual issued quantity replaces the recorded backflushed
      // quantity in the comparison.
      if ("B".equals(stockEntry.getString("qtytype"))) {
        actissuebfqty = stockEntry.getBigDecimal("actissueqty");
      }
      BigDecimal canbfqty = bfQty.get(key);
      // Example with can-backflush 10: actual 0 gives "A", actual 4 gives "B", actual 10 or more
      // gives "C". A can-backflush quantity of 0, including negatives clamped in getBFQty, gives
      // "C" directly.
      if (canbfqty.compareTo(BigDecimal.ZERO) == 0) {
        bfStatus.put(key, "C");
      } else {
        if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
          bfStatus.put(key, "A");
        } else if (actissuebfqty.compareTo(canbfqty) < 0) {
          bfStatus.put(key, "B");
        } else if (actissuebfqty.compareTo(canbfqty) >= 0) {
          bfStatus.put(key, "C");
        }
      }
    }
  }

  private static void getBFQty(
      Map<Object, Set<String>> billInfo,
      Map<String, BigDecimal> bfQty,
      Map<String, DynamicObject> bfStockEntry,
      List<String> existEntryIds,
      DynamicObjectCollection bills,
      String sourcebill,
      String baseqtyName,
      String entryIdName) {
    // Each returned list is a triple of the source bill row, the component row and the
    // material-list object, in that order.
    List<List<Object>> bfBillInfo = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, null);
    for (List<Object> grid : bfBillInfo) {
      DynamicObject bill = (DynamicObject) grid.get(0);
      DynamicObject stockEntry = (DynamicObject) grid.get(1);
      DynamicObject stockDym = (DynamicObject) grid.get(2);
      // 可倒冲数量
      BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName);
      // Negative results are clamped to zero, so the status step only ever compares against
      // non-negative quantities.
      if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
        canbfqty = BigDecimal.ZERO;
      }
      Object entryId = bill.get(entryIdName);
      Set<String> set = billInfo.get(entryId);
      if (set == null) {
        set = new HashSet<>(10);
      }
      Object stockentryid = stockEntry.getPkValue();
      // Example: source code "B", entry 1001 and component row 2002 give "B,1001,2002". dealStock
      // builds keys in the same form through getSourcebillStr.
      String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
      set.add(idStr);
      existEntryIds.add(idStr);
      bfQty.put(idStr, canbfqty);
      // The set is written back after each add, so a set created at 251 is stored. Duplicate
      // triples collapse in the set but appear twice in existEntryIds.
      billInfo.put(entryId, set);
      bfStockEntry.put(idStr, stockEntry);
    }
  }

  /**
   * 批量加载对应领料清单
   *
   * @param bfParam 出入库单据自动倒冲参数
   * @return 领料清单
   */
  public static Map<Object, DynamicObject> batchLoadStock(List<Map<String, Object>> bfParam) {
    // Gathers the order entry ids of every entry across all bills into a set, so duplicates are
    // queried once.
    Set<Object> orderEntryIdList = new HashSet<>(10);
    String stockName = "pom_mftstock";
    for (Map<String, Object> objInfo : bfParam) {
      // The material-list entity comes from the last map. The default "pom_mftstock" survives only
      // when the list is empty.
      stockName = (String) objInfo.get("stockname");
      Map<Object, Map<String, Object>> objEntryInfo =
          (Map<Object, Map<String, Object>>) objInfo.get("billentry");
      for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
        Map<String, Object> value = entry.getValue();
        orderEntryIdList.add(value.get("orderentryid"));
      }
    }

    return batchLoadStockByOrderEntryId(orderEntryIdList, stockName);
  }

  /*
   * 批量加载对应领料清单
   * @param orderEntryIdList 生产工单分录ID
   * @param stockName 对应领料清单
   * @return 领料清单
   */
  private static Map<Object, DynamicObject> batchLoadStockByOrderEntryId(
      Set<Object> orderEntryIdList, String stockName) {
    // Keys the result by order entry pk. If several material lists point to the same order entry,
    // the last one loaded wins.
    Map<Object, DynamicObject> stockMap = new HashMap<>(16);
    QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIdList);
    DynamicObject[] mftStock =
        BusinessDataServiceHelper.load(
            stockName,
            "transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,"
                + "baseqty,stockentry,stockentry.cansendqty,stockentry.backflushtime,"
                + "stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,"
                + "stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty,"
                + "stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,"
                + "stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,"
                + "stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,"
                + "stockentry.isbulkmaterial,stockentry.qtytype",
            new QFilter[] {qfilter});

    // Rows without an order entry are skipped, so they cannot be found by order entry id.
    for (DynamicObject stock : mftStock) {
      DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
      if (orderEntry != null) {
        stockMap.put(orderEntry.getPkValue(), stock);
      }
    }
    return stockMap;
  }

  /**
   * 自动倒冲
   *
   * @param objInfo 单据倒冲信息
   * @return 倒冲结果信息
   */
  private static String autoBackFlush(Map<String, Object> objInfo) {
    // Three named lists of row seq numbers collect per-entry outcomes; they must all exist before
    // dealInfo and dealbackFlushErrList read them by key.
    List<String> backFlushErrList = new ArrayList<>();
    HashMap<String, List<Integer>> backFlushParam = new HashMap<>();
    backFlushParam.put("backFlushErrList", new ArrayList<>());
    backFlushParam.put("backFlushSuccessList", new ArrayList<>());
    backFlushParam.put("successedList", new ArrayList<>());
    Map<Object, Map<String, Object>> objEntryInfo =
        (Map<Object, Map<String, Object>>) objInfo.get("billentry");
    for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
      // The status starts at "audit", which dealInfo ignores, so entries whose order is not
      // "pom_mftorder" add no message.
      String isSuccessToStock = "audit";
      // 生产订单自动倒冲领料配置单据
      Map<String, Object> entryBFInfo = getEntryBFInfo(objInfo, entry.getKey());
      // Only production orders named "pom_mftorder" trigger the material-list backflush; every
      // other order type skips it.
      if ("pom_mftorder".equals(objInfo.get("ordername"))) {
        isSuccessToStock = autoBackFlushStock(entryBFInfo);
      }
      // The entry object is null here, so dealInfo records outcomes only in the lists. The seq
      // value is unboxed to int, so a missing seq throws.
      dealInfo(
          isSuccessToStock,
          backFlushErrList,
          null,
          (String) entryBFInfo.get("operationkey"),
          (int) entryBFInfo.get("seq"),
          backFlushParam);
    }
    // 处理结果
    dealbackFlushErrList(backFlushParam, backFlushErrList);
    // Success summaries are added to the same list as errors, so a successful backflush also
    // returns non-empty text prefixed with the bill number.
    if (backFlushErrList.isEmpty()) {
      return "";
    } else {
      // Example: bill number "MO01" with messages m1 and m2 returns "MO01:m1m2"; getListString
      // adds no separator.
      return objInfo.get("billno") + ":" + getListString(backFlushErrList);
    }
  }

  private static String getListString(List<String> backFlushErrList) {
    // Concatenates the messages in list order with nothing between them.
    StringBuilder sb = new StringBuilder();
    for (String str : backFlushErrList) {
      sb.append(str);
    }
    return sb.toString();
  }

  /**
   * Appends at most one localized summary for each non-empty seq list, in the order success,
   * nothing to backflush, already fully backflushed; List.toString gives row text such as "[1,
   * 3]".
   */
  public static void dealbackFlushErrList(
      Map<String, List<Integer>> backFlushParam, List<String> backFlushErrList) {
    // 分录倒冲成功，分录无需倒冲
    if (!backFlushParam.get("backFlushSuccessList").isEmpty()) {
      backFlushErrList.add(
          String.format(
              ResManager.loadKDString("第%s行分录倒冲成功。", "AutoBackFlushUtils_19", SCMC, new Object[0]),
              backFlushParam.get("backFlushSuccessList").toString()));
    }
    if (!backFlushParam.get("backFlushErrList").isEmpty()) {
      backFlushErrList.add(
          String.format(
              ResManager.loadKDString("第%s行分录没有需要倒冲的数据。", "AutoBackFlushUtils_20", SCMC, new Object[0]),
              backFlushParam.get("backFlushErrList").toString()));
    }
    if (!backFlushParam.get("successedList").isEmpty()) {
      backFlushErrList.add(
          String.format(
              ResManager.loadKDString("第%s行分录已经全部倒冲。", "AutoBackFlushUtils_21", SCMC, new Object[0]),
              backFlushParam.get("successedList").toString()));
    }
  }

  /**
   * Turns one entry's status string into an outcome. "" means pushed, "D" means nothing qualified,
   * "audit" means skipped, and any other text is an error message.
   */
  public static void dealInfo(
      String isSuccessToStock,
      List<String> backFlushErrList,
      DynamicObject entryObj,
      String operationKey,
      int seq,
      Map<String, List<Integer>> backFlushParam) {
    // When an entry object is given, it is stamped "C" on success, and its seq joins the success
    // list.
    if ("".equals(isSuccessToStock)) {
      if (entryObj != null) {
        entryObj.set("backflushstatus", "C");
      }
      backFlushParam.get("backFlushSuccessList").add(seq);
    } else if ("D".equals(isSuccessToStock)) {
      if (entryObj != null) {
        entryObj.set("backflushstatus", "D");
      }
      // "Nothing to backflush" is reported only for the manual "backflush" operation; during
      // audit-triggered backflush it stays silent.
      if ("backflush".equals(operationKey)) {
        backFlushParam.get("backFlushErrList").add(seq);
      }
    } else if (!"audit".equals(isSuccessToStock)) {
      // Any other non-"audit" text is an error message, wrapped with the row seq, for example
      // "[3]" followed by the message.
      String errorString =
          String.format(
              ResManager.loadKDString(
                  "第[%1$s]行分录 %2$s", "AutoBackFlushUtils_4", SCMC, new Object[0]),
              String.valueOf(seq),
              isSuccessToStock);
      backFlushErrList.add(errorString);
    }
  }

  /**
   * Flattens the bill-level keys and one entry's keys into a new map, so later steps need only
   * that single map.
   */
  public static Map<String, Object> getEntryBFInfo(
      Map<String, Object> objInfo, Object pkValue) {
    Map<String, Object> bfParamMap = new HashMap<>(16);
    Map<Object, Map<String, Object>> objEntryInfo =
        (Map<Object, Map<String, Object>>) objInfo.get("billentry");
    // If the pk is not a key of the billentry map, map is null and the first map.get below throws
    // NullPointerException.
    Map<String, Object> map = objEntryInfo.get(pkValue);
    bfParamMap.put("id", objInfo.get("id"));
    bfParamMap.put(KEY_BILLENTITY, objInfo.get(KEY_BILLENTITY));
    bfParamMap.put("billno", objInfo.get("billno"));
    bfParamMap.put("operationkey", objInfo.get("operationkey"));
    bfParamMap.put("biztime", objInfo.get("biztime"));
    bfParamMap.put("ordername", objInfo.get("ordername"));
    bfParamMap.put("orderentry", objInfo.get("orderentry"));
    bfParamMap.put("stockname", objInfo.get("stockname"));
    bfParamMap.put("targetname", objInfo.get("targetname"));
    bfParamMap.put("botpid", objInfo.get("botpid"));

    bfParamMap.put("entryid", pkValue);
    bfParamMap.put("seq", map.get("seq"));
    bfParamMap.put("orderid", map.get("orderid"));
    bfParamMap.put("orderentryid", map.get("orderentryid"));
    bfParamMap.put("baseqty", map.get("baseqty"));
    // Process sequence and operation number are copied only for the three process-based entities,
    // and dealStock matches component rows against them.
    String processStr = getProcessStr();
    if (Arrays.asList(processStr.split(",")).contains(objInfo.get(KEY_BILLENTITY).toString())) {
      bfParamMap.put("processseq", objInfo.get("processseq"));
      bfParamMap.put("oprno", objInfo.get("oprno"));
    }
    return bfParamMap;
  }

  /*
   * 按领料清单自动倒冲：筛选满足倒冲条件的组件行，下推并保存、提交、审核领料单
   */
  public static String autoBackFlushStock(Map<String, Object> backFlushBillParam) {
    // Returns "audit" when there is nothing to run, "D" when no component qualifies, "" after a
    // full push-to-audit, and otherwise a prefixed error message.
    QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
    DynamicObject[] mftStocks =
        BusinessDataServiceHelper.load(
            (String) backFlushBillParam.get("stockname"),
            getSelectPro((String) backFlushBillParam.get("stockname")),
            new QFilter[] {qfilter});
    // 没有对应的领料清单
    if (mftStocks == null || mftStocks.length == 0) {
      return "audit";
    }

    // Only the first material list loaded for the order entry is used; any others are ignored.
    DynamicObject mftStock = mftStocks[0];
    DynamicObject transactiontype = mftStock.getDynamicObject("transactiontypeid");
    // A material list without a transaction type throws here. The two flags decide over-backflush
    // and whether audit-triggered backflush applies.
    boolean backflushmore = transactiontype.getBoolean("backflushmore");
    boolean isbackflush = transactiontype.getBoolean("isbackflush");

    // 分录id和过账数量列表
    List<DynamicObject> needPushList = new ArrayList<>();
    HashMap<Object, BigDecimal> defaultQtyList = new HashMap<>();

    // During audit, a transaction type that is not set to backflush skips the entry. The manual
    // "backflush" operation does not check this flag.
    if ("audit".equals(backFlushBillParam.get("operationkey")) && !isbackflush) {
      return "audit";
    }

    // The failure prefix depends on the operation key; any key other than "audit" or "backflush"
    // leaves it empty.
    String backInfo = "";
    if ("audit".equals(backFlushBillParam.get("operationkey"))) {
      backInfo =
          ResManager.loadKDString("自动倒冲失败，", "AutoBackFlushUtils_6", SCMC, new Object[0]);
    } else if ("backflush".equals(backFlushBillParam.get("operationkey"))) {
      backInfo = ResManager.loadKDString("倒冲失败，", "AutoBackFlushUtils_7", SCMC, new Object[0]);
    }

    // 遍历组件清单分录，是否满足倒冲
    dealStock(mftStock, backFlushBillParam, backflushmore, needPushList, defaultQtyList);

    // 该分录满足倒冲情况
    String autoPushAndSubmitStr = null;
    // Only a non-empty candidate list is pushed; an empty one yields "D", which dealInfo treats as
    // nothing to backflush.
    if (!needPushList.isEmpty()) {
      autoPushAndSubmitStr =
          autoPushAndSubmit(mftStock, needPushList, defaultQtyList, backFlushBillParam);
      // An empty result from the push chain means save, submit and audit all succeeded, or the
      // failed audit ended with every bill already audited.
      if ("".equals(autoPushAndSubmitStr)) {
        return "";
      } else {
        return backInfo + autoPushAndSubmitStr;
      }
    } else {
      // 领料单没有需要自动倒冲的数据
      return "D";
    }
  }

  /**
   * Builds the field list for the material-list load; process fields are always included, so the
   * process-sequence matching in dealStock has data.
   */
  private static String getSelectPro(String name) {
    String fields =
        "transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,baseqty,"
            + "stockentry,stockentry.cansendqty,stockentry.backflushtime,"
            + "stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,"
            + "stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty,"
            + "stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,"
            + "stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,"
            + "stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,"
            + "stockentry.isbulkmaterial,stockentry.qtytype,stockentry.processseq,"
            + "stockentry.oprno";
    // Only "pom_mftstock" gets beginworkbf; qualityJudge reads that field under the same entity
    // check.
    if ("pom_mftstock".equals(name)) {
      return fields + ",stockentry.beginworkbf";
    } else {
      return fields;
    }
  }

  private static void dealStock(
      DynamicObject mftStock,
      Map<String, Object> backFlushBillParam,
      boolean backflushmore,
      List<DynamicObject> needPushList,
      HashMap<Object, BigDecimal> defaultQtyList) {
    // Builds keys for every component row first, so already-backflushed quantities come from one
    // getUnExistBFInfo call instead of one per row.
    BigDecimal baseQty = mftStock.getBigDecimal("baseqty");
    DynamicObjectCollection stockEntry = mftStock.getDynamicObjectCollection("stockentry");
    String sourceEntryid = backFlushBillParam.get("entryid").toString();
    // The code comes from getSourcebillStr, so the keys match those written by the status step for
    // the same source entity.
    String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
    List<String> existEntryIds = new ArrayList<>(10);
    for (int j = 0; j < stockEntry.size(); j++) {
      existEntryIds.add(
          sourcebillentry
              + ","
              + sourceEntryid
              + ","
              + ((DynamicObject) stockEntry.get(j)).getPkValue().toString());
    }
    // Keys missing from the result have no recorded backflush; the loop below treats them as zero.
    Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
    String processseqAndoprno = null;
    String processStr = getProcessStr();
    if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
      // Example: processseq 10 and oprno 20 give "10@@20". Null values become "null@@null" through
      // string concatenation.
      processseqAndoprno =
          backFlushBillParam.get("processseq")
              + "@@"
              + backFlushBillParam.get("oprno");
    }

    for (int j = 0; j < stockEntry.size(); j++) {
      DynamicObject mftstockEntryObj = (DynamicObject) stockEntry.get(j);
      HashMap<String, Object> judgeParam = new HashMap<>();
      List<Object> list =
          unExistRes.get(
              sourcebillentry
                  + ","
                  + sourceEntryid
                  + ","
                  + ((DynamicObject) stockEntry.get(j)).getPkValue().toString());
      // With no recorded backflush, the already-backflushed quantity is zero, so any positive
      // quantity that passes the checks can be pushed.
      if (list == null) {
        judgeParam.put("baseBFQty", BigDecimal.ZERO);
      } else {
        judgeParam.put("baseBFQty", list.get(0));
      }
      judgeParam.put("mftstockEntryObj", mftstockEntryObj);
      judgeParam.put("accQty", (BigDecimal) backFlushBillParam.get("baseqty"));
      judgeParam.put("baseQty", baseQty);
      judgeParam.put("backflushmore", backflushmore);
      // Each row gets a fresh parameter map; qualityJudge returns isPass and, on success, the
      // quantity to issue.
      HashMap<String, Object> judgeResult = qualityJudge(judgeParam, backFlushBillParam);
      boolean isPass = (boolean) judgeResult.get("isPass");
      if (isPass) {
        // For process-based entities, a row that passes is pushed only when its process sequence
        // and operation number equal the source's.
        if (Arrays.asList(processStr.split(","))
            .contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
          String processseqAndoprno2 =
              mftstockEntryObj.get("processseq")
                  + "@@"
                  + mftstockEntryObj.get("oprno");
          if (processseqAndoprno2.equals(processseqAndoprno)) {
            needPushList.add(mftstockEntryObj);
          }
        } else {
          needPushList.add(mftstockEntryObj);
        }
        // The quantity is stored for every passing row, keyed by the component pk; handleTarget
        // matches it to the pushed rows by source entry id.
        BigDecimal qualitydefault = (BigDecimal) judgeResult.get("qualitydefault");
        defaultQtyList.put(mftstockEntryObj.getPkValue(), qualitydefault);
      }
    }
  }

  /**
   * Comma-separated list of the process-based entities; callers split it and test membership of
   * the source entity name.
   */
  private static String getProcessStr() {
    String processStr =
        "sfc_processreportbill,sfc_protransferbill,sfc_manftech";
    return processStr;
  }

  /**
   * Maps a source entity to a one-letter code used in backflush record keys; any unlisted entity,
   * including the manufacturing in-bill, gets "A".
   */
  private static String getSourcebillStr(String entityname) {
    String sourcebillStr = "A";
    if ("pom_mftorderreport".equals(entityname)) {
      sourcebillStr = "B";
    } else if ("sfc_processreportbill".equals(entityname)) {
      sourcebillStr = "C";
    } else if ("sfc_protransferbill".equals(entityname)) {
      sourcebillStr = "D";
    } else if ("sfc_manftech".equals(entityname)) {
      sourcebillStr = "F";
    }
    return sourcebillStr;
  }

  private static String autoPushAndSubmit(
      DynamicObject mftStock,
      List<DynamicObject> needPushList,
      HashMap<Object, BigDecimal> defaultQtyList,
      Map<String, Object> backFlushBillParam) {
    // Pushes from the material list to the target entity using the rule id from "botpid", with
    // rights checking off and a conversion report built.
    PushArgs pushArgs = new PushArgs();
    pushArgs.setSourceEntityNumber((String) backFlushBillParam.get("stockname"));
    pushArgs.setTargetEntityNumber((String) backFlushBillParam.get("targetname"));
    pushArgs.setHasRight(false);
    pushArgs.setRuleId((String) backFlushBillParam.get("botpid"));
    pushArgs.setBuildConvReport(true);

    // 根据领料清单的领料行构造选择数据行
    List<ListSelectedRow> needPushRows = new ArrayList<>(needPushList.size());
    // One selected row per candidate component; all rows share the material-list pk and differ by
    // their "stockentry" pk.
    for (DynamicObject purId : needPushList) {
      ListSelectedRow srcBill1 = new ListSelectedRow(mftStock.getPkValue());
      srcBill1.setEntryEntityKey("stockentry");
      srcBill1.setEntryPrimaryKeyValue(purId.getPkValue());
      needPushRows.add(srcBill1);
    }

    // Guards the push against an empty selection with a fixed localized message.
    if (needPushRows.isEmpty()) {
      return ResManager.loadKDString(
          "对应的组件清单没有需要倒冲的数据。", "AutoBackFlushUtils_10", SCMC, new Object[0]);
    }

    pushArgs.setSelectedRows(needPushRows);

    // 执行下推
    ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

    // 下推出错则返回
    StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
    // StringBuilder.append of a null message writes "null", so a push that reports nothing yields
    // exactly "null"; the check below treats that as success.
    for (SourceBillReport billReport : pushResult.getBillReports()) {
      errMessage.append(billReport.getFailMessage());
    }
    // Any other non-empty text is a failure: the whole push stops and no target bill is saved.
    if (null != errMessage
        && !"null".equals(errMessage.toString())
        && !"".equals(errMessage.toString())) {
      return String.format(
          ResManager.loadKDString("下推领料单失败:%s", "AutoBackFlushUtils_11", SCMC, new Object[0]),
          errMessage);
    }

    // 加载下推生成的下游单据
    MainEntityType targetMainType =
        EntityMetadataCache.getDataEntityType((String) backFlushBillParam.get("targetname"));
    List<DynamicObject> targetBillObjs =
        pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
    // 重写下推后的领料单对应字段
    handleTarget(targetBillObjs, defaultQtyList, backFlushBillParam);
    // 规则匹配失败则返回
    String ruleRes = StockBackFlushUtils.handleMatchingRule(targetBillObjs, "false", null, null);
    // A non-empty result from the matching-rule check ends the chain before saving.
    if (!"".equals(ruleRes)) {
      return ruleRes;
    }

    // Save, submit, audit and the rollback each use an option that skips warnings, interaction and
    // validation.
    OperateOption saveOption = getOperateOption();
    OperationResult saveResult =
        OperationServiceHelper.executeOperate(
            "save",
            (String) backFlushBillParam.get("targetname"),
            targetBillObjs.toArray(new DynamicObject[0]),
            saveOption);
    // On a failed save, nothing has been persisted, so there is no rollback.
    if (!saveResult.isSuccess()) {
      return String.format(
          ResManager.loadKDString("保存领料单失败：%s", "AutoBackFlushUtils_12", SCMC, new Object[0]),
          getErrDetail(saveResult));
    }

    // 提交操作
    List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
    OperateOption submitOption = getOperateOption();
    OperationResult submitResult =
        OperationServiceHelper.executeOperate(
            "submit",
            (String) backFlushBillParam.get("targetname"),
            saveSuccessPkIds.toArray(),
            submitOption);
    // On a failed submit, bills saved earlier are rolled back, but the submit error is returned
    // whatever the rollback reports.
    if (!submitResult.isSuccess()) {
      delFaildResult(saveSuccessPkIds, backFlushBillParam);
      return String.format(
          ResManager.loadKDString("提交领料单失败：%s", "AutoBackFlushUtils_13", SCMC, new Object[0]),
          getErrDetail(submitResult));
    }
    // 审核操作
    List<Object> successPkIds = submitResult.getSuccessPkIds();
    // Only bills that submitted successfully are audited.
    OperationResult auditResult =
        OperationServiceHelper.executeOperate(
            "audit",
            (String) backFlushBillParam.get("targetname"),
            submitResult.getSuccessPkIds().toArray(),
            submitOption);

    // On a failed audit, the rollback result decides the message: "success" means every bill is
    // already audited, "" means rollback completed, and anything else means bills may remain.
    if (!auditResult.isSuccess()) {
      String res = delFaildResult(successPkIds, backFlushBillParam);
      if ("success".equals(res)) {
        return "";
      } else if ("".equals(res)) {
        return String.format(
            ResManager.loadKDString(
                "审核领料单失败：%s", "AutoBackFlushUtils_14", SCMC, new Object[0]),
            getErrDetail(auditResult));
      } else {
        return ResManager.loadKDString(
            "审核领料单失败，可能会存在未删除的领料单。", "AutoBackFlushUtils_15", SCMC, new Object[0]);
      }
    }
    return "";
  }

  private static String delFaildResult(
      List<Object> successPkIds, Map<String, Object> backFlushBillParam) {
    // Reloads the status of each given bill. If every loaded bill has status "C", it returns
    // "success"; otherwise it rolls back all of them.
    List<Object> auditPkIds = new ArrayList<>(successPkIds.size());
    List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
    DynamicObject[] loads =
        BusinessDataServiceHelper.load(
            (String) backFlushBillParam.get("targetname"),
            "billstatus",
            new QFilter[] {new QFilter("id", "in", successPkIds)});
    for (DynamicObject load : loads) {
      purinBillDymList.add(load);
      // Any loaded bill not in status "C" forces a full rollback; an empty id list loads nothing
      // and returns "success".
      if (!"C".equals(load.getString("billstatus"))) {
        auditPkIds.add(load.getPkValue());
      }
    }
    // 全部已审核则视为成功
    if (auditPkIds.isEmpty()) {
      return "success";
    } else {
      return delFaildResultDym(purinBillDymList, backFlushBillParam);
    }
  }

  private static String delFaildResultDym(
      List<DynamicObject> purinBillDymList, Map<String, Object> backFlushBillParam) {
    // Sorts the bills by status into "C", "B" and other. They are unaudited, unsubmitted and
    // deleted in that order, and each step feeds the delete set.
    Set<Object> auditPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
    Set<Object> submitPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
    Set<Object> delPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
    OperateOption option = getOperateOption();
    // This method is reached only when at least one bill is not "C", so the delete set is never
    // empty at the delete call.
    for (DynamicObject purinBillDym : purinBillDymList) {
      if ("C".equals(purinBillDym.getString("billstatus"))) {
        auditPkIds.add(purinBillDym.getPkValue());
      } else if ("B".equals(purinBillDym.getString("billstatus"))) {
        submitPkIds.add(purinBillDym.getPkValue());
      } else {
        delPkIds.add(purinBillDym.getPkValue());
      }
    }
    // 反审核
    if (!auditPkIds.isEmpty()) {
      // A failed unaudit is logged and ends the rollback; the unsubmit and delete steps do not
      // run.
      OperationResult unAuditResult =
          OperationServiceHelper.executeOperate(
              "unaudit",
              (String) backFlushBillParam.get("targetname"),
              auditPkIds.toArray(),
              option);
      if (!unAuditResult.isSuccess()) {
        logger.info("unaudit倒冲领料单失败：" + Arrays.toString(auditPkIds.toArray()) + getErrDetail(unAuditResult));
        return ResManager.loadKDString("反审核倒冲领料单失败", "AutoBackFlushUtils_16", SCMC, new Object[0]);
      }
      // After unaudit, those bills go straight into the delete set without an unsubmit step.
      delPkIds.addAll(auditPkIds);
    }

    // A failed unsubmit likewise ends the rollback before any delete.
    if (!submitPkIds.isEmpty()) {
      OperationResult unSubmitResult =
          OperationServiceHelper.executeOperate(
              "unsubmit",
              (String) backFlushBillParam.get("targetname"),
              submitPkIds.toArray(),
              option);
      if (!unSubmitResult.isSuccess()) {
        logger.info("unsubmit倒冲领料单失败：" + Arrays.toString(submitPkIds.toArray()) + getErrDetail(unSubmitResult));
        return ResManager.loadKDString("撤销倒冲领料单失败", "AutoBackFlushUtils_17", SCMC, new Object[0]);
      }
      delPkIds.addAll(submitPkIds);
    }
    // Deletes every collected bill in one call. Only a fully completed rollback returns "".
    OperationResult delResult =
        OperationServiceHelper.executeOperate(
            "delete",
            (String) backFlushBillParam.get("targetname"),
            delPkIds.toArray(),
            option);
    if (!delResult.isSuccess()) {
      logger.info("delete倒冲领料单失败：" + Arrays.toString(delPkIds.toArray()) + getErrDetail(delResult));
      return ResManager.loadKDString("删除倒冲领料单失败", "AutoBackFlushUtils_18", SCMC, new Object[0]);
    }
    return "";
  }

  private static OperateOption getOperateOption() {
    // Each call builds a new option with the same five variables, so one operation's settings
    // never carry into another.
    OperateOption saveOption = OperateOption.create();
    // 变量类型(可选)为boolean型，true代表忽略警告
    saveOption.setVariableValue("ignorewarn", String.valueOf(true));
    // 变量类型(可选)为boolean型，true代表忽略交互信息
    saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
    // 变量类型(可选)为boolean型，true代表严格校验（只返回严重级别的错误信息）
    saveOption.setVariableValue("strictvalidation", String.valueOf(true));
    saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
    saveOption.setVariableValue("WF", "false");
    return saveOption;
  }

  /**
   * 根据重组的分录ID，重写下推后的领料单数据
   *
   * @param targetBillObjs 下游单据数据包
   * @param defaultQtyList 分录ID和过账数量
   * @param backFlushBillParam 倒冲配置参数
   */
  private static void handleTarget(
      List<DynamicObject> targetBillObjs,
      HashMap<Object, BigDecimal> defaultQtyList,
      Map<String, Object> backFlushBillParam) {
    // Rewrites each pushed target bill. It sets the business time, converts the issue quantity to
    // each unit, and points the source fields at the original source bill instead of the material
    // list.
    for (int j = 0; j < targetBillObjs.size(); j++) {
      DynamicObject targetBillObj = targetBillObjs.get(j);
      // The business time comes from the source bill, so the issue bill is dated with the bill
      // that triggered it.
      targetBillObj.set("biztime", backFlushBillParam.get("biztime"));
      DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
      for (int i = 0; i < coll.size(); i++) {
        DynamicObject mftorderEntryObj = coll.get(i);
        DynamicObject masterid =
            mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
        DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
        DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
        DynamicObject unit2nd = mftorderEntryObj.getDynamicObject("unit2nd");
        // The match has to run before srcbillentryid is overwritten below; after that, the field
        // holds the source entry id and no component key would match.
        for (Map.Entry<Object, BigDecimal> entry : defaultQtyList.entrySet()) {
          // Example: a base quantity of 12.345 on a base unit with precision 2 and
          // precisionaccount "1" is stored as 12.35 after the HALF_UP rounding in
          // processPrecision.
          if (entry.getKey().equals(mftorderEntryObj.get("srcbillentryid"))) {
            mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, entry.getValue()));
            mftorderEntryObj.set("baseqty", processPrecision(entry.getValue(), baseunit));
            mftorderEntryObj.set(
                "qtyunit2nd", getQtyByUnit(masterid, baseunit, unit2nd, entry.getValue()));
          }
        }
        // 源单单号
        mftorderEntryObj.set("srcbillnumber", backFlushBillParam.get("billno"));
        // 源单ID
        mftorderEntryObj.set("srcbillid", backFlushBillParam.get("id"));

        // 源单分录ID
        mftorderEntryObj.set("srcbillentryid", backFlushBillParam.get("entryid"));

        // 源单实体
        mftorderEntryObj.set("srcbillentity", backFlushBillParam.get(KEY_BILLENTITY));
      }
    }
    // Booking dates are set after all entries have been rewritten, once for the whole list.
    StockBackFlushUtils.initBookDate(targetBillObjs);
  }

  /**
   * 自动倒冲时的一些条件判断
   */
  private static HashMap<String, Object> qualityJudge(
      HashMap<String, Object> judgeParam, Map<String, Object> backFlushBillParam) {
    // Decides whether one component row can be backflushed, and how much. It checks the backflush
    // point first, then computes a prorated quantity, caps it, and compares it against what was
    // already backflushed.
    BigDecimal qualityA = (BigDecimal) judgeParam.get("accQty");
    HashMap<String, Object> result = new HashMap<>();
    DynamicObject mftstockEntryObj = (DynamicObject) judgeParam.get("mftstockEntryObj");
    BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");
    boolean backflushmore = (boolean) judgeParam.get("backflushmore");

    String backflushtime = mftstockEntryObj.getString("backflushtime");
    String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
    String isbackflush = mftstockEntryObj.getString("isbackflush");
    String issuemode = mftstockEntryObj.getString("issuemode");
    // 物料单位ID
    DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
    // Scale and rounding for the prorated quantity: accQty times demandqty divided by baseQty.
    // Example: 5 × 20 ÷ 10 at precision 2 gives 10.00. A zero baseQty throws ArithmeticException.
    int precision = materialunitid.getInt("precision");

    // 单据领料点信息
    String newBackFlushTime = "";
    String billName = (String) backFlushBillParam.get(KEY_BILLENTITY);
    String stockName = (String) backFlushBillParam.get("stockname");
    // Each source entity maps to the backflush point it stands for. Any other entity leaves the
    // point "", which must then equal the row's backflushtime.
    if ("im_mdc_mftmanuinbill".equals(billName)
        || "im_mdc_omcmplinbill".equals(billName)
        || "im_mdc_ominbill".equals(billName)) {
      newBackFlushTime = "A";
    } else if ("pom_mftorderreport".equals(billName)
        || "sfc_processreportbill".equals(billName)
        || "sfc_protransferbill".equals(billName)) {
      newBackFlushTime = "B";
    } else if ("sfc_manftech".equals(billName)) {
      newBackFlushTime = "C";
    }
    // The flag is read only for "pom_mftstock"; for other material lists it stays false.
    Boolean beginworkbf = Boolean.FALSE;
    if ("pom_mftstock".equals(stockName)) {
      beginworkbf = mftstockEntryObj.getBoolean("beginworkbf");
    }
    // At point "C", a row passes only with isbackflush "B", issuemode "A" and beginworkbf true.
    // The backflushtime field is not compared.
    if ("C".equals(newBackFlushTime)) {
      if (!"B".equals(isbackflush) || !"A".equals(issuemode) || !beginworkbf) {
        result.put("isPass", Boolean.FALSE);
        return result;
      }
    } else if (!newBackFlushTime.equals(backflushtime)
        || !"B".equals(isbackflush)
        || ("C".equals(issuemode))
        || (beginworkbf)) {
      // At any other point, the row needs a matching backflushtime, isbackflush "B", an issuemode
      // other than "C" and beginworkbf false.
      result.put("isPass", Boolean.FALSE);
      return result;
    }

    // 需求数量
    BigDecimal demandqty = mftstockEntryObj.getBigDecimal("demandqty");
    // 可发数量
    BigDecimal cansendqty = mftstockEntryObj.getBigDecimal("cansendqty");
    // 实发数量
    BigDecimal actissueqty = mftstockEntryObj.getBigDecimal("actissueqty");

    // 本次倒冲数量
    BigDecimal qualityT = qualityA.multiply(demandqty).divide(baseQty, precision, getRoundType(materialunitid));
    // 用量类型为B时，本次数量为需求数量-实发数量
    if ("B".equals(mftstockEntryObj.getString("qtytype"))) {
      // For quantity type "B", the prorated value is replaced by the outstanding quantity: demand
      // 50 minus actual issued 30 gives 20.
      qualityT = demandqty.subtract(actissueqty);
      // Rows of quantity type "B" never pass when the target is the return bill.
      if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))) {
        result.put("isPass", Boolean.FALSE);
        return result;
      }
    }

    BigDecimal qualitydefault;
    // For the return-bill target the quantity is never capped; otherwise the cap depends on
    // backflushmore and overissuecontrl.
    if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))) {
      qualitydefault = qualityT;
    } else if (!backflushmore) {
      // 不允许超额倒冲时，数量不超过可发数量
      if (qualityT.compareTo(cansendqty) > 0) {
        // Example: quantity 10 with sendable 6 is capped to 6. With sendable 0 or less the row
        // fails, and a quantity of 4 stays 4.
        if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
          result.put("isPass", Boolean.FALSE);
          return result;
        } else {
          qualitydefault = cansendqty;
        }
      } else {
        qualitydefault = qualityT;
      }
    } else {
      // Over-backflush with overissuecontrl "A" keeps the full quantity; any other control value
      // applies the same sendable cap.
      if ("A".equals(overissuecontrl)) {
        qualitydefault = qualityT;
      } else {
        if (qualityT.compareTo(cansendqty) > 0) {
          if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
            result.put("isPass", Boolean.FALSE);
            return result;
          } else {
            qualitydefault = cansendqty;
          }
        } else {
          qualitydefault = qualityT;
        }
      }
    }
    // Zero or negative quantities, for example from a negative outstanding amount, never pass.
    if (qualitydefault.compareTo(BigDecimal.ZERO) <= 0) {
      result.put("isPass", Boolean.FALSE);
      return result;
    }

    // 已倒冲数量不小于本次数量时，本行不倒冲
    BigDecimal baseBFQty = (BigDecimal) judgeParam.get("baseBFQty");
    // Example: quantity 6 against 6 already backflushed fails. Against 2 it passes, and the full 6
    // is returned, not the difference of 4.
    if (qualitydefault.compareTo(baseBFQty) <= 0) {
      result.put("isPass", Boolean.FALSE);
      return result;
    }

    // isPass is TRUE only here; every rejection returns without a quantity.
    result.put("qualitydefault", qualitydefault);
    result.put("isPass", Boolean.TRUE);
    return result;
  }

  /**
   * 根据单位换算获取数量
   */
  public static BigDecimal getQtyByUnit(
      DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {

    // A missing target unit gives zero, as does a missing conversion record for the material and
    // unit pair.
    if (unit == null) {
      return BigDecimal.ZERO;
    }
    // Material, base unit and target unit pks are cast to Long, so non-Long keys throw
    // ClassCastException.
    DynamicObject muConv =
        BaseDataServiceHelper.getMUConv(
            (Long) masterid.getPkValue(), (Long) baseunit.getPkValue(), (Long) unit.getPkValue());
    if (muConv == null) {
      return BigDecimal.ZERO;
    }

    BigDecimal numerator = muConv.getBigDecimal("numerator");
    BigDecimal denominator = muConv.getBigDecimal("denominator");
    int precision = unit.getInt("precision");
    // Example: base 3 with numerator 12 and denominator 1 at precision 0 gives 36. A zero
    // denominator throws ArithmeticException.
    return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
  }

  private static String getErrDetail(OperationResult optResult) {
    StringBuilder errDetail = new StringBuilder();
    // Joins the overall message and every error or validation message with "</br>" removed and no
    // separator between them.
    errDetail.append(optResult.getMessage().replaceAll("</br>", ""));
    for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
      errDetail.append(errInfo.getMessage().replaceAll("</br>", ""));
    }
    return errDetail.toString();
  }

  /**
   * 数量精度处理
   */
  public static BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
    // 精度
    int precision = (int) unit.getInt("precision");
    // 进位方式
    return qty.setScale(precision, getRoundType(unit));
  }

  /**
   * 获取进位方式
   */
  public static int getRoundType(DynamicObject unit) {
    // A null precisionaccount makes the switch throw NullPointerException.
    String precisionAccount = unit.getString("precisionaccount");
    int roundType = 0;
    // The returned ints are BigDecimal's legacy rounding modes: "1" maps to 4 (ROUND_HALF_UP), "2"
    // to 1 (ROUND_DOWN), and "3" or any other value to 0 (ROUND_UP).
    switch (precisionAccount) {
      case "1":
        roundType = 4;
        break;

      case "2":
        roundType = 1;
        break;

      case "3":
        roundType = 0;
        break;
      default:
        break;
    }
    return roundType;
  }

  /**
   * 判断来源类型是否为A或C且为审核操作触发
   */
  private static boolean isFromSfcReportAudit(Map<String, Object> backFlushBillParam) {
    // getSourcebillStr returns "A" for every unlisted entity, so all of them count here along with
    // code "C" when the operation is audit.
    String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
    Set<String> cansourcebills = new HashSet<>(2);
    cansourcebills.add("A");
    cansourcebills.add("C");
    return cansourcebills.contains(sourcebillentry)
        && "audit".equals(backFlushBillParam.get("operationkey"));
  }

  private static String getInvParamKeyString(Map<String, Object> params) {
    // The cache key is the toString of the "data" entry; parameters without it throw
    // NullPointerException.
    return params.get("data").toString();
  }

  private static void initTargetByInvQty(
      List<DynamicObject> targetBillObjs, Map<String, Object> backFlushBillParam) {
    // Two passes: the first queries inventory once per distinct parameter key, and the second lets
    // entries sharing a key draw down that cached quantity in order.
    List<DynamicObject> removeList = new ArrayList<>(16);
    Map<String, List<Map<String, Object>>> invCacheMap = new HashMap<>(16);
    // 按查询参数缓存即时库存
    for (int j = 0; j < targetBillObjs.size(); j++) {
      DynamicObject targetBillObj = targetBillObjs.get(j);
      DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
      for (int i = 0; i < coll.size(); i++) {
        DynamicObject mftorderEntryObj = coll.get(i);
        Map<String, Object> params =
            StockBackFlushUtils.getInvQtyParams(
                mftorderEntryObj, targetBillObj.getDynamicObject("org"));
        String paramsKeyString = getInvParamKeyString(params);
        // Entries with equal keys reuse the first query result. Material name and number are read
        // only for the log line.
        if (!invCacheMap.containsKey(paramsKeyString)) {
          InvRealAccQueryService invReal = new InvRealAccQueryService();
          List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(params);
          DynamicObject material =
              mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
          String materialName = material.getString("name");
          String materialNumber = material.getString("number");
          logger.info(
              "查询即时库存" + materialName + materialNumber + params.toString() + "结果：" + invQtys.toString());
          invCacheMap.put(paramsKeyString, invQtys);
        }
      }
    }
    // Reads the cached lists again; setInvQty mutates the first map of each list, so entries
    // processed earlier reduce what later ones can take.
    for (int j = 0; j < targetBillObjs.size(); j++) {
      DynamicObject targetBillObj = targetBillObjs.get(j);
      DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
      List<DynamicObject> removeEntryList = new ArrayList<>(16);
      for (int i = 0; i < coll.size(); i++) {
        DynamicObject mftorderEntryObj = coll.get(i);
        Map<String, Object> params =
            StockBackFlushUtils.getInvQtyParams(
                mftorderEntryObj, targetBillObj.getDynamicObject("org"));
        String paramsKeyString = getInvParamKeyString(params);
        List<Map<String, Object>> invQtys = invCacheMap.get(paramsKeyString);
        setInvQty(invQtys, mftorderEntryObj);
        // Entries left with zero quantity are collected here and removed after the index loop, so
        // the loop never skips an element.
        if (mftorderEntryObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
          removeEntryList.add(mftorderEntryObj);
        }
      }
      // Removal happens after iteration. A bill left with no entries is then collected for removal
      // from the target list.
      if (!removeEntryList.isEmpty()) {
        for (int i = 0; i < removeEntryList.size(); i++) {
          coll.remove(removeEntryList.get(i));
        }
      }
      if (coll == null || coll.isEmpty()) {
        removeList.add(targetBillObj);
      }
    }
    // Bills with no remaining entries are dropped, so only bills with stock to issue continue.
    if (!removeList.isEmpty()) {
      for (int i = 0; i < removeList.size(); i++) {
        targetBillObjs.remove(removeList.get(i));
      }
    }
  }

  private static String setInvQty(List<Map<String, Object>> invQtys, DynamicObject entry) {
    // Only the first inventory record is used. Its "avbbaseqty" text is parsed, so a non-numeric
    // value throws NumberFormatException.
    BigDecimal avbbaseqty = BigDecimal.ZERO;
    Map<String, Object> map = null;
    if (invQtys != null && !invQtys.isEmpty()) {
      map = invQtys.get(0);
      avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
    }
    BigDecimal baseqty = entry.getBigDecimal("baseqty");
    // Example: with 10 available, an entry of 4 keeps 4 and leaves 6. A following entry of 8 takes
    // the record's available quantities, with base 6, and leaves -2.
    if (map != null && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
      if (map != null && baseqty.compareTo(avbbaseqty) > 0 && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
        entry.set("baseqty", map.get("avbbaseqty"));
        entry.set("qtyunit2nd", map.get("avbbtndqty"));
        entry.set("qty", map.get("avbbqty"));
      }
      if (map != null) {
        // The remainder is computed from the entry's original base quantity, read before any
        // overwrite, so a shortfall leaves a negative remainder.
        map.put("avbbaseqty", avbbaseqty.subtract(baseqty));
      }
    } else {
      // With no inventory record, or no positive remainder, all three quantities become zero, and
      // initTargetByInvQty then removes the entry.
      entry.set("baseqty", BigDecimal.ZERO);
      entry.set("qtyunit2nd", BigDecimal.ZERO);
      entry.set("qty", BigDecimal.ZERO);
    }
    return "";
  }
}
