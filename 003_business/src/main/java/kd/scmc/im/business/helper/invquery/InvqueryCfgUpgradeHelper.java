/*
 * Builds or refreshes inventory query configuration records (im_invqueryconf) from the operation
 * parameters stored in bill metadata. syncAllMetadataCfg lists non-template BillFormModel entities
 * outside DISABLE_METALIST and passes each one to syncMetadataCfg. That method picks operations of
 * type scmcinvquery, can require a visible toolbar or dropdown item bound to each, and passes the
 * operation's JSON parameter to genInvQueryCfgFromMeta. That method finds the single entry the
 * field mappings point at, then creates a config through addcfg or rewrites the matching one
 * through updatecfg. Both fill the header with setHeadParam, rebuild the field rows with
 * setFieldMap, and save.
 */
package kd.scmc.im.business.helper.invquery;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.InvqueryCfgConst;

public class InvqueryCfgUpgradeHelper {
	protected static final Log logger = LogFactory.getLog(InvqueryCfgUpgradeHelper.class);
	
	private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
	/**
	 * Appended verbatim right after "not in"; its leading and trailing spaces keep it apart from
	 * the surrounding SQL text, including the following "order by".
	 */
	private static final String DISABLE_METALIST = " ('im_deficitbill','im_lotadjust','im_purreturnbill','im_salreturnbill','im_statusadjust','im_surplusbill','im_typeadjust') ";
	/**
	 * Inventory-side field keys that setFieldMap never copies, even when they are flagged for
	 * filter, update or match.
	 */
	private static final List<String> DISABLE_COLS = Arrays.asList(
			"updatetime",
			"materialname",
			"lot",
			"unit3rd",
			"qty3rd",
			"lockqty3rd",
			"avbqty3rd"
			);

	/**
	 * Each bill is synced with checkItemApFlag true. A KDBizException raised for one bill
	 * propagates out of the loop, so later bills are not processed.
	 */
	public static void syncAllMetadataCfg(){
		SqlBuilder sqlBuilder =new SqlBuilder();
		sqlBuilder.append("select t.fid as billtype from t_meta_mainentityinfo t ");
		sqlBuilder.append("where t.fmodeltype = 'BillFormModel' ");
		//非模板
		sqlBuilder.append("and t.fistemplate = '0' ");
		//排除禁止同步的列表
		sqlBuilder.append("and t.fid not in");
		sqlBuilder.append(DISABLE_METALIST);
		sqlBuilder.append("order by t.fid");
		try (DataSet allBillsDataset = DB.queryDataSet(InvqueryCfgUpgradeHelper.class.getName(), DBRoute.meta, sqlBuilder)){
			for(Row row:allBillsDataset){
			final String billtype = row.getString("billtype");
			syncMetadataCfg(billtype,true);
			}
		}
	}



	/**
	 * With checkItemApFlag false, every scmcinvquery operation is converted. With true, the
	 * runtime form metadata is read and bound to its entity metadata for each such operation. The
	 * operation is converted only if a non-hidden BarItemAp has its key as operation key, or owns
	 * a dropdown item that does. key is used only in the log line.
	 */
	public static void syncMetadataCfg(final String billtype,final boolean checkItemApFlag){
		List<Map<String, Object>> operateList = EntityMetadataCache.getDataEntityOperate(billtype);
		for(Map<String, Object> operateMap:operateList){
			if("scmcinvquery".equals(operateMap.get("type"))){
				String key = null;
				final String operatekey = (String)operateMap.get("key");
				boolean findItemFlag;
				if(checkItemApFlag){
					//检查是否有按钮或下拉项绑定该操作
					findItemFlag = false;
					MainEntityType mainType = EntityMetadataCache.getDataEntityType(billtype);
					FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
					EntityMetadata entityMetadata =  (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
					formMeta.bindEntityMetadata(entityMetadata);
					final List<ControlAp<?>> aps = formMeta.getItems();
					for (final ControlAp<?> ap : aps) {
						// Ends the outer scan after a dropdown match, because the break inside the
						// dropdown loop only leaves that inner loop.
						if (findItemFlag){
							break;
						}
						if (ap instanceof BarItemAp) {
							BarItemAp barItemAp = (BarItemAp)ap;

							//隐藏按钮不同步
							if(barItemAp.isHidden()){
								continue;
							}
							if(operatekey.equals(barItemAp.getOperationKey())){
								key = barItemAp.getKey();
								findItemFlag = true;
								break;
							}else{
								List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
								if(dropdownItems != null){
									for(DropdownItem dropdownItem:dropdownItems){
										if(operatekey.equals(dropdownItem.getOperationKey())){
											key = dropdownItem.getKey();
											findItemFlag = true;
											break;
										}
									}
								}

							}
						}
					}
				}else{
					findItemFlag = true;
				}
				if(findItemFlag){
					logger.info("InvqueryCfgSync.syncMetadataCfg:"+billtype+"|key:"+key+"|operatekey:"+operatekey);
					// The operation's parameter map holds the JSON configuration string under its
					// own "parameter" entry.
					Map<String, Object> mapParam = (Map<String, Object>)operateMap.get("parameter");
					genInvQueryCfgFromMeta(billtype,operatekey,(String)mapParam.get("parameter"));
				}
			}
		}
	}



	/**
	 * A blank parameter means nothing to convert. The JSON holds "fielddata", a list of field
	 * mapping maps, and "settingparam", the header settings. The existing config is looked up by
	 * bill and operation key, so a rerun updates it instead of adding a duplicate.
	 */
	@SuppressWarnings("unchecked")
	private static void genInvQueryCfgFromMeta(final String billtype,final String operatekey,final String paramValue){
		if(StringUtils.isBlank(paramValue)){
			return;
		}
		Map<String, Object> mapParam =(Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class);

		List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>)mapParam.get("fielddata");

		Map<String, Object> settingParam = (Map<String, Object>)mapParam.get("settingparam");

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billtype);

		String entrytype = getBillEntryFromFieldmaps(billtype,fieldMaps);
		// Mappings that name no entry field are logged and skipped, and no config is created.
		if(entrytype == null){
			logger.info(String.format(ResManager.loadKDString("元数据%s的库存查询字段映射没有配置分录字段。", "InvqueryCfgUpgradeHelper_0", "scmc-im-business"), billtype));
			return;
		}else{
			DynamicObject cfg = InvqueryHelper.getInvQueryCfg(billtype, operatekey);
			if (cfg == null) {
				addcfg( operatekey,  billtype,  entrytype, settingParam, fieldMaps, mainEntityType);
			} else {
				updatecfg(cfg,billtype, entrytype, settingParam, fieldMaps, mainEntityType);
			}
		}
	}

	/**
	 * Uses the second-to-last dot segment of each currentmetadatakey as the entry:
	 * "billentry.material" gives "billentry", and "a.b.c" gives "b". Keys without a dot are header
	 * fields and are ignored. Returns null for a null or empty list, or when every key is a header
	 * key. Throws KDBizException as soon as two keys name different entries.
	 */
	private static String getBillEntryFromFieldmaps(String billtype,
			List<Map<String, Object>> fieldMaps) {
		if(fieldMaps == null || fieldMaps.isEmpty()){
			return null;
		}else{
			String entrytype = null;
			for(Map<String, Object> field:fieldMaps){
				String curkey = (String)field.get(KEY_CURRENTMETADATAKEY);
				if(curkey != null && curkey.indexOf('.') != -1){
					String[] curkeys = curkey.split("\\.");
					String curentrytype = curkeys[curkeys.length -2];
					if(entrytype == null){
						entrytype = curentrytype;
					}else{
						if(!entrytype.equals(curentrytype)){
							throw new KDBizException(String.format(ResManager.loadKDString("元数据%s的库存查询字段映射配置了多个不同分录字段,请先修改。", "InvqueryCfgUpgradeHelper_1", "scmc-im-business"), billtype));
						}
					}
				}
			}
			return entrytype;
		}
	}

	private static void addcfg(final String operatekey,final String billtype,final String entrytype,final Map<String, Object> settingParam,final List<Map<String, Object>> fieldMaps,MainEntityType mainEntityType){
		logger.info("InvqueryCfgSync.addcfg");
		// A new config gets a database-generated long id, reused as masterid, and a generated
		// number that also serves as its name. It starts enabled ("1"), with status "A" and
		// usetype "A".
		DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("im_invqueryconf");
		String cfgnum = getCfgNum(billtype);
		Long id = getId("t_im_invqueryconf");

		cfg.set("id", id);
		cfg.set("masterid", id);

		cfg.set("number", cfgnum);
		cfg.set("name", cfgnum);

		cfg.set("enable","1");
		cfg.set("status","A");

		cfg.set("number", cfgnum);
		cfg.set("srcbillobj", billtype);// 单据的类型
		cfg.set("operatekey", operatekey);
		cfg.set("usetype", "A");

		setHeadParam(cfg,billtype, entrytype, settingParam, mainEntityType);
		setFieldMap(cfg,fieldMaps,mainEntityType);
		SaveServiceHelper.save(new DynamicObject[] { cfg });

	}

	private static void updatecfg(DynamicObject cfg,final String billtype,final String entrytype,final Map<String, Object> settingParam,final List<Map<String, Object>> fieldMaps,MainEntityType mainEntityType){
		logger.info("InvqueryCfgSync.updatecfg");
		setHeadParam(cfg,billtype, entrytype, settingParam, mainEntityType);
		setFieldMap(cfg,fieldMaps,mainEntityType);
		SaveServiceHelper.save(new DynamicObject[] { cfg });
	}



	private static long getId(final String tablename){
		return DB.genLongId(tablename);
	}

	/**
	 * Upper-cases the bill id, appends "_U", and tries counters from 1 until a number is not yet
	 * in im_invqueryconf. For example, im_purinbill gives IM_PURINBILL_U1, or IM_PURINBILL_U2 when
	 * U1 already exists. Each candidate costs one existence query.
	 */
	private static String getCfgNum(final String billtype){
		StringBuilder cfgnumPre = new StringBuilder(billtype.toUpperCase()).append("_U");
		String cfgnum;
		int flownum = 1;
		while (true) {
			cfgnum = new StringBuilder(cfgnumPre).append(flownum).toString();
			if (!QueryServiceHelper.exists("im_invqueryconf", new QFilter("number", "=", cfgnum).toArray())) {
				break;
			}
			flownum++;
		}
		return cfgnum;
	}

	/**
	 * Copies settingparam values straight onto the header. srcbillentryname is set only when the
	 * entry exists in the entity metadata. matchshortage and saveshortagerow are overwritten with
	 * "popconfirm" and false on both add and update.
	 */
	private static void setHeadParam(DynamicObject cfg,final String billtype,final String entrytype,final Map<String, Object> settingParam,MainEntityType mainEntityType){
		cfg.set("srcbillentry", entrytype);//分录标识
		EntityType entrytypeObj = mainEntityType.getAllEntities().get(entrytype);
		if(entrytypeObj != null){
			String entryname = entrytypeObj.getDisplayName().getLocaleValue();
			cfg.set("srcbillentryname", entryname);
		}
		// 返回方式
		cfg.set("returntype", settingParam.get("returntype"));
		// 处理方式
		cfg.set("dealtype", settingParam.get("dealtype"));
		// 数量规则
		cfg.set("qtyrule", settingParam.get("qtyrule"));
		// 数量字段
		cfg.set("proqtyfield", settingParam.get("proqtyfield"));

		// 操作标识
		cfg.set("actionid", settingParam.get("actionid"));
		// The cast means settingparam must hold a Boolean under "newdeal".
		cfg.set("newdeal", (boolean) settingParam.get("newdeal"));
		// 分录不回填的字段
		cfg.set("entrynoupdatefieldkey", settingParam.get("entrynoupdatefieldkey"));
		cfg.set("pluginname", settingParam.get("pluginname"));
		cfg.set("filterpluginname", settingParam.get("filterpluginname"));

		cfg.set("matchshortage", "popconfirm");// 库存回填不够是否弹框确认
		cfg.set("saveshortagerow", Boolean.FALSE);// 库存保留短缺回填行
	}

	/**
	 * Clears all existing rows before rebuilding, so an update replaces the whole mapping rather
	 * than merging into it. The qfilter, update and match values are cast, so each mapping must
	 * carry Booleans for them.
	 */
	private static void setFieldMap(DynamicObject cfg,final List<Map<String, Object>> fieldMaps,MainEntityType mainEntityType){
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
		entries.clear();
		// 构造字段匹配
		int seq = 1;
		for (Map<String, Object> fieldMap : fieldMaps) {
			boolean qfilterflag = (boolean) fieldMap.get("qfilter");
			boolean updateflag = (boolean) fieldMap.get("update");
			boolean matchflag = (boolean)fieldMap.get("match");

			final String billkey = (String) fieldMap.get(KEY_CURRENTMETADATAKEY);
			//表头字段关闭回填和匹配
			if(!billkey.contains(".")){
				updateflag = false;
				matchflag = false;
			}
			final String metakey = (String) fieldMap.get("metadatakey");


			//物料 不论怎么取数都必须开启这3个条件
			if("material".equals(metakey)){
				qfilterflag = true;
				updateflag = true;
				matchflag = true;
			}else{
				//关闭所有的数量字段过滤
				if(InvqueryCfgConst.ALLQTYFIELDS.contains(metakey)){
					qfilterflag = false;
				}
			}
			// A mapping is kept only if some flag is still true after the overrides and the bill
			// key is not blank. For example, a quantity field flagged only for qfilter is dropped
			// once its filter is turned off. Disabled columns are skipped before a row is added,
			// so they use up no seq number.
			if((qfilterflag || updateflag || matchflag) && StringUtils.isNotBlank(billkey)){
				//禁止同步的字段
				if(DISABLE_COLS.contains(metakey)){
					continue;
				}
				DynamicObject entry = entries.addNew();
				entry.set("seq", seq);
				entry.set("invacccolno", fieldMap.get("metadata"));
				entry.set("invacccol", metakey);
				entry.set("srcbillcolno", getSrcBillColName(mainEntityType,billkey));
				entry.set("srcbillcol", billkey);// 单据字段
				entry.set("qfilter", qfilterflag);// 过滤
				entry.set("update", updateflag);// 回填
				entry.set("match", matchflag);// 参与匹配

				// 默认返回顺序
				entry.set("returnorder", InvqueryHelper.getDefaultReturnOrder(metakey));

				seq++;
			}
		}
	}

	/**
	 * Builds a display label from the bill key. A single-segment key returns the field's display
	 * name. A longer key joins each entity's display name with "." and ends with the field's
	 * display name, so billentry.material gives the entry's name, a dot, then the material field's
	 * name. Segments are looked up by name in the main type's allEntities and allFields maps.
	 */
	private static String getSrcBillColName(MainEntityType mainEntityType,final String billkey){
		final Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
		final Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		final String[] billkeys = billkey.split("\\.");
		if(billkeys.length == 1){
			return allFields.get(billkey).getDisplayName().getLocaleValue();
		}else{
			StringBuilder srcBillColNameBuilder = new StringBuilder();
			for(int i=0;i<billkeys.length-1;i++){
				srcBillColNameBuilder.append(allEntities.get(billkeys[i]).getDisplayName().getLocaleValue()).append('.');
			}
			srcBillColNameBuilder.append(allFields.get(billkeys[billkeys.length-1]).getDisplayName().getLocaleValue());
			return srcBillColNameBuilder.toString();
		}

	}
}
