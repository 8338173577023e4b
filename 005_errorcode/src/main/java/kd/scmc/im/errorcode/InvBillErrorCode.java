/*
 * Provides the localized error codes that inventory bill logic raises, with one public getter per
 * condition. Every getter follows the same two steps: ResManager.loadKDString looks up a message
 * by key in the scmc-im-common resource project, falling back to the Chinese default text, and
 * ErrorCodeUtils.create pairs that message with a fixed code string. The class declares no fields,
 * so the getters share no state, can be called in any order, and each call repeats the lookup.
 * Many messages carry %1$s-style slots; getERROR_MAX_BY_DISPLAYNAME is the only getter that fills
 * its own slot.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.scmc.im.utils.ErrorCodeUtils;

/**
 * 相关异常
 * 
 */
public class InvBillErrorCode extends InvBaseErrorCode {
	
	/**
	 * This message has no slots, so the returned ErrorCode can be shown as is. In every getter,
	 * the i18n block above the call repeats the key, project and default text passed to
	 * loadKDString, so changing a message means editing both places.
	 */
	public ErrorCode getNO_ORG(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_0','scmc-im-common','请先选择库存组织!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择库存组织!", "InvBillErrorCode_0", "scmc-im-common", new Object[0]);
		// The first argument is the code string callers match on; here it equals the method name
		// without its get prefix. The second argument is the localized text.
		return ErrorCodeUtils.create("NO_ORG",strInfo);
	}
	
	/**
	 * Key InvBillErrorCode_63 sits out of numeric order. Nothing here fills the two positional
	 * slots: the material goes in %1$s and the target organization in %2$s. For example,
	 * formatting with "M01" and "Org A" places each inside one pair of “” quotes.
	 */
	public ErrorCode getERROR_INORG_NOT_MATERIALINFO(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_63','scmc-im-common','物料“%1$s”没有创建“物料库存信息”，或者“物料库存信息”未分配给目标组织“%2$s”使用。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("物料“%1$s”没有创建“物料库存信息”，或者“物料库存信息”未分配给目标组织“%2$s”使用。", "InvBillErrorCode_63", "scmc-im-common", new Object[0]);
		// Callers should test the code ERROR_INORG_NOT_MATERIALINFO rather than the text, because
		// the text varies with the loaded locale.
		return ErrorCodeUtils.create("ERROR_INORG_NOT_MATERIALINFO",strInfo);
	}
	
	/**
	 * This text is close to getNO_USE_INVORG but also suggests enabling inventory management; the
	 * codes differ, NO_INVORG versus NO_USE_INVORG.
	 */
	public ErrorCode getNO_INVORG(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_1','scmc-im-common','当前用户没有可使用的库存组织，请联系系统管理员进行授权或启用库存管理!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("当前用户没有可使用的库存组织，请联系系统管理员进行授权或启用库存管理!", "InvBillErrorCode_1", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_INVORG",strInfo);
	}
	
	/**
	 * This one asks only for authorization and does not mention enabling inventory.
	 */
	public ErrorCode getNO_USE_INVORG(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_65','scmc-im-common','当前用户没有可使用的库存组织，请联系系统管理员进行授权！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("当前用户没有可使用的库存组织，请联系系统管理员进行授权！", "InvBillErrorCode_65", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_USE_INVORG",strInfo);
	}
	
	/**
	 * Here the user does have authorized organizations, but inventory is not enabled for them,
	 * which separates this case from the two no-organization codes above.
	 */
	public ErrorCode getNO_ENABLED_INV(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_66','scmc-im-common','当前用户授权的库存组织未启用库存，请联系系统管理员进行设置！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("当前用户授权的库存组织未启用库存，请联系系统管理员进行设置！", "InvBillErrorCode_66", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_ENABLED_INV",strInfo);
	}
	
	/**
	 * There is one positional slot, the bill, inside 单据【】. For example, String.format(message,
	 * "Receipt") gives 单据【Receipt】没有定义单据类型….
	 */
	public ErrorCode getNO_BILLTYPE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_2','scmc-im-common','单据【%1$s】没有定义单据类型，请联系系统管理员定义单据类型!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("单据【%1$s】没有定义单据类型，请联系系统管理员定义单据类型!", "InvBillErrorCode_2", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_BILLTYPE",strInfo);
	}
	
	/**
	 * There are two slots: the bill, then the bill type. Because the slots are positional, a
	 * translation may swap their order without the caller changing its argument order.
	 */
	public ErrorCode getNO_FINED_BILLTYPE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_3','scmc-im-common','单据【%1$s】没有定义单据类型【%2$s】，请联系系统管理员定义单据类型!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("单据【%1$s】没有定义单据类型【%2$s】，请联系系统管理员定义单据类型!", "InvBillErrorCode_3", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_FINED_BILLTYPE",strInfo);
	}
	
	/**
	 * Unlike its neighbours, this slot is a bare %s, which takes the next argument rather than a
	 * fixed position; with a single argument both forms give the same text.
	 */
	public ErrorCode getNO_BIZTYPE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_4','scmc-im-common','单据【%s】没有定义业务类型，请联系系统管理员定义业务类型!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("单据【%s】没有定义业务类型，请联系系统管理员定义业务类型!", "InvBillErrorCode_4", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_BIZTYPE",strInfo);
	}
	
	/**
	 * This message has no slots and states that the business type may not be empty, whereas
	 * getSELECT_BIZTYPE prompts the user to pick one.
	 */
	public ErrorCode getEMPTY_BIZTYPE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_5','scmc-im-common','业务类型不能为空。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("业务类型不能为空。", "InvBillErrorCode_5", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("EMPTY_BIZTYPE",strInfo);
	}
	
	/**
	 * There are two slots, the bill and then the business type, for a bill and business type pair
	 * that has no inventory transaction.
	 */
	public ErrorCode getNO_INVSCHEME(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_6','scmc-im-common','单据【%1$s】+业务类型【%2$s】没有定义库存事务，请联系系统管理员定义库存事务。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("单据【%1$s】+业务类型【%2$s】没有定义库存事务，请联系系统管理员定义库存事务。", "InvBillErrorCode_6", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_INVSCHEME",strInfo);
	}

    /**
     * This is the bill-only form of getNO_INVSCHEME, with a single slot for the bill.
     */
    public ErrorCode getNO_INVSCHEMEBYENTITY(){
        /******* i18n_begin *****
        (1,'InvBillErrorCode_7','scmc-im-common','单据【%1$s】没有定义库存事务，请联系系统管理员定义库存事务。','','0',NULL,'0',0,'0',NULL,NULL),
        ******* i18n_end *******/
        String strInfo=ResManager.loadKDString("单据【%1$s】没有定义库存事务，请联系系统管理员定义库存事务。", "InvBillErrorCode_7", "scmc-im-common", new Object[0]);
        return ErrorCodeUtils.create("NO_INVSCHEMEBYENTITY",strInfo);
    }
	
	/**
	 * This is the return-transaction variant, and its slot names a bill type.
	 */
	public ErrorCode getNO_INVSCHEMERETURN(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_8','scmc-im-common','单据类型【%1$s】没有定义退库的库存事务，请联系系统管理员定义库存事务!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("单据类型【%1$s】没有定义退库的库存事务，请联系系统管理员定义库存事务!", "InvBillErrorCode_8", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_INVSCHEMERETURN",strInfo);
	}

    /**
     * This return-transaction variant names a bill in its slot, as getNO_INVSCHEMEBYENTITY does
     * for the non-return case.
     */
    public ErrorCode getNO_INVSCHEMEBYENTITYRETURN(){
        /******* i18n_begin *****
        (1,'InvBillErrorCode_9','scmc-im-common','单据【%1$s】没有定义退库的库存事务，请联系系统管理员定义库存事务!','','0',NULL,'0',0,'0',NULL,NULL),
        ******* i18n_end *******/
        String strInfo=ResManager.loadKDString("单据【%1$s】没有定义退库的库存事务，请联系系统管理员定义库存事务!", "InvBillErrorCode_9", "scmc-im-common", new Object[0]);
        return ErrorCodeUtils.create("NO_INVSCHEMEBYENTITYRETURN",strInfo);
    }
	
	/**
	 * There is one slot, for the inventory organization whose inventory management has not been
	 * started.
	 */
	public ErrorCode getNO_INVSTART(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_10','scmc-im-common','库存组织【%1$s】没有启用库存管理，请联系系统管理员启用库存管理!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("库存组织【%1$s】没有启用库存管理，请联系系统管理员启用库存管理!", "InvBillErrorCode_10", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_INVSTART",strInfo);
	}
	
	/**
	 * Neither this getter nor the SELECT_ prompts that follow have slots; each only asks for a
	 * missing field, so the ErrorCode is usable without formatting.
	 */
	public ErrorCode getSELECT_INVOPERATORGROUP(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_11','scmc-im-common','请先选择库存组信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择库存组信息！", "InvBillErrorCode_11", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_INVOPERATORGROUP",strInfo);
	}
	
	public ErrorCode getSELECT_BIZTYPE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_12','scmc-im-common','请先选择业务类型信息。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择业务类型信息。", "InvBillErrorCode_12", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_BIZTYPE",strInfo);
	}
	
	/**
	 * The text refers to the current row's warehouse but has no row-number slot;
	 * getSELECT_HEADWAREHOUSE covers the header warehouse.
	 */
	public ErrorCode getSELECT_WAREHOUSE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_13','scmc-im-common','请先选择当前行的仓库信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择当前行的仓库信息！", "InvBillErrorCode_13", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_WAREHOUSE",strInfo);
	}
	
	public ErrorCode getSELECT_SALEORG(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_14','scmc-im-common','请先选择销售组织信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择销售组织信息！", "InvBillErrorCode_14", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_SALEORG",strInfo);
	}
	
	public ErrorCode getSELECT_BIZDEPT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_15','scmc-im-common','请先选择业务部门信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择业务部门信息！", "InvBillErrorCode_15", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_BIZDEPT",strInfo);
	}
	
	public ErrorCode getSELECT_MATERIAL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_16','scmc-im-common','请先选择物料信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择物料信息！", "InvBillErrorCode_16", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_MATERIAL",strInfo);
	}
	
	/**
	 * The ERROR_MATERIAL getters differ only in which part of the material definition the text
	 * asks the user to maintain. In order: the material itself, its base unit, its inventory unit,
	 * its supply-chain common data, its inventory data, and the inventory-to-base unit rate.
	 */
	public ErrorCode getERROR_MATERIAL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_17','scmc-im-common','物料定义错误，请先维护物料！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("物料定义错误，请先维护物料！", "InvBillErrorCode_17", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MATERIAL",strInfo);
	}
	
	public ErrorCode getERROR_MATERIAL_BASEUNIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_18','scmc-im-common','物料定义错误，请先维护物料的基本单位！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("物料定义错误，请先维护物料的基本单位！", "InvBillErrorCode_18", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MATERIAL_BASEUNIT",strInfo);
	}
	
	public ErrorCode getERROR_MATERIAL_INVUNIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_19','scmc-im-common','物料定义错误，请先维护物料的库存单位！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("物料定义错误，请先维护物料的库存单位！", "InvBillErrorCode_19", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MATERIAL_INVUNIT",strInfo);
	}
	
	public ErrorCode getERROR_MATERIAL_SCM(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_20','scmc-im-common','物料定义错误，请先维护物料的供应链公用信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("物料定义错误，请先维护物料的供应链公用信息！", "InvBillErrorCode_20", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MATERIAL_SCM",strInfo);
	}
	
	public ErrorCode getERROR_MATERIAL_INV(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_21','scmc-im-common','物料定义错误，请先维护物料的库存信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("物料定义错误，请先维护物料的库存信息！", "InvBillErrorCode_21", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MATERIAL_INV",strInfo);
	}
	
	/**
	 * This concerns the fixed rate between the inventory unit and the base unit, whereas
	 * getERROR_MATERIAL_MEASUREUITE concerns the rate for whatever unit a line has selected.
	 */
	public ErrorCode getERROR_MATERIAL_INVRATE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_22','scmc-im-common','物料定义错误，请先维护物料的库存单位与基本单位的换算率！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("物料定义错误，请先维护物料的库存单位与基本单位的换算率！", "InvBillErrorCode_22", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MATERIAL_INVRATE",strInfo);
	}
	
	/**
	 * This message applies when the bill has no material entries at all; it has no slot.
	 */
	public ErrorCode getNO_INVBILLENTRY(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_23','scmc-im-common','没有物料分录信息，请先增加物料分录！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("没有物料分录信息，请先增加物料分录！", "InvBillErrorCode_23", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_INVBILLENTRY",strInfo);
	}
	
	public ErrorCode getSELECT_BIZORG(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_24','scmc-im-common','请先选择业务组织！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择业务组织！", "InvBillErrorCode_24", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_BIZORG",strInfo);
	}
	
	public ErrorCode getSELECT_OPERATORGROUP(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_25','scmc-im-common','请先选择业务组信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择业务组信息！", "InvBillErrorCode_25", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_OPERATORGROUP",strInfo);
	}
	
	/**
	 * The text blames the unit chosen on a line and asks for that material's unit conversion rate
	 * to be maintained.
	 */
	public ErrorCode getERROR_MATERIAL_MEASUREUITE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_26','scmc-im-common','计量单位选择有错，请先维护该物料的计量单位换算率！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("计量单位选择有错，请先维护该物料的计量单位换算率！", "InvBillErrorCode_26", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MATERIAL_MEASUREUITE",strInfo);
	}
	
	public ErrorCode getSELECT_HEADWAREHOUSE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_27','scmc-im-common','请先选择单头仓库信息！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择单头仓库信息！", "InvBillErrorCode_27", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_HEADWAREHOUSE",strInfo);
	}
	
	/**
	 * This text is worded as a question (warehouse changed, entries will be cleared, continue?),
	 * so it reads as a confirmation rather than a refusal.
	 */
	public ErrorCode getCONFIRM_HEADWAREHOUSE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_28','scmc-im-common','仓库变化，将清空分录，是否继续？','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("仓库变化，将清空分录，是否继续？", "InvBillErrorCode_28", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("CONFIRM_HEADWAREHOUSE",strInfo);
	}
	
	/**
	 * There are two related texts. This one covers warehouse settings not being defined or
	 * initialization not being finished.
	 */
	public ErrorCode getERROR_WAREHOUSE_SET(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_29','scmc-im-common','未完成仓库设置定义，或者未结束初始化。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("未完成仓库设置定义，或者未结束初始化。", "InvBillErrorCode_29", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSE_SET",strInfo);
	}
	
	/**
	 * This one covers settings not being defined or initialization already being finished, which
	 * rules out entering initialization bills.
	 */
	public ErrorCode getERROR_WAREHOUSE_FINISHINIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_30','scmc-im-common','未完成仓库设置定义, 或者仓库已结束初始化，不能录入初始化单据。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("未完成仓库设置定义, 或者仓库已结束初始化，不能录入初始化单据。", "InvBillErrorCode_30", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSE_FINISHINIT",strInfo);
	}
	
	/**
	 * There are two slots, the organization and then the warehouse, in the same order as
	 * getERROR_WAREHOUSE_INIT and getERROR_WAREHOUSE_UNINIT below.
	 */
	public ErrorCode getERROR_WAREHOUSESET_NOTEXIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_31','scmc-im-common','库存组织【%1$s】下的仓库【%2$s】未完成仓库设置定义。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("库存组织【%1$s】下的仓库【%2$s】未完成仓库设置定义。", "InvBillErrorCode_31", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSESET_NOTEXIT",strInfo);
	}
	
	/**
	 * There is one slot, the row number, for a material outside the warehouse material range while
	 * that system parameter is on.
	 */
	public ErrorCode getERROR_WAREHOUSESET_MATERIAL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_32','scmc-im-common','已开启系统参数“按仓库设置的物料范围出入库”，第%1$s行物料未在仓库设置中定义。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("已开启系统参数“按仓库设置的物料范围出入库”，第%1$s行物料未在仓库设置中定义。", "InvBillErrorCode_32", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSESET_MATERIAL",strInfo);
	}
	
	/**
	 * This has the same single row slot but refers to the row's converted material rather than its
	 * original one.
	 */
	public ErrorCode getERROR_WAREHOUSESET_MATERIAL2(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_33','scmc-im-common','已开启系统参数“按仓库设置的物料范围出入库”，第%1$s行分录对应转换后物料未在仓库设置中定义。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("已开启系统参数“按仓库设置的物料范围出入库”，第%1$s行分录对应转换后物料未在仓库设置中定义。", "InvBillErrorCode_33", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSESET_MATERIAL2",strInfo);
	}
	
	/**
	 * There are three slots in order: the row number, the warehouse, then the stock keeper missing
	 * from that warehouse's operator list.
	 */
	public ErrorCode getERROR_WAREHOUSESET_OPERATOR(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_62','scmc-im-common','第%1$s行仓库%2$s的业务员中没有设置库管员【%3$s】请[库存管理-基础设置-仓库设置-业务员设置]添加。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%1$s行仓库%2$s的业务员中没有设置库管员【%3$s】请[库存管理-基础设置-仓库设置-业务员设置]添加。", "InvBillErrorCode_62", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSESET_OPERATOR",strInfo);
	}
	
	public ErrorCode getERROR_WAREHOUSE_INIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_34','scmc-im-common','库存组织【%1$s】下的仓库【%2$s】已初始化。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("库存组织【%1$s】下的仓库【%2$s】已初始化。", "InvBillErrorCode_34", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSE_INIT",strInfo);
	}
	
	public ErrorCode getERROR_WAREHOUSE_UNINIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_35','scmc-im-common','库存组织【%1$s】下的仓库【%2$s】未结束初始化。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("库存组织【%1$s】下的仓库【%2$s】未结束初始化。", "InvBillErrorCode_35", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_WAREHOUSE_UNINIT",strInfo);
	}
	
	/**
	 * There are three slots: the row number, then two strings placed before 已启用仓位管理 and after
	 * 请填写分录. For example, (3, "A", "B") gives 分录第3行A已启用仓位管理，请填写分录B。.
	 */
	public ErrorCode getCONFIRM_ENTRY_LOACTION(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_147','scmc-im-common','分录第%1$s行%2$s已启用仓位管理，请填写分录%3$s。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("分录第%1$s行%2$s已启用仓位管理，请填写分录%3$s。", "InvBillErrorCode_147", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("CONFIRM_ENTRY_LOACTION",strInfo);
	}
	/**
	 * This is the opposite condition, using the same three slots. It returns the same code string
	 * as getCONFIRM_ENTRY_LOACTION, so only key InvBillErrorCode_149 and the text tell the two
	 * apart.
	 */
	public ErrorCode getCONFIRM_ENTRY_NO_LOACTION(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_149','scmc-im-common','分录第%1$s行%2$s未启用仓位管理，分录%3$s不能有值。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("分录第%1$s行%2$s未启用仓位管理，分录%3$s不能有值。", "InvBillErrorCode_149", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("CONFIRM_ENTRY_LOACTION",strInfo);
	}
	/**
	 * This reuses key InvBillErrorCode_147 and its text from getCONFIRM_ENTRY_LOACTION but returns
	 * its own code, CONFIRM_ENTRY_TRANS_LOACTION.
	 */
	public ErrorCode getCONFIRM_ENTRY_TRANS_LOACTION(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_147','scmc-im-common','分录第%1$s行%2$s已启用仓位管理，请填写分录%3$s。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("分录第%1$s行%2$s已启用仓位管理，请填写分录%3$s。", "InvBillErrorCode_147", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("CONFIRM_ENTRY_TRANS_LOACTION",strInfo);
	}
	
	public ErrorCode getSELECT_UNIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_37','scmc-im-common','请选择计量单位！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请选择计量单位！", "InvBillErrorCode_37", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_UNIT",strInfo);
	}
	
	/**
	 * There are two slots: the row number, then the label of the value that disagrees with the
	 * total count of serial-number rows.
	 */
	public ErrorCode getERROR_SERIAL_COUNT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_38','scmc-im-common','分录第%1$s行%2$s与序列号总行数不一致！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("分录第%1$s行%2$s与序列号总行数不一致！", "InvBillErrorCode_38", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_SERIAL_COUNT",strInfo);
	}
	
	/**
	 * There is one slot, for an entry row containing repeated serial numbers.
	 */
	public ErrorCode getERROR_SAME_SERIAL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_39','scmc-im-common','分录第%1$s行中有重复的序列号！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("分录第%1$s行中有重复的序列号！", "InvBillErrorCode_39", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_SAME_SERIAL",strInfo);
	}
	
	/**
	 * This adds a second slot, for the serial rows that repeat under that entry row.
	 */
	public ErrorCode getERROR_SAME_SERIAL_ROW(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_40','scmc-im-common','分录第%1$s行对应的序列号%2$s行重复！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("分录第%1$s行对应的序列号%2$s行重复！", "InvBillErrorCode_40", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_SAME_SERIAL_ROW",strInfo);
	}
	
	/**
	 * There are two slots: the row number, then the label of the field that must be greater than
	 * zero. For example, (2, "Qty") gives 第2行Qty必须大于0！.
	 */
	public ErrorCode getERROR_ENTRY_QTY(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_41','scmc-im-common','第%1$s行%2$s必须大于0！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%1$s行%2$s必须大于0！", "InvBillErrorCode_41", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_ENTRY_QTY",strInfo);
	}
	
	/**
	 * The ADJUST getters describe before-and-after conversion pairs. This one needs the row number
	 * and two labels that must carry equal values.
	 */
	public ErrorCode getERROR_ADJUST_EQUQTY(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_42','scmc-im-common','第%1$s行转换前的%2$s和转换后的%3$s必须相等！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%1$s行转换前的%2$s和转换后的%3$s必须相等！", "InvBillErrorCode_42", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_ADJUST_EQUQTY",strInfo);
	}
	
	/**
	 * There is one slot, for a before-conversion row that has no matching after-conversion row.
	 */
	public ErrorCode getERROR_ADJUST_TRANS(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_43','scmc-im-common','第%1$s行转换前没有对应的转换后！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%1$s行转换前没有对应的转换后！", "InvBillErrorCode_43", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_ADJUST_TRANS",strInfo);
	}
	
	/**
	 * There are three slots: an after row number, a before row number, then the label of the field
	 * that must differ between those two rows.
	 */
	public ErrorCode getERROR_ADJUST_COND(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_44','scmc-im-common','第%1$s行转换后和第%2$s行转换前%3$s必须不同！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%1$s行转换后和第%2$s行转换前%3$s必须不同！", "InvBillErrorCode_44", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_ADJUST_COND",strInfo);
	}
	
	/**
	 * There is one slot, for the entry row whose transfer-out and transfer-in organizations are
	 * the same.
	 */
	public ErrorCode getERROR_TRANSINOUT_ORG(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_45','scmc-im-common','分录第%1$s行调出，调入组织为同一组织！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("分录第%1$s行调出，调入组织为同一组织！", "InvBillErrorCode_45", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_TRANSINOUT_ORG",strInfo);
	}
	
	/**
	 * The two slots take two labels and no row number, which fits a header-level comparison.
	 */
	public ErrorCode getERROR_TRANSIN_ORG_SAME(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_145','scmc-im-common','%1$s和%2$s不能为同一组织。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("%1$s和%2$s不能为同一组织。", "InvBillErrorCode_145", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("getERROR_TRANSIN_ORG_SAME",strInfo);
	}
	
	/**
	 * The bare %s takes the row number. Here the warehouse, owner or inventory status may be the
	 * one that differs.
	 */
	public ErrorCode getERROR_TRANSINOUT_WAREHOUSE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_46','scmc-im-common','第%s行：调入和调出的仓库、货主、库存状态，至少有一项不同。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%s行：调入和调出的仓库、货主、库存状态，至少有一项不同。", "InvBillErrorCode_46", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_TRANSINOUT_WAREHOUSE",strInfo);
	}
	
	/**
	 * This also takes a row number through %s, but its text lists only the warehouse or the owner
	 * as the field that must differ.
	 */
	public ErrorCode getERROR_TRANSAPPLY_WAREHOUSE(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_146','scmc-im-common','第%s行调出仓库和调入仓库或者出库货主与入库货主必须不同。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%s行调出仓库和调入仓库或者出库货主与入库货主必须不同。", "InvBillErrorCode_146", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_TRANSAPPLY_WAREHOUSE",strInfo);
	}
	
	/**
	 * There is one slot, for the row whose demand date is earlier than the header business date.
	 */
	public ErrorCode getERROR_BIZQURTIME(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_47','scmc-im-common','第%1$s行需求日期必须大于或等于表头业务日期','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("第%1$s行需求日期必须大于或等于表头业务日期", "InvBillErrorCode_47", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_BIZQURTIME",strInfo);
	}
	
	/**
	 * There is one slot, for the label of the field missing on the current row; it is a general
	 * form of the fixed SELECT_ prompts.
	 */
	public ErrorCode getSELECT_CUR_ENTRY_SPEC_KEY(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_48','scmc-im-common','请先选择当前行的%1$s','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择当前行的%1$s", "InvBillErrorCode_48", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_CUR_ENTRY_SPEC_KEY",strInfo);
	}
	
	/**
	 * This message has no slot; its text sets the allowed discount range as zero up to the
	 * price-and-tax total.
	 */
	public ErrorCode getERROR_UNITDISAMOUNT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_49','scmc-im-common','折扣额不能小于0且不能大于价税合计','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("折扣额不能小于0且不能大于价税合计", "InvBillErrorCode_49", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_UNITDISAMOUNT",strInfo);
	}
	
	/**
	 * This message has no slot and reports an empty inventory transaction, unlike the NO_INVSCHEME
	 * codes, which name the bill.
	 */
	public ErrorCode getERROR_INVVENTORY_NOT_NULL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_50','scmc-im-common','库存事务不能为空','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("库存事务不能为空", "InvBillErrorCode_50", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_INVVENTORY_NOT_NULL",strInfo);
	}
	
	public ErrorCode getERROR_QTY_NOT_NULL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_51','scmc-im-common','数量不能为空。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("数量不能为空。", "InvBillErrorCode_51", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_QTY_NOT_NULL",strInfo);
	}
	
	/**
	 * This message has no slots; the converted audit quantity must not exceed the requested
	 * quantity.
	 */
	public ErrorCode getERROR_AUDITQTY_COMPARE_QTY(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_52','scmc-im-common','换算成的审核数量不能大于申请数量，请修改数量(主辅单位)的值','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("换算成的审核数量不能大于申请数量，请修改数量(主辅单位)的值", "InvBillErrorCode_52", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_AUDITQTY_COMPARE_QTY",strInfo);
	}
	
	/**
	 * This differs from getNO_INVORG and getNO_USE_INVORG by naming the permission to add.
	 */
	public ErrorCode getNO_PERMISSION_INVORG(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_53','scmc-im-common','当前用户没有可新增权限的库存组织，请联系系统管理员进行授权!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("当前用户没有可新增权限的库存组织，请联系系统管理员进行授权!", "InvBillErrorCode_53", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_PERMISSION_INVORG",strInfo);
	}
	
	/**
	 * This is the first of an assembly pair and covers a bill with no after-assembly material at
	 * all.
	 */
	public ErrorCode getNO_AFTER_MATERIAL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_54','scmc-im-common','没有组装后物料，请选择组装后物料','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("没有组装后物料，请选择组装后物料", "InvBillErrorCode_54", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_AFTER_MATERIAL",strInfo);
	}
	
	/**
	 * There is one slot, for the after-assembly entry row that lacks a before-assembly material.
	 */
	public ErrorCode getNO_BEFORE_MATERIAL(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_55','scmc-im-common','组装后物料 分录第%1$s行 无组装前物料，请选择组装前物料','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("组装后物料 分录第%1$s行 无组装前物料，请选择组装前物料", "InvBillErrorCode_55", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_BEFORE_MATERIAL",strInfo);
	}
	
	/**
	 * There are four slots, as two pairs of an entry label and a row number. For example, ("A", 1,
	 * "B", 2) gives A第1行分录中，B第2行仓库已启用仓位管理….
	 */
	public ErrorCode getCONFIRM_AFTER_ENTRY_LOACTION(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_56','scmc-im-common','%1$s第%2$s行分录中，%3$s第%4$s行仓库已启用仓位管理，请填写分录仓位！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("%1$s第%2$s行分录中，%3$s第%4$s行仓库已启用仓位管理，请填写分录仓位！", "InvBillErrorCode_56", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("CONFIRM_AFTER_ENTRY_LOACTION",strInfo);
	}

    /**
     * This uses the same four slots for the opposite case. It returns CONFIRM_AFTER_ENTRY_LOACTION
     * as the code, so only key InvBillErrorCode_148 and the text separate it from
     * getCONFIRM_AFTER_ENTRY_LOACTION.
     */
    public ErrorCode getCONFIRM_AFTER_ENTRY_NO_LOACTION(){
        /******* i18n_begin *****
        (1,'InvBillErrorCode_148','scmc-im-common','%1$s第%2$s行分录中，%3$s第%4$s行仓库未启用仓位管理，分录仓位不能有值。','','0',NULL,'0',0,'0',NULL,NULL),
        ******* i18n_end *******/
        String strInfo=ResManager.loadKDString("%1$s第%2$s行分录中，%3$s第%4$s行仓库未启用仓位管理，分录仓位不能有值。", "InvBillErrorCode_148", "scmc-im-common", new Object[0]);
        return ErrorCodeUtils.create("CONFIRM_AFTER_ENTRY_LOACTION",strInfo);
    }
	
	/**
	 * This asks for a supplier, while the next two getters ask for the supplying supplier.
	 */
	public ErrorCode getSELECT_SUPPLIER(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_57','scmc-im-common','请先选择供应商。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择供应商。", "InvBillErrorCode_57", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_SUPPLIER",strInfo);
	}
	
	/**
	 * Key InvBillErrorCode_58 and its text also back getSELECT_PROVIDERSUPPLIER below.
	 */
	public ErrorCode getSELECT_NEWSUPPLIER(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_58','scmc-im-common','请先选择供货供应商。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择供货供应商。", "InvBillErrorCode_58", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_NEWSUPPLIER",strInfo);
	}
	
	/**
	 * The default text and key, InvBillErrorCode_58, are those of getSELECT_NEWSUPPLIER; only the
	 * code tells the two apart.
	 */
	public ErrorCode getSELECT_PROVIDERSUPPLIER(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_58','scmc-im-common','请先选择供货供应商。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("请先选择供货供应商。", "InvBillErrorCode_58", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("SELECT_PROVIDERSUPPLIER",strInfo);
	}
	
	/**
	 * The figure 9999999999999 is literal message text; nothing in this class compares any value
	 * against it.
	 */
	public ErrorCode getERROR_MAX_TAX_AMOUNT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_59','scmc-im-common','金额超过系统预制最大值[9999999999999]，请检查录入相关数据！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("金额超过系统预制最大值[9999999999999]，请检查录入相关数据！", "InvBillErrorCode_59", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MAX_TAX_AMOUNT",strInfo);
	}
	
	/**
	 * This is the same text as getERROR_MAX_TAX_AMOUNT under key InvBillErrorCode_60, returned
	 * with code ERROR_MAX_AMOUNT.
	 */
	public ErrorCode getERROR_MAX_AMOUNT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_60','scmc-im-common','金额超过系统预制最大值[9999999999999]，请检查录入相关数据！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("金额超过系统预制最大值[9999999999999]，请检查录入相关数据！", "InvBillErrorCode_60", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MAX_AMOUNT",strInfo);
	}
	
	/**
	 * This is the quantity counterpart of the two amount-limit codes; getERROR_MAX_BY_DISPLAYNAME
	 * gives the same limit message with a field label filled in.
	 */
	public ErrorCode getERROR_MAX_BASE_QTY(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_61','scmc-im-common','数量超过系统预制最大值[9999999999999]，请检查录入相关数据！','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("数量超过系统预制最大值[9999999999999]，请检查录入相关数据！", "InvBillErrorCode_61", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("ERROR_MAX_BASE_QTY",strInfo);
	}
	
	/**
	 * The message is passed straight into create without a local. The code is EMPTY_BIZTIME, not
	 * NO_BIZTIME, so callers must match on EMPTY_BIZTIME.
	 */
	public ErrorCode getNO_BIZTIME(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_150','scmc-im-common','请先选择业务日期!','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/		
		return ErrorCodeUtils.create("EMPTY_BIZTIME", ResManager.loadKDString("请先选择业务日期!", "InvBillErrorCode_150", "scmc-im-common", new Object[0]));
	}
	
	/**
	 * This concerns a missing permission to initialize, not a missing organization.
	 */
	public ErrorCode getNO_INVORGINIT(){
		/******* i18n_begin *****
		(1,'InvBillErrorCode_64','scmc-im-common','当前用户未授权初始化的权限，请联系系统管理员进行授权。','','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo=ResManager.loadKDString("当前用户未授权初始化的权限，请联系系统管理员进行授权。", "InvBillErrorCode_64", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("NO_INVORGINIT",strInfo);
	}
	
	/**
	 * This is the only getter that takes an argument and fills a slot itself.
	 */
	public ErrorCode getERROR_MAX_BY_DISPLAYNAME(String displayName){
       	/******* i18n_begin *****
		(1,'InvBillErrorCode_67','scmc-im-common','%1$s超过系统预制最大值[9999999999999]，请检查录入相关数据。',
		'','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
	    String strInfo= ResManager.loadKDString("%1$s超过系统预制最大值[9999999999999]，请检查录入相关数据。", "InvBillErrorCode_67", "scmc-im-common", new Object[0]);
        // String.format puts displayName into %1$s; for example, "Amount" gives
        // Amount超过系统预制最大值[9999999999999]，请检查录入相关数据。. A null displayName prints as null, and any
        // other % in the loaded text is read as a format specifier.
        return ErrorCodeUtils.create("ERROR_MAX_BY_DISPLAYNAME",String.format(strInfo,displayName));
    }

    /**
     * This message has no slots and reports a planning calendar in which every day is a rest day.
     */
    public ErrorCode getNO_WORK_DAY_IN_CALENDAR() {
        /******* i18n_begin *****
		(1,'InvBillErrorCode_68','scmc-im-common','计划日历设置错误 - 每天都是休日。',
		'','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
        String strInfo = ResManager.loadKDString("计划日历设置错误 - 每天都是休日。", "InvBillErrorCode_68", "scmc-im-common", new Object[0]);
        return ErrorCodeUtils.create("NO_WORK_DAY_IN_CALENDAR", strInfo);
    }

	/**
	 * This message has no slots; its text refuses to open the real-time inventory query page from
	 * metadata preview, because that page has no default filter over possibly large data.
	 */
	public ErrorCode getIDEDESIGNER_OPEN_INVACCQUERY() {
		/******* i18n_begin *****
		(1,'InvBillErrorCode_69','scmc-im-common','不允许从元数据预览直接打开物料即时库存查询页面(页面默认没有过滤条件,数据量很大时将造成系统宕机)。',
		'','0',NULL,'0',0,'0',NULL,NULL),
		******* i18n_end *******/
		String strInfo = ResManager.loadKDString("不允许从元数据预览直接打开物料即时库存查询页面(页面默认没有过滤条件,数据量很大时将造成系统宕机)。", "InvBillErrorCode_69", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("IDEDESIGNER_OPEN_INVACCQUERY", strInfo);
	}
}
