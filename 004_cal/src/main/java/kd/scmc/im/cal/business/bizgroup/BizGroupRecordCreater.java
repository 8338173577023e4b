/*
 * Builds business group relation records that pair source and destination bills, starting from a
 * set of bill ids of one entity that sit on the current side. The current side is destination when
 * isByDestBill is set and source otherwise. The constructor loads enabled type-A settings by
 * priority and splits each setting's bill entries into current-side and find-side entries.
 * createRecord walks the ids in chunks of 1000. For each setting and current entry it either calls
 * an extension plugin registered for that setting id or inner-joins the current bills to find-side
 * bills on relation fields. Results collect in one shared holder, bills that already have records
 * drop out of later passes, and everything is saved once at the end.
 */
package kd.scmc.im.cal.business.bizgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

/**
 * 
 * <p>
 * 生成成组关系记录
 * 
 *
 */
public class BizGroupRecordCreater {
	private static Log log = LogFactory.getLog(BizGroupRecordCreater.class);
	public static final String KEY_GROUPBILLENTRY = "groupbillentry";
	/**
	 * Fixed join output columns; the trailing comma lets the relation field names be appended
	 * directly when building the select list.
	 */
	private static final String FINALSELECTFIELDS = "src_bizbillid,src_bizentryid,src_billno,src_bookdate,"
			+ "src_bizdate,src_material,src_owner,src_islastentry,src_baseqty,src_formid,"
			+ "dest_bizbillid,dest_bizentryid,dest_billno,dest_bookdate,dest_bizdate,dest_material,dest_owner,"
			+ "dest_islastentry,dest_baseqty,dest_formid,";

	/**
	 * 被本次操作作用的target单据id(可能来源或者去向)
	 */
	private Set<Long> bizbillids;

	/**
	 * Form id of the bills whose ids were passed in.
	 */
	private String entity;
	/**
	 * 有效的成组配置关系
	 */
	private List<Long> bizGroupSettingIdList = new ArrayList<>(4);
	/**
	 * 成组配置id对应的本次单据所在的配置分录
	 */
	private Map<Long, Set<DynamicObject>> currentBizGroupSettingEntryMap = new HashMap<>(4);
	/**
	 * 成组配置id对应的需查找的另一方（来源或去向）配置分录
	 */
	private Map<Long, Set<DynamicObject>> findBizGroupSettingEntrysMap = new HashMap<>(4);
	/**
	 * 本次实体是否目标配置的去向；否则是来源
	 */
	private boolean isByDestBill;

	/**
	 * 本次entity在成组配置中的类型值
	 */
	private String currentType;

	/**
	 * 需查找的成组配置类型值
	 */
	private String findType;

	/**
	 * 保存实际数据
	 */
	private BizGroupRecordHolder holder = new BizGroupRecordHolder();

	/**
	 * The id set is copied into a new HashSet before use. Construction already queries the
	 * settings, so the object is ready for createRecord.
	 */
	public BizGroupRecordCreater(Set<Long> bizbillids, String entity, boolean isByDestBill) {
		this.bizbillids = new HashSet<>(bizbillids);
		this.entity = entity;
		this.isByDestBill = isByDestBill;
		if (isByDestBill) {
			this.currentType = "1";
			this.findType = "0";
		} else {
			this.currentType = "0";
			this.findType = "1";
		}
		initBizGroupSettings();
	}

	/**
	 * 初始化处理整理成组配置信息
	 */
	private void initBizGroupSettings() {
		// 过滤出对应成组配置
		QFilter filter = new QFilter("enable", "=", "1");
		// Only settings of group type "A" that list this entity with the current type are
		// considered.
		filter.and("grouptype", "=", "A");
		filter.and(KEY_GROUPBILLENTRY + ".formid", "=", entity);
		filter.and(KEY_GROUPBILLENTRY + ".type", "=", currentType);

		DynamicObject[] settings = BusinessDataServiceHelper.load("im_bizgroupsetting",
				"id,number,name,type,formid.id,filterjson_tag,cfilterjson_tag,relfield,selfield,text2long",
				filter.toArray(), "priority");
		for (DynamicObject setting : settings) {
			long settingId = setting.getLong("id");
			bizGroupSettingIdList.add(settingId);
			DynamicObjectCollection groupBillEntrys = setting.getDynamicObjectCollection(KEY_GROUPBILLENTRY);
			for (DynamicObject groupBillEntry : groupBillEntrys) {
				String type = groupBillEntry.getString("type");
				DynamicObject formid = groupBillEntry.getDynamicObject("formid");
				// Entries without a form are skipped.
				if(formid == null) {
					continue;
				}
				// Current-side entries must match both type and this entity. Find-side entries
				// only need the opposite type and may be of any form. Entries of the current type
				// for another form are ignored.
				if (currentType.equals(type) && entity.equals(formid.getString("id"))) {
					// 本次实体对应的配置分录
					Set<DynamicObject> currentBizGroupSettingEntry = currentBizGroupSettingEntryMap
							.computeIfAbsent(settingId, k -> {
								return new HashSet<DynamicObject>(4);
							});
					currentBizGroupSettingEntry.add(groupBillEntry);
				} else if (findType.equals(type)) {
					Set<DynamicObject> findBizGroupSettingEntry = findBizGroupSettingEntrysMap.computeIfAbsent(settingId,
							k -> {
								return new HashSet<DynamicObject>(4);
							});
					findBizGroupSettingEntry.add(groupBillEntry);
				}
			}
		}
	}

	/**
	 * 生成所有组合关系记录并保存到表单中
	 */
	public Set<Long> createRecord() {
		log.info("开始执行生成业务成组关系记录");
		if (bizbillids == null || bizbillids.isEmpty()) {
			// Returns null rather than an empty set when there are no ids.
			return null;
		}
		PluginProxy<IInvGroupBillExpand> extPluginProxy = PluginProxy.create(IInvGroupBillExpand.class,
				"SCMC_IM_INV_GROUPBILL");
		Map<Long, IInvGroupBillExpand> pluginMap = getPluginMap(extPluginProxy);
		
		// Each chunk holds at most 1000 ids, which bounds the "in" filter used in the queries
		// below.
		Lists.partition(new ArrayList<>(bizbillids), 1000).forEach(partList->{
			Set<Long> curPartBizBillIds = new HashSet<>(1000);
			curPartBizBillIds.addAll(partList);
			
			for (Long bizGroupSettingId : bizGroupSettingIdList) {
				log.info("开始执行业务成组关系配置：" + bizGroupSettingId);
				Set<DynamicObject> currentBills = currentBizGroupSettingEntryMap.get(bizGroupSettingId);
				// 依次处理本配置中本次单据对应的分录，单据都已生成记录时结束
				for (DynamicObject currentBill : currentBills) {
					// Stops early once every bill in the chunk already has a record.
					if(curPartBizBillIds.isEmpty()) {
						break;
					}
					// Tells the holder which setting the records added next belong to.
					holder.setBizGroupSetting(bizGroupSettingId);//设置本次保存使用的成组设置
					IInvGroupBillExpand plugin = pluginMap.get(bizGroupSettingId);
					if(plugin != null) {
						// The plugin only receives the chunk's bills that pass the current entry's
						// two filters.
						Set<Long> curValidBizBillids = getCurVaildBizBillIds(curPartBizBillIds, currentBill);
						if(curValidBizBillids.isEmpty()) {
							//满足条件的业务单据为空，则跳过
							continue;
						}
						//取一个来源或去向单据的信息作为来源或去向
						DynamicObject findBill = findBizGroupSettingEntrysMap.get(bizGroupSettingId).iterator().next();
						List<QFilter> billFilterlist = getFilterCFilters(findBill);
						Set<DynamicObject> groupRecord = plugin.createGroupRecord(curValidBizBillids, billFilterlist, isByDestBill);
						holder.addGroupRecord(groupRecord);
					}else {
						createRecordByStandard(curPartBizBillIds, bizGroupSettingId, currentBill);
					}
					
					//移除已经保存记录的单据，防止重复取数
					curPartBizBillIds.removeAll(holder.getHasRecordBizBillIds());
				}
				log.info("结束执行业务成组关系配置：" + bizGroupSettingId);
			}
		});
		// All chunks and settings are saved together in one call.
		holder.saveRecord();
		log.info("结束保存业务成组关系记录");
		return holder.getHasRecordBizBillIds();
	}

	/**
	 * 获取分区的满足条件的业务单据ids
	 * @param curPartBizBillIds
	 * @param currentBill
	 * @return
	 */
	private Set<Long> getCurVaildBizBillIds(Set<Long> curPartBizBillIds, DynamicObject currentBill) {
		List<QFilter> billFilterlist = getFilterCFilters(currentBill);
		QFilter filter = new QFilter("id", "in", curPartBizBillIds);
		billFilterlist.add(filter);
		Set<Long> ids = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id", billFilterlist.toArray(new QFilter[0]), null)){
			for (Row row : dataSet) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 获取当前单据的业务组合插件
	 * @param extPluginProxy
	 * @return
	 */
	private Map<Long, IInvGroupBillExpand> getPluginMap(PluginProxy<IInvGroupBillExpand> extPluginProxy) {
		// Plugins are keyed by the setting id they report. A later plugin with the same id
		// replaces an earlier one.
		Map<Long, IInvGroupBillExpand> map = new HashMap<>(4);
		List<IInvGroupBillExpand> plugins = extPluginProxy.getPlugins();
		if (plugins == null || plugins.isEmpty()) {
			return map;
		}
		for (IInvGroupBillExpand plugin : plugins) {
			//按插件关联的成组配置id存放
			map.put(plugin.getSettingId(), plugin);
		}
		return map;
	}

	/**
	 * <P>
	 * 按标准成组配置的关联字段匹配来源与去向单据，生成成组关系记录
	 * 
	 * @param curPartBizBillIds
	 * @param bizGroupSettingId
	 * @param currentBill
	 */
	private void createRecordByStandard(Set<Long> curPartBizBillIds, Long bizGroupSettingId, DynamicObject currentBill) {
		// relfield is a comma list. Position i in the current entry's list joins to position i in
		// each find entry's list.
		DataSet currentBillDS = getCurrentBillDS(currentBill, curPartBizBillIds);
		String relfeldStr = currentBill.getString("relfield");
		if (StringUtils.isEmpty(relfeldStr)) {
			// 无关系字段则无法进行组合关系；这里打印错误日志（不生成组合关系）
			log.error("成组关系配置：" + bizGroupSettingId + "未设置关联关系");
			currentBillDS.close();
			return;
		}
		String[] relfields = relfeldStr.split(",");
		holder.setRelfields(relfields);
		List<Set<Object>> list = new ArrayList<>(4);
		for (int i = 0; i < relfields.length; i++) {
			list.add(new HashSet<Object>(16));
		}

		// A copy is iterated to collect the distinct relation values, leaving the original dataset
		// unread for the joins below.
		boolean isEmpty = true;
		DataSet currentBillCopy = currentBillDS.copy();
		for (Row row : currentBillCopy) {
			isEmpty = false;
			for (int i = 0; i < relfields.length; i++) {
				String relfield = relfields[i];
				Set<Object> values = list.get(i);
				values.add(row.get(relfield));
			}
		}
		currentBillCopy.close();
		// When no current bill passes the filters, no find query is run.
		if (isEmpty) {
			currentBillDS.close();
			return;
		}

		// 按关联字段的取值过滤每个查找分录的单据，再与本次单据关联
		Set<DynamicObject> findBizGroupSettingEntrys = findBizGroupSettingEntrysMap.get(bizGroupSettingId);
		// With several find entries, each join gets its own copy of the current dataset so the
		// original can be joined again. With one entry, the original is joined directly and closed
		// at the end.
		boolean needCopy = findBizGroupSettingEntrys.size() > 1;
		for (DynamicObject findBill : findBizGroupSettingEntrys) {
			List<QFilter> billFilterlist = getFilterCFilters(findBill);
			String[] findFields = findBill.getString("relfield").split(",");
			List<String> text2longs = Arrays.asList(findBill.getString("text2long").split(","));
			for (int i = 0; i < findFields.length; i++) {
				String findField = findFields[i];
				Set<Object> values = list.get(i);
				// For fields listed in text2long, the collected values are parsed as longs, for
				// example "1001" becomes 1001L. Null and empty values are skipped.
				if (text2longs.contains(findField)) {
					// 文本值转换为长整型后过滤
					Set<Long> longIds = new HashSet<>(16);
					for (Object object : values) {
						if (object == null || StringUtils.isEmpty(object.toString())) {
							continue;
						}
						longIds.add(Long.valueOf(object.toString()));
					}
					billFilterlist.add(new QFilter(findField, "in", longIds));
				} else {
					billFilterlist.add(new QFilter(findField, "in", values));
				}
			}
			String findBillEntity = findBill.getString("formid.id");
			String selectFields = findBill.getString("selfield");
			DataSet findBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), findBillEntity,
					selectFields, billFilterlist.toArray(new QFilter[0]), null);
			currentBillCopy = currentBillDS;
			if (needCopy) {
				// 多个查找分录时每次关联使用本次单据数据集的副本
				currentBillCopy = currentBillDS.copy();
			}
			// Inner join, so only current bills that have a matching find bill on every relation
			// field produce records.
			JoinDataSet join = currentBillCopy.join(findBillDS, JoinType.INNER);
			for (int i = 0; i < relfields.length; i++) {
				join.on(relfields[i], findFields[i]);
			}
			// The names in FINALSELECTFIELDS and the relation fields must exist among the joined
			// columns, so each entry's selfield has to supply them.
			DataSet finish = join.select((FINALSELECTFIELDS + String.join(",", relfields)).split(",")).finish();
			for (Row row : finish) {
				holder.addGroupRecord(row);
			}
			finish.close();
			findBillDS.close();
			if (needCopy) {
				currentBillCopy.close();
			}
		}
		currentBillDS.close();

	}

	/**
	 * 获取本次单据的过滤的数据集
	 * 
	 * @param currentBill
	 * @param curPartBizBillIds
	 * @return
	 */
	private DataSet getCurrentBillDS(DynamicObject currentBill, Set<Long> curPartBizBillIds) {
		List<QFilter> billFilterlist = getFilterCFilters(currentBill);
		QFilter filter = new QFilter("id", "in", curPartBizBillIds);
		billFilterlist.add(filter);
		String selectFields = currentBill.getString("selfield");
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields,
				billFilterlist.toArray(new QFilter[0]), null);
		return dataSet;
	}

	/**
	 * 根据字段json构造过滤器qFilter
	 * 
	 * @param currentBill
	 * @return
	 */
	private List<QFilter> getFilterCFilters(DynamicObject currentBill) {
		// Each entry carries two filter JSONs. Both become QFilters, and the form id used here is
		// the entry's own form, not the creator's entity.
		String filterjson_tag = currentBill.getString("filterjson_tag");
		String cfilterjson_tag = currentBill.getString("cfilterjson_tag");
		String entity = currentBill.getString("formid.id");

		List<QFilter> allFilters = new ArrayList<>(4);

		QFilter billFilter = getBillFilter(filterjson_tag, entity);
		QFilter cbillFilter = getBillFilter(cfilterjson_tag, entity);
		allFilters.add(billFilter);
		allFilters.add(cbillFilter);
		return allFilters;
	}

	/**
	 * 转换json为过滤条件Qfilter
	 * 
	 * @param filterjson_tag
	 * @param entity
	 * @return
	 */
	private QFilter getBillFilter(String filterjson_tag, String entity) {
		// A missing JSON yields the always-true filter "1=1", so both list slots are always
		// filled.
		if (StringUtils.isEmpty(filterjson_tag)) {
			return QFilter.of("1=1");
		}
		// The JSON condition is deserialized and built against the metadata of the given entity
		// into a QFilter.
		FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterjson_tag,
				FilterCondition.class);
		MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entity);
		FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}

}
