/*
 * Runs one slice of a backflush or unbackflush request from the production backflush platform on a
 * worker thread, under a copy of the caller's request context. For "backflush" it checks each
 * selected row, pushes the pick-list entries to the target pick bill through the conversion
 * service in batches, fills the quantities, then saves, submits and audits the bills, retrying
 * still-unhandled rows up to eight more times. For "unbackflush" it finds the target bills linked
 * to the rows, then unaudits and deletes them. Every row's outcome is kept in a map from row to
 * message, where "" means not yet handled. Progress, finish counts, settings and a stop flag are
 * shared with the page through the PageCache keyed by pageId.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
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
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * Each instance handles the rows it is given once, in run; the finish counter is passed in from
 * outside and is the one written to backflushfinishnum when batchbfqty is 1.
 */
public class MyTaskBackFlush implements Runnable{
	
	private static Log logger = LogFactory.getLog(MyTaskBackFlush.class);

	private final String targetName;// 生成表单标识

	/** The pick list pushed from (its entry stockentry) and the conversion rule (null: the host's default). */
	private final String stockName;
	private final String ruleId;

	/**
	 * Set on the running thread at the start of run, so the platform service calls below see the
	 * caller's context.
	 */
	private RequestContext rc;
	/**
	 * Key of the PageCache that holds the settings read here (backflushnum, batchbfqty,
	 * pagecachebfinvqty), the progress keys written here and the opProgressStop flag.
	 */
	private String pageId;
	private String operateKey;
	/**
	 * Selected rows; each must carry sourcebillid, sourcebillentryid, stockentryid, stockid and
	 * the quantity and status fields read in backFlushVal, and each row is also a key of the
	 * result map.
	 */
	private List<DynamicObject> selectDym;
	/**
	 * Read from the page cache in autoBackFlush and handed to the matching and inventory steps in
	 * delPushRes; it stays null for an unbackflush.
	 */
	private String pagecachebfinvqty;
	/**
	 * Filled from the result map by delResLog and saved at the end of doTask.
	 */
	private DynamicObject backFlushLog;

	private AtomicInteger finishActomicInteger;


	/**
	 * Default task: pushes from pom_mftstock to im_mdc_mftproorder with a fixed conversion rule
	 * id.
	 */
	public MyTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym, String operateKey, DynamicObject backFlushLog, AtomicInteger finishActomicInteger) {
		this(rc, pageId, selectDym, operateKey, backFlushLog, finishActomicInteger, "pom_mftstock", "im_mdc_mftproorder", "932404158450050048");
	}

	/** A task on another pick list and pick bill (the outsourcing ones, see OMTaskBackFlush). */
	protected MyTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym, String operateKey, DynamicObject backFlushLog,
			AtomicInteger finishActomicInteger, String stockName, String targetName, String ruleId) {
		this.stockName = stockName;
		this.targetName = targetName;
		this.ruleId = ruleId;
		this.rc = rc;
		this.pageId = pageId;
		this.selectDym=selectDym;
		this.operateKey=operateKey;
		this.backFlushLog = backFlushLog;
		this.finishActomicInteger = finishActomicInteger;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(rc);
		try {
			doTask();
		}catch (Exception e) {
			PageCache pageCache = new PageCache(pageId);
			pageCache.put("bfexception", e.toString());
			logger.error(e);
		}
	}

	/**
	 * Builds the lookup maps, runs the chosen operation, then writes the results into the log and
	 * saves it when the run is complete.
	 */
	private void doTask(){
		List<DynamicObject> selectDyms = this.selectDym;
		// Every row starts as "" (unhandled); later steps replace that with an error text or
		// "success". getResSize counts the non-empty entries as done and getResUn collects the
		// empty ones for retry.
		Map<DynamicObject,String> res  = new HashMap<>(selectDyms.size());
		List<DynamicObject> billEntryList = new ArrayList<>(selectDyms.size());
		for (DynamicObject select: selectDyms){
			billEntryList.add(select);
			res.put(select,"");
		}
		// inBill groups stock entry ids by "sourcebillid,sourcebillentryid", and billEntryId maps
		// "sourcebillid,sourcebillentryid,stockentryid" to the row. For example, a row with source
		// 10, entry 11 and stock entry 12 is listed under "10,11" as [12] and stored under
		// "10,11,12".
		Map<String,List<Long>> inBill = new HashMap<>(billEntryList.size());
		Map<String,DynamicObject> billEntryId  = new HashMap<>(billEntryList.size());
		for (DynamicObject billEntry : billEntryList){
			String sourceBillId = billEntry.getString("sourcebillid");
			String sourceBillIdEntryId = billEntry.getString("sourcebillentryid");
			String key  =sourceBillId+","+sourceBillIdEntryId;
			List<Long> stockEntry;
			if (inBill.get(key) ==null){
				stockEntry = new ArrayList<>();
			}else {
				stockEntry = inBill.get(key);
			}
			// The cast needs stockentryid to hold a Long.
			stockEntry.add((Long)billEntry.get("stockentryid"));
			inBill.put(key,stockEntry);
			String qtyKey = key+","+billEntry.getString("stockentryid");
			billEntryId.put(qtyKey,billEntry);
		}
		// Any other operation key skips both steps but still writes the log below.
		if ("backflush".equals(this.operateKey)){
			long start = System.currentTimeMillis();
			logger.info("生产倒冲平台批量生成领料单开始：");
			autoBackFlush(inBill,billEntryId,res,this.pageId);
			logger.info("生产倒冲平台批量生成领料单结束，耗时："+(System.currentTimeMillis() - start));
		}else if ("unbackflush".equals(this.operateKey)){
			unBackFlush(billEntryList,res,this.pageId);
		}
		PageCache pageCache = new PageCache(this.pageId);
		long start1 = System.currentTimeMillis();
		logger.info("生产倒冲平台批量生成日志开始：");
		StockBackFlushUtils.delResLog(res,this.operateKey,this.backFlushLog);
		// These three keys must hold integers in the page cache, or parseInt throws and run
		// records the exception.
		int indexNum = Integer.parseInt(pageCache.get("backflushfinishnum"));
		int numInt = Integer.parseInt(pageCache.get("backflushnum"));
		int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
		// With batchbfqty 1 the log is saved only once the finished count has reached the total.
		// For example, with backflushnum 50 that happens only when backflushfinishnum reads 50.
		// With any other batch size every task saves it and sets the progress to 100.
		if ((pushNum ==1 && indexNum == numInt) ||(pushNum != 1) ){
			pageCache.put("backflushlog",this.backFlushLog.getPkValue().toString());
			SaveServiceHelper.save(new DynamicObject[]{this.backFlushLog});
			if (pushNum != 1){
				pageCache.put("opProgressPro","100");
			}
		}
		logger.info("生产倒冲平台批量生成日志结束，耗时："+(System.currentTimeMillis() - start1));

    }

	/**
	 * Loads the target bills whose entries point at any selected source entry and any selected
	 * stock entry. The two in-filters are not paired per row, so the idSet check below pairs them.
	 */
	private void unBackFlush(List<DynamicObject> billEntryList, Map<DynamicObject, String> res,String pageCacheOption){
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		for (DynamicObject billEntry : billEntryList){
			sourceBillEntryidSet.add(billEntry.getLong("sourcebillentryid"));
			stockEntryIdSet.add(billEntry.getLong("stockentryid"));
		}
		QFilter filter =new QFilter("billentry.srcbillentryid","in",sourceBillEntryidSet);
		filter.and(new QFilter("billentry.mainbillentryid","in",stockEntryIdSet));
		DynamicObject[] bills =  BusinessDataServiceHelper.load(targetName,"id,billno,billentry.srcbillid,billentry.srcbillentryid,billentry.mainbillentryid",
				new QFilter[]{filter});
		// With no bills, every row gets the "no backflush pick bill" message, so the progress
		// written ends at 100 percent.
		if (bills ==null || bills.length == 0){
			for (Map.Entry<DynamicObject,String> entry :res.entrySet()){
				DynamicObject key = entry.getKey();
				res.put(key,ResManager.loadKDString("没有倒冲领料单。","MyTaskBackFlush_12",
						"scmc-mm-mdc"));
				int numInt = res.size();
				int dealSize = getResSize(res);
				PageCache pageCache = new PageCache(pageCacheOption);
				pageCache.put("opProgressPro",String.valueOf((dealSize*100)/numInt));
				pageCache.put("backflushfinishnum",Integer.toString(dealSize));
			}
		}else {
			// Pairs are "srcbillentryid,mainbillentryid"; a row whose pair no bill carries is
			// marked before any delete and counts as done.
			Set<String> idSet = getIdSet(bills);//这时候是要删除的。
			Map<String,Set<String>> billIdMap = getIdMap(bills);
			for (Map.Entry<DynamicObject,String> entry :res.entrySet()){
				DynamicObject key = entry.getKey();
				String sourceBillIdEntryId = key.getString("sourcebillentryid");
				String stockEntryId = key.getString("stockentryid");
				if (!(idSet.contains(sourceBillIdEntryId+","+stockEntryId))){
					res.put(key,ResManager.loadKDString("没有倒冲领料单。","MyTaskBackFlush_12",
							"scmc-mm-mdc"));
				}
			}
			int numInt = res.size();
			int dealSize = getResSize(res);
			PageCache pageCache = new PageCache(pageCacheOption);
			pageCache.put("opProgressPro",String.valueOf((dealSize*100)/numInt));
			pageCache.put("backflushfinishnum",Integer.toString(dealSize));
			// A stop request set by the page is honoured before any bill is unaudited.
			if (isStop( pageCacheOption)) {
				return;
			}
			delBackFlush(bills,res,billIdMap,pageCacheOption);
		}
	}

	/**
	 * Both branches validate the rows, push those that pass and then retry. With batchbfqty 1 the
	 * finished count is the shared atomic counter; otherwise it is read from and written back to
	 * backflushfinishnum in the page cache.
	 */
	private void autoBackFlush(Map<String,List<Long>> inBill, Map<String,DynamicObject> billEntryId
			,Map<DynamicObject,String> res,String pageCacheOption) {
		PageCache pageCache = new PageCache(pageCacheOption);
		int numInt = Integer.parseInt(pageCache.get("backflushnum"));
		int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
		if (pushNum ==1){
			pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
			List<DynamicObject> needPushList =new ArrayList<>();
			for (Map.Entry<String,List<Long>> enrty : inBill.entrySet()){
				List<Long> stockEntry = enrty.getValue();
				for (Long stockEntryId : stockEntry){
					String qtyKey =enrty.getKey() + "," +stockEntryId.toString();
					DynamicObject billEntryDym =billEntryId.get(qtyKey);
					// 判断是否需要生成
					if (backFlushVal(billEntryDym,res)) {
						needPushList.add(billEntryDym);
					}else {
						// A rejected row counts as finished at once, and the progress percent is
						// count*100/total.
						finishActomicInteger.getAndAdd(1);
						int indexInt = finishActomicInteger.get();
						pageCache.put("backflushfinishnum", Integer.toString(indexInt));
						pageCache.put("opProgressPro",String.valueOf((indexInt*100)/numInt));
						if (isStop( pageCacheOption)) {
							return ;
						}
					}
				}
			}
			// After the first pass, each retry picks up the rows still at "" (no step reported on
			// them) and pushes them again; when none are left the call does nothing.
			batchBackFlush(needPushList,res,pageCache,pageCacheOption,numInt);
			//重试8次
			for (int i =0;i<8;i++){
				List<DynamicObject> resUn = getResUn(res);
				batchBackFlush(resUn,res,pageCache,pageCacheOption,numInt);
			}
		}else {
			// 需要在遍历去掉不用生成的物料、过滤掉一些已经创建了数据，在此处判断是否已经全部提交
			pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
			List<DynamicObject> needPushList =new ArrayList<>();
			for (Map.Entry<String,List<Long>> enrty : inBill.entrySet()){
				List<Long> stockEntry = enrty.getValue();
				for (Long stockEntryId : stockEntry){
					String qtyKey =enrty.getKey() + "," +stockEntryId.toString();
					DynamicObject billEntryDym =billEntryId.get(qtyKey);
					// 判断是否需要生成
					if (backFlushVal(billEntryDym,res)) {
						needPushList.add(billEntryDym);
					}else {
						int indexInt = Integer.parseInt(pageCache.get("backflushfinishnum"));
						indexInt++;
						pageCache.put("backflushfinishnum", Integer.toString(indexInt));
						// This branch reports one less than the new count. For example, with a
						// total of 20 and a count of 5, it writes 20 percent.
						pageCache.put("opProgressPro",String.valueOf(((indexInt-1)*100)/numInt));
						if (isStop( pageCacheOption)) {
							return ;
						}
					}
				}
			}
			batchBackFlush(needPushList,res,pageCache,pageCacheOption,numInt);
			//重试8次
			for (int i =0;i<8;i++){
				List<DynamicObject> resUn = getResUn(res);
				batchBackFlush(resUn,res,pageCache,pageCacheOption,numInt);
			}
		}
	}

	/**
	 * Splits the rows with StockBackFlushUtils.subList by batchbfqty and pushes batch by batch.
	 * After each batch the finish count grows by the number of rows that gained a result.
	 */
	private void batchBackFlush(List<DynamicObject> needPushList, Map<DynamicObject,String> res, PageCache pageCache, String pageCacheOption, int numInt){
		if (!needPushList.isEmpty()){
			int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
			List<List<DynamicObject>> batchNeedPushList = StockBackFlushUtils.subList(needPushList,pushNum);
			int size = batchNeedPushList.size();
			for (int i =0;i<size;i++){
				List<DynamicObject> needPush = batchNeedPushList.get(i);
				//按批生成领料单，生成后以 res 中已有结果的增量计算本批处理的数量。
				long start = System.currentTimeMillis();
				// A snapshot of the handled count before the batch. For example, 30 handled before
				// and 36 after adds 6 to the finish count.
				int currentSize = getResSize(res);

				autoBackFlushStock(needPush,res);
				if (pushNum ==1){
					int dealSize = getResSize(res);
					finishActomicInteger.getAndAdd(dealSize-currentSize);
					int indexInt = finishActomicInteger.get();
					pageCache.put("backflushfinishnum", Integer.toString(indexInt));
					pageCache.put("opProgressPro",String.valueOf((indexInt*100)/numInt));
				}else {
					int indexInt = Integer.parseInt(pageCache.get("backflushfinishnum"));
					int dealSize = getResSize(res);
					indexInt = indexInt+dealSize-currentSize;
					pageCache.put("backflushfinishnum", Integer.toString(indexInt));
					pageCache.put("opProgressPro",String.valueOf((indexInt*100)/numInt));
				}
				// A stop is checked between batches, so batches already done keep their bills.
				if (isStop( pageCacheOption)) {
					return ;
				}
				String format = ResManager.loadKDString(
						String.format("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时：%3$s", size, i + 1,
								System.currentTimeMillis() - start),
						"MyTaskBackFlush_14", "scmc-mm-mdc");
				logger.info(format);
			}
		}
	}

	/**
	 * Counts the rows that have a result; a null message also counts, since "".equals(null) is
	 * false.
	 */
	private int getResSize(Map<DynamicObject,String> res ){
		int i =0;
		for (Map.Entry<DynamicObject,String> entry :res.entrySet()){
			if (!("".equals(entry.getValue()))){
				i++;
			}
		}
		return i;
	}

	/**
	 * Clears isuselog so delTarget treats the row as unused again when it is retried.
	 */
	private List<DynamicObject> getResUn(Map<DynamicObject,String> res ){
		List<DynamicObject> unRes = new ArrayList<>(16);
		for (Map.Entry<DynamicObject,String> entry :res.entrySet()){
			if ("".equals(entry.getValue())){
				DynamicObject key = entry.getKey();
				key.set("isuselog","");
				unRes.add(key);
			}
		}
		return unRes;

	}

	/**
	 * True only when opProgressStop holds "1".
	 */
	private  boolean isStop(String pageCacheOption){

		PageCache pageCache = new PageCache(pageCacheOption);
		String startProgress = pageCache.get("opProgressStop");

		if("1".equals(startProgress)) {

			return true;
		}

		return false;

	}

	/**
	 * Groups the rows by stockentryid and adds one push row per distinct stock entry, pointing at
	 * bill stockid and entry stockentry. For example, rows A and B with stock entry 12 give one
	 * push row, and stockBFMap maps 12 to [A, B]; delTarget later gives each target entry the next
	 * unused row.
	 */
	private void autoBackFlushStock(List<DynamicObject> needPushList, Map<DynamicObject, String> res) {
		Map<Object,List<DynamicObject>> stockBFMap  = new HashMap<>(16);
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(stockName);
		pushArgs.setTargetEntityNumber(targetName);// 只适合单目标
		pushArgs.setHasRight(false);// false:没有权限校验 true:有权限校验
		pushArgs.setRuleId(ruleId);
		// With the report built, per-row failures come back in getBillReports.
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> needPushRows= new ArrayList<>(10);
		for (DynamicObject needPush :needPushList){
			Object stockEntryId = needPush.get("stockentryid");
			List<DynamicObject> stockBFList ;
			if (stockBFMap.get(stockEntryId) ==null){
				stockBFList = new ArrayList<>(1);
				ListSelectedRow srcBill1 = new ListSelectedRow(needPush.get("stockid"));
				srcBill1.setEntryEntityKey("stockentry");
				srcBill1.setEntryPrimaryKeyValue(stockEntryId);
				needPushRows.add(srcBill1);
			}else {
				stockBFList = stockBFMap.get(stockEntryId);
			}
			stockBFList.add(needPush);
			stockBFMap.put(stockEntryId,stockBFList);
		}
		pushArgs.setSelectedRows(needPushRows);
		long start1 = System.currentTimeMillis();
		// 下推
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		logger.info("生产倒冲平台调用下推引擎,耗时："+(System.currentTimeMillis() - start1));
		// A failed push marks every row of the batch with the engine message; the report and
		// target handling below still run.
		if(!pushResult.isSuccess()) {
			StringBuilder errMessage = new StringBuilder().append(
					ResManager.loadKDString("下推领料单失败:", "MyTaskBackFlush_0", "scmc-mm-mdc"));
			errMessage.append(pushResult.getMessage());
			for (DynamicObject needPush :needPushList){
				res.put(needPush,errMessage.toString());
			}
		}
		// Each failed source entry in the report writes its failure text onto all rows grouped
		// under that entry id.
		for(SourceBillReport billReport : pushResult.getBillReports()){
			List<SourceRowReport> linkEntityRowReports =billReport.getLinkEntityRowReports();
			for (SourceRowReport sr : linkEntityRowReports){
				Object entryId =sr.getEntryId();
				String resStr =String.format(ResManager.loadKDString("下推领料单失败:%1$s", "MyTaskBackFlush_15",
						"scmc-mm-mdc"), sr.getFailMessage());
				List<DynamicObject> list=stockBFMap.get(entryId);
				for (DynamicObject entry : list){
					res.put(entry,resStr);
				}
			}
		}
		delPushRes(pushResult,stockBFMap,res);
	}

	/**
	 * Loads the pushed bills, fills them from the rows, applies the matching rule and inventory
	 * quantity steps, then saves, submits and audits them. The list is rechecked after each step,
	 * so a step that leaves it empty ends the chain.
	 */
	private void delPushRes(ConvertOperationResult pushResult,Map<Object,List<DynamicObject>> stockBFMap,Map<DynamicObject, String> res) {
		// 获取生成目标单
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(
				targetName);
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				targetMainType);
		if (targetBillObjs.isEmpty()){
			return;
		}
		handleTarget(targetBillObjs,stockBFMap);
		long start1 = System.currentTimeMillis();
		int size1 = targetBillObjs.size();
		StockBackFlushUtils.handleMatchingRule(targetBillObjs,pagecachebfinvqty,stockBFMap,res );
		logger.info("生产倒冲平台批次倒冲,共"+size1+"条，耗时："+(System.currentTimeMillis() - start1));
		if (targetBillObjs.isEmpty()){
			return;
		}

		long start2 = System.currentTimeMillis();
		int size2 = targetBillObjs.size();
		StockBackFlushUtils.handleInvQty(targetBillObjs,pagecachebfinvqty,stockBFMap,res);
		logger.info("生产倒冲平台按照库存数量,共"+size2+"条，,耗时："+(System.currentTimeMillis() - start2));
		if (targetBillObjs.isEmpty()){
			return;
		}

		long start3 = System.currentTimeMillis();
		int size3 = targetBillObjs.size();
		OperateOption saveOption= StockBackFlushUtils.getOperateOption();
		OperationResult saveResult = OperationServiceHelper.executeOperate(
				"save", targetName,
				targetBillObjs.toArray(new DynamicObject[0]), saveOption);
		logger.info("生产倒冲平台保存领料单,共"+size3+"条，,耗时："+(System.currentTimeMillis() - start3));
		StockBackFlushUtils.setErrlog(saveResult, targetBillObjs, stockBFMap, res,"save");

		if (targetBillObjs.isEmpty()){
			return;
		}

		long start4 = System.currentTimeMillis();
		int size4 = targetBillObjs.size();
		OperateOption submitOption= StockBackFlushUtils.getOperateOption();
		// Only the bills that saved are submitted, and only those that submitted are audited, so a
		// bill that fails one step is not passed on.
		OperationResult submitResult = OperationServiceHelper.executeOperate(
				"submit", targetName,
				saveResult.getSuccessPkIds().toArray(), submitOption);
		logger.info("生产倒冲平台提交领料单,共"+size4+"条，,耗时："+(System.currentTimeMillis() - start4));
		StockBackFlushUtils.setErrlog(submitResult, targetBillObjs, stockBFMap, res,"submit");
		StockBackFlushUtils.deleteRes(saveResult, submitResult, targetName);


		if (targetBillObjs.isEmpty()){
			return;
		}

		long start5 = System.currentTimeMillis();
		int size5 = targetBillObjs.size();
		// Audit reuses the option object built for submit.
		OperationResult auditResult = OperationServiceHelper.executeOperate(
				"audit", targetName,
				submitResult.getSuccessPkIds().toArray(), submitOption);
		logger.info("生产倒冲平台审核领料单,共"+size5+"条，,耗时："+(System.currentTimeMillis() - start5));
		StockBackFlushUtils.setErrlog(auditResult, targetBillObjs, stockBFMap, res,"audit");
		StockBackFlushUtils.deleteRes(submitResult, auditResult, targetName);
		// Each entry of the bills still listed after audit is passed to setErr with "success".
		for (DynamicObject targetBillObj : targetBillObjs){
			DynamicObjectCollection tbillEntrys =  targetBillObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : tbillEntrys){
				StockBackFlushUtils.setErr(entry,res,stockBFMap,"success");
			}
		}

	}


	/**
	 * Fills each bill's entries and sets biztime once per entry, so the bill keeps the value from
	 * its last entry, which is null if that entry found no unused row.
	 */
	private void handleTarget(List<DynamicObject> targetBillObjs,Map<Object,List<DynamicObject>> stockBFMap) {
        //处理领料单
        for(int j=0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);

            for(DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")){
                targetBillObj.set("biztime",delTarget(mftorderEntryObj,stockBFMap));
            }

        }
		// Run after biztime is set on every bill.
		StockBackFlushUtils.initBookDate(targetBillObjs);
    }

    /**
     * Finds the rows for the entry's mainbillentryid and takes the first one not yet tagged
     * "handleTarget", then tags it so the next entry of the same stock entry takes the next row.
     * For example, rows A (nowbfqty 5) and B (3) under stock entry 12 give two target entries 5
     * and 3. Returns that row's backflushtime.
     */
    private Object delTarget(DynamicObject mftorderEntryObj,Map<Object,List<DynamicObject>> stockBFMap) {
        Object bizName =null;
        // 物料
        DynamicObject masterid =  mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
        // 单位
        DynamicObject unit =  mftorderEntryObj.getDynamicObject("unit");
        // 基本单位
        DynamicObject baseunit =  mftorderEntryObj.getDynamicObject("baseunit");

		Object stockEntryId = mftorderEntryObj.get("mainbillentryid");
		List<DynamicObject> list =stockBFMap.get(stockEntryId);
		for (DynamicObject stockBFDym : list ){
			if (!"handleTarget".equals(stockBFDym.getString("isuselog"))){
				// nowbfqty is used as the base-unit quantity: it is converted to the entry's unit
				// for qty and rounded to the base unit's precision for baseqty.
				mftorderEntryObj.set("qty", getQtyByUnit(masterid,baseunit, unit, stockBFDym.getBigDecimal("nowbfqty")));
				mftorderEntryObj.set("baseqty", processPrecision( stockBFDym.getBigDecimal("nowbfqty"),baseunit));
				mftorderEntryObj.set("qtyunit2nd", stockBFDym.getBigDecimal("qtyunit2nd"));
				mftorderEntryObj.set("srcbillnumber",stockBFDym.get("sourcebillno"));
				mftorderEntryObj.set("srcbillid",stockBFDym.get("sourcebillid"));
				mftorderEntryObj.set("srcbillentryid",stockBFDym.get("sourcebillentryid"));
				mftorderEntryObj.set("srcbillentity",getSourceEntity(stockBFDym.getString("sourcebillentry")));
				bizName = stockBFDym.get("backflushtime");
				stockBFDym.set("isuselog","handleTarget");
				break;
			} else {
				bizName = null;
			}
		}

		return bizName;
	}

	/** The entity of a selected row's source type letter ("A" the production inbound bill...). */
	protected String getSourceEntity(String sourceBillEntry) {
		return StockBackFlushUtils.getEntity(sourceBillEntry);
	}

	/**
	 * Checks run in order, and the first to fail writes its message and returns false. A closed
	 * row or bfflag "C" fails, then a zero nowbfqty fails. If the transaction type does not allow
	 * backflushing more than required, nowbfqty above cansendqty fails; if it allows more, only
	 * overissuecontrl "B" enforces that limit. For example, with nowbfqty 12 and cansendqty 10,
	 * the row is rejected when backflushmore is false and accepted when it is true and
	 * overissuecontrl is not "B".
	 */
	private boolean backFlushVal(DynamicObject billEntryDym,Map<DynamicObject, String> res) {
		DynamicObject transactionType = billEntryDym.getDynamicObject("transactiontypeid");
		boolean backflushmore = transactionType.getBoolean("backflushmore");
		BigDecimal nowbfQty = billEntryDym.getBigDecimal("nowbfqty");
		BigDecimal cansendqty = billEntryDym.getBigDecimal("cansendqty");
		boolean bfclose = billEntryDym.getBoolean("bfclose");
		String bfflag = billEntryDym.getString("bfflag");
		if (bfclose || "C".equals(bfflag)) {
			res.put(billEntryDym, ResManager.loadKDString("已倒冲完成或倒冲关闭,倒冲失败。", "MyTaskBackFlush_5",
					"scmc-mm-mdc"));
			return false;
		}
		// 倒冲数量
		if (nowbfQty.compareTo(BigDecimal.ZERO) == 0) {
			res.put(billEntryDym, ResManager.loadKDString("本次倒冲数量为零,倒冲失败。", "MyTaskBackFlush_6",
					"scmc-mm-mdc"));
			return false;
		}
		if (!backflushmore) {// 生产事务类型倒冲数量是否可以大于需求数量：不可大于
			if (nowbfQty.compareTo(cansendqty) > 0) {
				res.put(billEntryDym, ResManager.loadKDString("生产事务类型:倒冲数量不允许大于需求数量,倒冲失败。",
						"MyTaskBackFlush_7", "scmc-mm-mdc"));
				return false;
			}
		} else {
			String overissuecontrl = billEntryDym.getString("overissuecontrl");
			if ("B".equals(overissuecontrl)) {
				if (nowbfQty.compareTo(cansendqty) > 0) {// 本次倒冲数量 > 未领数量
					res.put(billEntryDym, ResManager.loadKDString("超发控制:不可超发,倒冲失败。", "MyTaskBackFlush_8",
							"scmc-mm-mdc"));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 处理精度
	 * 
	 * @param qty
	 * @param unit
	 * @return
	 */
	private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
		// For example, 2.345 with precision 2 and rounding "1" gives 2.35.
		int precision = unit.getInt("precision");// 精度
		return qty.setScale(precision, getRoundType(unit));// 精度
	}

	/**
	 * 根据基本单位数量获取指定单位的数量
	 * 
	 * @param masterid
	 *            物料主id
	 * @param baseunit
	 *            基本单位
	 * @param unit
	 *            指定单位
	 * @param baseqty
	 *            基本单位数量
	 * @return
	 */
	private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
			BigDecimal baseqty) {
		// Returns zero when there is no unit or no conversion for the material. Otherwise the
		// result is baseqty*numerator/denominator at the unit's precision. For example, 10 with
		// numerator 1 and denominator 12 at precision 2, half up, gives 0.83.
		if (unit == null) {
			return BigDecimal.ZERO;
		}
		DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(),
				(Long) baseunit.getPkValue(), (Long) unit.getPkValue());
		if (muConv == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal numerator = muConv.getBigDecimal("numerator");
		BigDecimal denominator = muConv.getBigDecimal("denominator");
		int precision = unit.getInt("precision");
		return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
	}

	/**
	 * 获取舍入规则
	 * 
	 * @param unit
	 * @return
	 */
	private int getRoundType(DynamicObject unit) {
		String precisionAccount = unit.getString("precisionaccount");
		int roundType = 0;
		// "1" maps to half up, "2" to down and "3" to up; any other value keeps 0, which is
		// BigDecimal.ROUND_UP.
		switch (precisionAccount) {
		case "1":
			roundType = BigDecimal.ROUND_HALF_UP;
			break;
		case "2":
			roundType = BigDecimal.ROUND_DOWN;
			break;
		case "3":
			roundType = BigDecimal.ROUND_UP;
			break;
		}
		return roundType;
	}

	/**
	 * All pairs across every bill, used to tell which selected rows have a bill at all.
	 */
	private Set<String> getIdSet(DynamicObject[] bills) {
		Set<String> idSet = new HashSet<>(bills.length);
		for (DynamicObject bill : bills){
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject billEntry : billEntrys){
				String srcbillentryid = billEntry.getString("srcbillentryid");
				String mainbillentryid = billEntry.getString("mainbillentryid");
				idSet.add(srcbillentryid+","+mainbillentryid);
			}
		}
		return idSet;
	}

	/**
	 * Per bill primary key string, the pairs of its entries, so operation results keyed by bill id
	 * can be traced back to the selected rows.
	 */
	private Map<String,Set<String>> getIdMap(DynamicObject[] bills) {
		Map<String,Set<String>> billIdMap = new HashMap<>(bills.length);
		for (DynamicObject bill : bills){
			Set<String> idSet = new HashSet<>(bills.length);
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject billEntry : billEntrys){
				String srcbillentryid = billEntry.getString("srcbillentryid");
				String mainbillentryid = billEntry.getString("mainbillentryid");
				idSet.add(srcbillentryid+","+mainbillentryid);
			}
			billIdMap.put(bill.getPkValue().toString(),idSet);
		}
		return billIdMap;
	}

	/**
	 * Works in batches of at least 100 bill ids, so a batchbfqty of 20 is raised to 100. Each
	 * batch is unaudited, error texts are written to the affected rows, and the bills that
	 * unaudited are deleted.
	 */
	private void delBackFlush(DynamicObject[] bills,  Map<DynamicObject, String> res,
							  Map<String,Set<String>> billIdMap, String pageCacheOption) {
		int numInt = res.size();
		PageCache pageCache = new PageCache(pageCacheOption);
		List<Long> mftProOrderPKList = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills){
			mftProOrderPKList.add((Long)bill.getPkValue());
		}
		int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
		if (pushNum <100) {
			pushNum= 100;
		}
		List<List<Long>> batchNeedPushList = StockBackFlushUtils.subList(mftProOrderPKList,pushNum);
		int size = batchNeedPushList.size();
		for (int i =0;i<size;i++){
			List<Long> needPush = batchNeedPushList.get(i);
			//按批反审核并删除领料单，完成数按 res 中已有结果的数量计算。
			long start = System.currentTimeMillis();
			OperateOption option = StockBackFlushUtils.getOperateOption();
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName,
					needPush.toArray(), option);
			if (unAuditResult != null) {
				List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
				List<Object> successPkIds = unAuditResult.getSuccessPkIds();
				// Every bill that did not unaudit gives all of its rows the error detail of the
				// unaudit result.
				if (successPkIds.size() < needPush.size()) {
					for (Long needPushId : needPush) {
						if (!successPkIds.contains(needPushId)) {
							Set<String> set = billIdMap.get(needPushId.toString());
							if (set != null) {
								delErrMes(StockBackFlushUtils.getErrDetail(unAuditResult), set, res);
							}
						}
					}
				}
				// Messages carrying a bill key overwrite the rows of that bill; this runs after
				// the detail above, so its text wins.
				fillErrMes(res, errorInfos, billIdMap);
				// Only bills that were unaudited are deleted; the rows of those deleted are set to
				// "success", the others keep the delete error that fillErrMes wrote.
				if (!successPkIds.isEmpty()) {
					OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName,
							successPkIds.toArray(), option);
					List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
					fillErrMes(res, delErrorInfos, billIdMap);
					for (Object successPkId : delResult.getSuccessPkIds()) {
						Set<String> set = billIdMap.get(successPkId.toString());
						if (set != null) {
							delErrMes("success", set, res);
						}
					}
				}
			}
			// Progress is the handled count over all rows of this task.
			int dealSize = getResSize(res);
			pageCache.put("opProgressPro",String.valueOf((dealSize*100)/numInt));
			pageCache.put("backflushfinishnum", Integer.toString(dealSize));

			if (isStop( pageCacheOption)) {
				return ;
			}

			String format = ResManager.loadKDString(String.format("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时：%3$s", size,i+1,System.currentTimeMillis()-start),
					"MyTaskBackFlush_14", "scmc-mm-mdc");
			logger.info(format);

		}
	}
	private void fillErrMes(Map<DynamicObject, String> res, List<IOperateInfo> errorInfos, Map<String, Set<String>> billIdMap) {
		for (IOperateInfo errorInfo : errorInfos){
			// An error with no key is looked up as "0", so it is skipped unless a bill has that
			// key.
			String pkValue = errorInfo.getPkValue() == null ? "0" : errorInfo.getPkValue().toString();
			Set<String> set = billIdMap.get(pkValue);
			if (set != null){
				delErrMes(errorInfo.getTitle()+","+errorInfo.getMessage(),set,res);
			}
		}
	}



	/**
	 * Overwrites the message of every row whose pair is in the set, so the last call made for a
	 * row decides its final text.
	 */
	private void delErrMes(String errorInfoStr,Set<String> set, Map<DynamicObject, String> res) {
		for (Map.Entry<DynamicObject,String> entry : res.entrySet()){
			DynamicObject key = entry.getKey();
			String sourceBillIdEntryId = key.getString("sourcebillentryid");
			String stockEntryId = key.getString("stockentryid");
			if ((set.contains(sourceBillIdEntryId+","+stockEntryId))){
				res.put(key,errorInfoStr);
			}
		}
	}

}
