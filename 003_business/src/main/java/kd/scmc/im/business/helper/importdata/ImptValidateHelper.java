/*
 * Validates imported inventory bills field by field and fixes up some of their values. Each check
 * method takes the bill header or an entry row, plus allowed-id sets or maps that the caller
 * fetched beforehand, and returns a new ValidateResult; a failure is recorded only through
 * setErrValResult with one localized message. Most checks are set lookups. checkLocation and the
 * deprecated checkSupplier query the platform themselves. Several checks also write back to the
 * row: they clear fields the material or warehouse does not manage, derive a shelf-life date, or
 * fill settle type, pay condition, operator group or tax rate. isCheck decides up front whether an
 * operation needs validating at all, and the class holds no mutable state.
 */
package kd.scmc.im.business.helper.importdata;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.DateUtils;

/**
 * Stateless helper whose methods are all static, so callers may run any subset of checks in any
 * order. The only exceptions are the dependencies noted at each method, such as auxiliary-property
 * data that must be prepared before checkAuxpty.
 */
public class ImptValidateHelper {

	/**
	 * Setup valueType marking a property whose imported value must be an id inside the material's
	 * configured value range (the branch in checkAuxpty that reads auxptyValueRange).
	 */
	private static final String AUXPTY_MANUAL_AUXPTY = "2";
	/**
	 * Setup valueType that checkAuxpty skips entirely, whatever value was imported for it.
	 */
	private static final String AUXPTY_MANUAL_BASE = "1";
	/**
	 * Upper bound for the lot number length in checkLotNumber; a lot number of exactly 50
	 * characters still passes.
	 */
	private static final int LOTNUMBER_MAX_LENGTH = 50;
	/**
	 * Per-language limit shared by checkComment and checkTransferCause. checkLingualismTxtLen
	 * applies it to each locale separately, not to the combined text.
	 */
	private static final int COMMENT_MAX_LENGTH = 255;
	/**
	 * Value of the material's calculationforenddate field for which setDate refuses to derive a
	 * production date from an expiry date. Forward calculation under this value also gets an extra
	 * check that the result does not fall before the production date.
	 */
	private static final String CALFORENDDATERULE_2 = "2";

	/**
	 * 判断是否需要校验
	 * 
	 * @param opKey
	 *            操作标识
	 * @param dataEntity
	 *            单据数据
	 * @return 是否需要校验，true：需要校验，false：不校验
	 */
	public static boolean isCheck(String opKey, ExtendedDataEntity dataEntity) {
		// 是否需要校验
		boolean abandonFlag = false;
		// The flag stays false unless the bill is not a charge-off and its creation type is one of
		// the two values in the test below.
		DynamicObject billObj = dataEntity.getDataEntity();
		String billCreType = billObj.getString("billcretype");
		// A charge-off bill never sets the flag, so it falls through to the operation-key test
		// just like a manually entered bill.
		boolean isChargeOff = billObj.getBoolean("ischargeoff");
		// 2.判断是否勾选对冲
		if (!isChargeOff) {
			// 1.判断单据的创建方式，如果单据的创建方式是【引入】或者是【外部接口】，需要判断校验开关
			if ("1".equals(billCreType) || "3".equals(billCreType))
				// 校验开关
				abandonFlag = true;
		}

		// With the flag set, every operation is validated, including save. Without it, only "save"
		// is exempt: an unflagged bill returns false for "save" and true for, say, "submit".
		return abandonFlag ? true : !"save".equals(opKey);
	}

	/**
	 * 判断多语文本的大小是否超出限制大小
	 * 
	 * @param txtData
	 *            多语文本数据
	 * @param limitLen
	 *            限制长度
	 * @return 是否未超出，true：未超出，false：超出
	 */
	public static boolean checkLingualismTxtLen(Map<String, String> txtData, int limitLen) {
		// A missing or empty map counts as within the limit, so callers do not need to null-check
		// the text first.
		if (txtData == null || txtData.isEmpty())
			return true;

		// Only these three locale keys are measured; any other locale in the map is ignored
		// whatever its length.
		String txtCN = txtData.get("zh_CN");
		String txtTW = txtData.get("zh_TW");
		String txtEN = txtData.get("en_US");

		// Length is String.length(), counted in UTF-16 units, and only a strictly longer text
		// fails. With limitLen 255, a 255-character text passes and a 256-character one fails.
		Boolean isTxtCN = txtCN != null && txtCN.length() > limitLen;
		Boolean isTxtTW = txtTW != null && txtTW.length() > limitLen;
		Boolean isTxtEN = txtEN != null && txtEN.length() > limitLen;

		if (isTxtCN || isTxtTW || isTxtEN) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 是否启用批号
	 * 
	 * @param materialStategyDym
	 * @return
	 */
	public static boolean isEnableLot(DynamicObject materialStategyDym) {
		// A null strategy object reads as "lot not enabled", which makes checkLotNumber clear the
		// row's lot number rather than report an error.
		if (materialStategyDym == null)
			return false;
		return materialStategyDym.getBoolean("enablelot");
	}

	/**
	 * 是否启用保质期管理
	 * 
	 * @param materialStategyDym
	 * @return
	 */
	public static boolean isEnableShelflifeMgr(DynamicObject materialStategyDym) {
		// A null strategy reads as "shelf life not managed", so checkProduceDateAndExpiryDate then
		// wipes both dates.
		if (materialStategyDym == null)
			return false;
		return materialStategyDym.getBoolean("enableshelflifemgr");
	}

	/**
	 * 是否启用辅助属性
	 * 
	 * @param materialStategyDym
	 * @return
	 */
	public static boolean isEnableAuxpty(DynamicObject materialStategyDym) {
		if (materialStategyDym == null)
			return false;
		// The flag lives on the master material under masterid, not on the inventory-strategy
		// object passed in.
		DynamicObject materialObj = materialStategyDym.getDynamicObject("masterid");
		return materialObj.getBoolean("isuseauxpty");
	}

	/**
	 * 判断是否是一个数字的文本
	 * 
	 * @param inputNum
	 * @return
	 */
	public static boolean isNumeric(String inputNum) {
		// The pattern is compiled on every call; it accepts an optional minus sign, digits, and an
		// optional dot followed by digits.
		Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
		String bigStr = null;
		try {
			// Parsing first rejects text BigDecimal cannot read, and null as well, because every
			// exception is caught. The pattern is then applied to BigDecimal's own rendering, so
			// "+5" passes as "5", "1E+3" fails because the rendering keeps the exponent, and
			// "0.0000001" fails because it renders as "1E-7".
			bigStr = new BigDecimal(inputNum).toString();
		} catch (Exception e) {
			// 异常就返回false
			return false;
		}
		// matches() needs the whole string to fit the pattern, so "12.5" passes while "12.5.1"
		// never gets past the parse.
		Matcher isNum = pattern.matcher(bigStr);// matcher是全匹配
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the business organization and department from the bill header and delegates to
	 * checkbizDept, which does the real check.
	 */
	public static ValidateResult checkBizDept(DynamicObject billObj, List<Long> bizDeptIds) {
		DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
		DynamicObject bizDept = billObj.getDynamicObject("bizdept");
		return checkbizDept(bizDeptIds, bizOrg, bizDept);
	}

	public static ValidateResult checkbizDept(List<Long> bizDeptIds, DynamicObject bizOrg, DynamicObject bizDept) {
		ValidateResult valResultInfo = new ValidateResult();

		// A row without a business department passes without the organization being looked at.
		if (bizDept == null)
			return valResultInfo;

		// 编码为XX的业务组织下不存在业务部门XX。
		String orgNum = bizOrg.getString("number");
		Long bizDeptId = bizDept.getLong("id");

		// A null or empty allowed list means no restriction. Only a non-empty list that lacks the
		// department id fails, for example list {11, 12} with department 13.
		if (bizDeptIds != null && !bizDeptIds.isEmpty() && !bizDeptIds.contains(bizDeptId)) {
			String bizDeptNum = bizDept.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("编码为%1$s的业务组织下不存在业务部门%2$s。",
							"ImptValidateHelperBizOrgCkDeptErr", "scmc-im-business"),
					orgNum, bizDeptNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkTransferCause(Map<String, String> transfercauseData) {
		ValidateResult valResultInfo = new ValidateResult();

		// Uses the same 255-per-language limit as comments; the message text has the number
		// written in rather than formatted.
		if (!checkLingualismTxtLen(transfercauseData, COMMENT_MAX_LENGTH)) {
			// 移动原因内容不能超过XXX个字符。
			String errMsg = String.format(
					ResManager.loadKDString("移动原因内容不能超过255个字符。", "ImptValidateHelperCkTransferCauseErr",
							"scmc-im-business"));
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkCurrency(DynamicObject currency) {
		ValidateResult valResultInfo = new ValidateResult();

		// The currency must be non-null, and only its enable flag is examined.
		if (!currency.getBoolean("enable")) {
			// 币别（编码）不可用。
			String currencyNum = currency.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("币别%s不可用。", "ImptValidateHelperCurrencyErr", "scmc-im-business"),
					currencyNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkPrice(BigDecimal price) {
		ValidateResult valResultInfo = new ValidateResult();

		// The upper bound is thirteen nines; both ends of the range are inclusive.
		BigDecimal maxValue = new BigDecimal("9999999999999");

		// compareTo ignores scale, so 0.00 and 9999999999999.00 pass, while -0.01 and
		// 10000000000000 fail.
		if (maxValue.compareTo(price) < 0 || BigDecimal.ZERO.compareTo(price) > 0) {
			// 请输入取值范围为【0<=价格<=9999999999999】的单价
			String errMsg = ResManager.loadKDString("请输入取值范围为【0<=价格<=9999999999999】的单价",
					"ImptValidateHelperCkPriceErr", "scmc-im-business");
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	/**
	 * 检查辅助属性
	 * 
	 * @param entryObj
	 * @param materialInvInfo
	 * @param materialToAuxptys
	 */
	public static ValidateResult checkAuxpty(DynamicObject entryObj, DynamicObject materialInvInfo,
			Map<String, Object> materialToAuxptys) {
		// Returns at the first failing rule, so one call reports at most one auxiliary-property
		// message.
		ValidateResult validateResult = new ValidateResult();
		DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
		String materialNum = materialObj.getString("number");
		Long materialId = materialObj.getLong("id");
		// A material that does not use auxiliary properties passes no matter what was imported for
		// them.
		boolean isEnableAuxpty = isEnableAuxpty(materialInvInfo);
		if (!isEnableAuxpty)
			return validateResult;

		DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
		// An empty auxpty field is also accepted here; only a filled value is checked against the
		// material setup.
		if (auxpty == null)
			return validateResult;
		// materialToAuxptys is a bundle prepared by the caller, with keys "materialToAuxptySize"
		// (material id to property count), "materialToAuxSetup" (material id to setup list) and
		// "auxptyValueRange".
		Map<Long, Integer> materialToAuxptySize = (Map<Long, Integer>) materialToAuxptys.get("materialToAuxptySize");
		Integer auxptySizeObj = materialToAuxptySize.get(materialId);
		// A material that uses auxiliary properties but has no count, or a count of 0, fails
		// before the imported value is parsed.
		if (materialToAuxptys.isEmpty() || auxptySizeObj == null || auxptySizeObj == 0) {
			// 编码为%s的物料启用了辅助属性
			String errMsg = String.format(
					ResManager.loadKDString("编码为%s的物料启用了辅助属性，请维护物料的辅助属性信息。", "InvBillImptValidateCkAuxptyInfo",
							"scmc-im-business"),
					materialNum);
			validateResult.setErrValResult(errMsg);
			return validateResult;
		}
		Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) materialToAuxptys
				.get("materialToAuxSetup");
		// The field's value is JSON for an object keyed by flexfield name; its key count is
		// compared with the configured count.
		String auxValue = auxpty.getString("value");
		try {
			Map<String, Object> imptAuxData = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
			int imptAuxSize = imptAuxData.size();
			int auxSizeOfMt = auxptySizeObj.intValue();
			// Fewer keys means an incomplete value, and more keys means the template no longer
			// matches the setup. With 3 configured properties, an import with 2 keys gets the
			// first message and one with 4 keys gets the second.
			if (imptAuxSize < auxSizeOfMt) {
				// 编码为%s的物料启用了辅助属性，请输入完整的辅助属性值。
				String errMsg = String.format(
						ResManager.loadKDString("编码为%s的物料启用了辅助属性，请输入完整的辅助属性值。", "ImptValidateHelperCkAuxptyErr",
								"scmc-im-business"),
						materialNum);
				validateResult.setErrValResult(errMsg);
				return validateResult;
			} else if (imptAuxSize > auxSizeOfMt) {
				String errMsg = ResManager.loadKDString("引入的辅助属性个数大于物料维护的辅助属性个数，请核对辅助属性信息或下载最新的引入模板重新引入。",
						"ImptValidateHelperCkAuxptyUpdErr", "scmc-im-business");
				validateResult.setErrValResult(errMsg);
				return validateResult;
			}

			// Once the key count matches, a material without setup entries passes without any
			// per-property check.
			List<Map<String, Object>> auxSetupList = materialToAuxSetup.get(materialId);
			if (auxSetupList == null || auxSetupList.isEmpty()) {
				return validateResult;
			}
			// Setups are checked in list order and the first failure ends the method, so later
			// properties in the same row go unchecked.
			for (Map<String, Object> auxSetup : auxSetupList) {
				// 维护辅助属性 属性固定值
				Object valueTypeObj = auxSetup.get("valueType");
				if (valueTypeObj == null)
					continue;
				String valueType = String.valueOf(valueTypeObj);
				// Setups with valueType "1" are skipped, as are setups whose valueType or
				// flexfield is null.
				if (AUXPTY_MANUAL_BASE.equals(valueType))
					continue;
				// 辅助属性字段名称
				Object flexfieldObj = auxSetup.get("flexfield");
				if (flexfieldObj == null)
					continue;
				String flexfield = String.valueOf(flexfieldObj);
				// 手动填写
				if (AUXPTY_MANUAL_AUXPTY.equals(valueType)) { // 固定项
					// 辅助属性类型对象
					Long auxptyId = (Long) imptAuxData.get(flexfield);
					Map<String, Map<String, Set<Long>>> auxptyValueRange = (Map<String, Map<String, Set<Long>>>) materialToAuxptys
							.get("auxptyValueRange");
					Map<String, Set<Long>> materialAuxValueRange = auxptyValueRange
							.get(materialId + "_" + flexfield);
					Set<Long> values = materialAuxValueRange.get(flexfield);
					// The row fails when the inner set is missing or lacks the imported id; a null
					// imported id is not in the set.
					if (values != null && values.contains(auxptyId))
						continue;
					// 物料编码为%s的辅助属性值范围不存在导入的值或导入的辅助属性值未启用，请检查辅助属性的值。
					String errMsg = String.format(ResManager.loadKDString(
							"物料编码为%s的辅助属性值范围不存在导入的值或导入的辅助属性值未启用，请检查辅助属性的值。",
							"ImptValidateHelperCkAuxptyValueRange", "scmc-im-business"), materialNum);
					validateResult.setErrValResult(errMsg);
					return validateResult;
				} else { // 文本项
					Object valTypeObj = auxSetup.get("valType");
					Object txtValObj = imptAuxData.get(flexfield);
					// A missing imported value or a missing valType skips this setup instead of
					// failing it.
					if (txtValObj == null || valTypeObj == null) {
						continue;
					}
					String valType = String.valueOf(valTypeObj);
					String txtVal = String.valueOf(txtValObj);
					// Text holding "importprop=" is taken to come from an outdated import
					// template, and the user is told to download a new one.
					if (txtVal.contains("importprop=")) {
						String errMsg = String.format(ResManager
								.loadKDString("辅助属性已更新，请下载最新的引入模板重新引入。", "ImptValidateHelperCkAuxptyUpdReImpt", "scmc-im-business"));
						validateResult.setErrValResult(errMsg);
						return validateResult;
					}
					Object auxptyNameObj = auxSetup.get("auxptyName");
					// Fallback label used in messages when the setup has no property name.
					String auxptyName = "Unknown";
					if (auxptyNameObj != null)
						auxptyName = String.valueOf(auxptyNameObj);
					// istrim must be present in every text setup. Trimming happens before both the
					// decimal and the length checks, so " 12 " is checked as "12".
					boolean istrim = (boolean) auxSetup.get("istrim");
					if (istrim) {
						txtVal = txtVal.trim();
					}
					if ("decimal".equals(valType)) {
						// A decimal property that fails returns its result; one that passes goes on
						// to the setups after it.
						ValidateResult decimalResult = checkAuxptyByDecimal(materialNum, auxSetup, txtVal, auxptyName);
						if (!decimalResult.isValid()) {
							return decimalResult;
						}
					} else if ("varchar".equals(valType)) {
						Object length = auxSetup.get("length");
						// A null or zero length means no length limit for a varchar property.
						if (length != null && (int) length != 0) {
							if (txtVal.length() > (int) length) {
								// 编码为%1$s的物料的名称为【%2$s】的辅助属性字符大小超过值最大长度，请重新输入。
								String errMsg = String.format(ResManager.loadKDString(
										"编码为%1$s的物料的名称为【%2$s】的辅助属性字符大小超过值最大长度，请重新输入。",
										"ImptValidateHelperCkAuxptyLenErr", "scmc-im-business"), materialNum,
										auxptyName);
								validateResult.setErrValResult(errMsg);
								return validateResult;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// A parse failure is thrown as KDBizException rather than returned as a row error, so
			// it stops the caller's loop unless the caller catches it.
			throw new KDBizException(String.format(
					ResManager.loadKDString("解析辅助属性值异常：%s", "ImptValidateHelperAuxptyParseErr", "scmc-im-business"),
					e.getMessage()));
		}
		return validateResult;
	}

	/**
	 * Checks one decimal property in a fixed order: numeric form, minimum, maximum, then integer
	 * digits. It returns at the first failure.
	 */
	private static ValidateResult checkAuxptyByDecimal(String materialNum, Map<String, Object> auxSetup, String txtVal,
			String auxptyName) {
		ValidateResult validateResult = new ValidateResult();
		// Relies on isNumeric, so exponent forms and text with spaces are refused before any range
		// check.
		if (!isNumeric(txtVal)) {
			// 编码为%1$s的物料的名称为【%2$s】的辅助属性值不是数字类型，请重新输入。
			String errMsg = String.format(
					ResManager.loadKDString("编码为%1$s的物料的名称为【%2$s】的辅助属性值不是数字类型，请重新输入。",
							"ImptValidateHelperCkAuxptyNumErr", "scmc-im-business"),
					materialNum, auxptyName);
			validateResult.setErrValResult(errMsg);
			return validateResult;
		}
		BigDecimal inputDec = new BigDecimal(txtVal);
		Object minValueObj = auxSetup.get("minValue");
		// An absent bound is taken as 0.0, and the comparison runs the same way as for a
		// configured one.
		Double minValue = 0.0;
		if (minValueObj != null) {
			minValue = (Double) minValueObj;
		}
		// BigDecimal.valueOf goes through the double's decimal string, so a minimum of 0.1
		// compares as exactly 0.1, not as its binary expansion.
		BigDecimal decMinVal = BigDecimal.valueOf(minValue);
		if (inputDec.compareTo(decMinVal) < 0) {
			// 编码为%1$s的物料的名称为【%2$s】的辅助属性值不能小于设置的最小值，请重新输入。
			String errMsg = String.format(ResManager.loadKDString("编码为%1$s的物料的名称为【%2$s】的辅助属性值不能小于设置的最小值，请重新输入。",
					"ImptValidateHelperCkAuxptyMinErr", "scmc-im-business"), materialNum, auxptyName);
			validateResult.setErrValResult(errMsg);
			return validateResult;
		}
		Object maxValueObj = auxSetup.get("maxValue");
		Double maxValue = 0.0;
		if (maxValueObj != null) {
			maxValue = (Double) maxValueObj;
		}
		BigDecimal decMaxVal = BigDecimal.valueOf(maxValue);
		if (inputDec.compareTo(decMaxVal) > 0) {
			// 编码为%1$s的物料的名称为【%2$s】的辅助属性值不能大于设置的最大值，请重新输入。
			String errMsg = String.format(ResManager.loadKDString("编码为%1$s的物料的名称为【%2$s】的辅助属性值不能大于设置的最大值，请重新输入。",
					"ImptValidateHelperCkAuxptyMaxErr", "scmc-im-business"), materialNum, auxptyName);
			validateResult.setErrValResult(errMsg);
			return validateResult;
		}
		// precision and scale must both be present in the setup, because the casts unbox them.
		// Only precision takes part in the comparisons below.
		int precision = (int) auxSetup.get("precision");
		int scale = (int) auxSetup.get("scale");
		// With a dot, only the characters before it are counted. With precision 3, "123.45" passes
		// and "1234.5" fails.
		if (txtVal.contains(".")) {
			int dotIndex = txtVal.indexOf(".");
			String integers = txtVal.substring(0, dotIndex);
			if (integers.length() > precision) {
				// 编码为%1$s的物料的名称为【%2$s】的辅助属性值与整体精度不匹配，请重新输入
				String errMsg = String.format(ResManager.loadKDString("编码为%1$s的物料的名称为【%2$s】的辅助属性值与整体精度不匹配，请重新输入。",
						"ImptValidateHelperCkAuxptyPreciNotMatch", "scmc-im-business"), materialNum, auxptyName);
				validateResult.setErrValResult(errMsg);
				return validateResult;
			}
		} else {
			// Without a dot the whole text is counted, a leading minus sign included: with
			// precision 3, "123" passes and "-123" (4 characters) fails.
			if (txtVal.length() > precision) {
				// 编码为%1$s的物料的名称为【%2$s】的辅助属性值与整体精度不符，请重新输入。
				String errMsg = String.format(
						ResManager.loadKDString("编码为%1$s的物料的名称为【%2$s】的辅助属性值与整体精度不符，请重新输入。",
								"ImptValidateHelperCkAuxptyPreciErr", "scmc-im-business"),
						materialNum, auxptyName);
				validateResult.setErrValResult(errMsg);
				return validateResult;
			}
		}
		return validateResult;
	}

	public static ValidateResult checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
		ValidateResult valResultInfo = new ValidateResult();
		// Same inclusive 0 to thirteen-nines range as checkPrice.
		BigDecimal maxValue = new BigDecimal("9999999999999");

		// The main quantity is tested first, and the second-unit quantity only when the main one
		// is in range, so at most one message comes back. For example, qty -1 gives the quantity
		// message whatever qtyunit2nd is.
		if (maxValue.compareTo(qty) >= 0 && BigDecimal.ZERO.compareTo(qty) <= 0) {// 取值范围大于等于0且小于等于9999999999999
			if (maxValue.compareTo(qtyunit2nd) < 0 || BigDecimal.ZERO.compareTo(qtyunit2nd) > 0) {
				// 请输入取值范围为【0<=辅助数量<=9999999999999】的辅助数量
				String errMsg = ResManager.loadKDString("请输入取值范围为【0<=辅助数量<=9999999999999】的辅助数量",
						"ImptValidateHelperCkQty2ndErr", "scmc-im-business");
				valResultInfo.setErrValResult(errMsg);
			}
			return valResultInfo;
		} else {
			// 请输入取值范围为【0<=数量<=9999999999999】的数量
			String errMsg = ResManager.loadKDString("请输入取值范围为【0<=数量<=9999999999999】的数量", "ImptValidateHelperCkQtyErr",
					"scmc-im-business");
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}
	}

	public static ValidateResult checkUnQty(BigDecimal qty, BigDecimal qtyunit2nd) {
		ValidateResult valResultInfo = new ValidateResult();

		// Mirror of checkQty for negative quantities: the range is -9999999999999 to 0 inclusive,
		// so 0 is valid for both methods.
		BigDecimal minValue = new BigDecimal("-9999999999999");
		if (minValue.compareTo(qty) <= 0 && BigDecimal.ZERO.compareTo(qty) >= 0) {// 取值范围大于等于-9999999999999且小于等于0
			if (minValue.compareTo(qtyunit2nd) > 0 || BigDecimal.ZERO.compareTo(qtyunit2nd) < 0) {
				// 请输入取值范围为【-9999999999999<=辅助数量<=0】的辅助数量
				String errMsg = ResManager.loadKDString("请输入取值范围为【-9999999999999<=辅助数量<=0】的辅助数量",
						"ImptValidateHelperCkUnQty2ndErr", "scmc-im-business");
				valResultInfo.setErrValResult(errMsg);
			}
			return valResultInfo;
		} else {
			// 请输入取值范围为【-9999999999999<=数量<=0】的数量
			String errMsg = ResManager.loadKDString("请输入取值范围为【-9999999999999<=数量<=0】的数量",
					"ImptValidateHelperCkUnQtyErr", "scmc-im-business");
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}
	}

	public static ValidateResult checkUnit(Set<Long> fixedConvUnits, Long unitId) {
		ValidateResult valResultInfo = new ValidateResult();

		// A null set stands for "no conversion rate found" and rejects every unit; otherwise the
		// unit must be one of the material's fixed-conversion units.
		if (fixedConvUnits == null || !fixedConvUnits.contains(unitId)) {// 获取不到换算率的时候或单位不在物料可换算单位范围内
			// 计量单位必须与基本单位有固定换算关系
			String errMsg = ResManager.loadKDString("计量单位必须与基本单位有固定换算关系。", "ImptValidateHelperCkUnitErr",
					"scmc-im-business");
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkLotNumber(DynamicObject entryObj) {
		ValidateResult valResultInfo = new ValidateResult();

		// The entry's material field holds the inventory-strategy object whose masterid points to
		// the master material.
		DynamicObject materialInfo = entryObj.getDynamicObject("material");
		boolean isEnableLot = isEnableLot(materialInfo);
		if (isEnableLot) {
			DynamicObject materialObj;
			materialObj = materialInfo.getDynamicObject("masterid");
			String materialNum = materialObj.getString("number");
			String lotNumber = (String) entryObj.get("lotnumber");
			if (StringUtils.isEmpty(lotNumber)) {
				// 编码为%s的物料已启用批号管理，批号不允许为空。
				String errMsg = String.format(
						ResManager.loadKDString("编码为%s的物料已启用批号管理，批号不允许为空。", "ImptValidateHelperCkLotErr_1",
								"scmc-im-business"),
						materialNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
			// Reached only with a non-empty lot number; 50 characters pass and 51 fail.
			if (lotNumber.length() > LOTNUMBER_MAX_LENGTH) {
				// 编码为%s的物料批号不能超过50个字符。
				String errMsg = String.format(
						ResManager.loadKDString("编码为%s的物料批号不能超过50个字符。", "ImptValidateHelperCkLotErr_2",
								"scmc-im-business"),
						materialNum);
				valResultInfo.setErrValResult(errMsg);
			}
		} else {
			// For materials without lot management, an imported lot number is dropped silently
			// instead of being reported.
			entryObj.set("lotnumber", null);
		}

		return valResultInfo;
	}

	public static ValidateResult checkProduceDateAndExpiryDate(DynamicObject entryObj) {
		// Both imported dates are read before any calculation, so shelflifeHandle can tell which
		// of them the user actually supplied.
		Date produceDate = entryObj.getDate("producedate");
		Date expiryDate = entryObj.getDate("expirydate");
		DynamicObject materialInfo = entryObj.getDynamicObject("material");
		if (isEnableShelflifeMgr(materialInfo)) {
			return shelflifeHandle(entryObj, produceDate, expiryDate, materialInfo);
		} else {
			// Without shelf-life management, any imported dates are discarded and the row passes.
			entryObj.set("producedate", null);
			entryObj.set("expirydate", null);
		}

		return new ValidateResult();
	}

	/**
	 * Derives the missing shelf-life date and writes it to the entry. With isProduceDate true,
	 * date is the production date and the expiry date is computed; with false, the reverse. Errors
	 * go into the result object passed in, and in that case nothing is written.
	 */
	private static void setDate(DynamicObject entryObj, Date date, ValidateResult validateResult,
			boolean isProduceDate) {
		DynamicObject materialInfo = entryObj.getDynamicObject("material");
		DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
		String materialNum = materialObj.getString("number");
		String shelfLifeUnit = materialInfo.getString("shelflifeunit");
		int shelfLife = materialInfo.getInt("shelflife");
		String calculationForEndDate = materialInfo.getString("calculationforenddate");

		// Backward calculation is refused under rule "2", and the row keeps its empty production
		// date together with the error.
		if (!isProduceDate && CALFORENDDATERULE_2.equals(calculationForEndDate)) {
			// 编码为%s的物料保质期计算方式为<生产日期+保质期上个月的最后一天>，无法根据到期日期计算生产日期，请填写生产日期。
			String errMsg = String.format(ResManager.loadKDString(
					"编码为%s的物料保质期计算方式为<生产日期+保质期上个月的最后一天>，无法根据到期日期计算生产日期，请填写生产日期。",
					"ImptValidateHelperCkProduceDateAndExpiryDate_2", "scmc-im-business"), materialNum);
			validateResult.setErrValResult(errMsg);
			return;
		}

		// Backward calculation reuses the same utility with the shelf life negated; for shelf life
		// 12 it passes -12 together with the expiry date.
		Date result = ShelfLifeDateUtil.shelflifeDateCal(shelfLifeUnit, isProduceDate ? shelfLife : (shelfLife * -1),
				date, calculationForEndDate);
		// 手动根据生产日期计算时，当计算出的到期日期小于生产日期时，不允许录入。
		if (isProduceDate && result.before(date) && CALFORENDDATERULE_2.equals(calculationForEndDate)) {// 到期日期小于生产日期
			String newExpiryDateStr = DateUtils.getDateString(result);
			String newProduceDateStr = DateUtils.getDateString(date);

			// 编码为%1$s的物料根据生产日期计算出的到期日期[%2$s]小于生产日期[%3$s]，不允许录入，请确认物料库存信息保质期到期日计算方式和保质期设置。
			String errMsg = String.format(
					ResManager.loadKDString(
							"编码为%1$s的物料根据生产日期计算出的到期日期[%2$s]小于生产日期[%3$s]，不允许录入，请确认物料库存信息保质期到期日计算方式和保质期设置。",
							"ImptValidateHelperCkProduceDateAndExpiryDate_3", "scmc-im-business"),
					materialNum, newExpiryDateStr, newProduceDateStr);
			validateResult.setErrValResult(errMsg);
			return;
		}
		// Writes the computed date to the opposite field, replacing any value imported there.
		entryObj.set(isProduceDate ? "expirydate" : "producedate", result);
	}

	public static ValidateResult checkWarehouse(DynamicObject entryObj, Set<Long> warehouseIds, DynamicObject org,
			boolean isInitBill) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
		// The warehouse field must be set, because its id is read without a null check.
		Long warehouseId = warehouse.getLong("id");
		// A null allowed set turns off every warehouse check, the enable and status tests
		// included.
		if (warehouseIds != null) {
			String warehouseNum = warehouse.getString("number");

			// The warehouse must be enabled and have status "C"; failing either one gives the same
			// message.
			if (!warehouse.getBoolean("enable") || !"C".equals(warehouse.getString("status"))) {
				// 编码为%s的仓库不可用，请检查仓库是否已审核或已启用。
				String errMsg = String.format(ResManager.loadKDString("编码为%s的仓库不可用，请检查仓库是否已审核或已启用。",
						"ImptValidateHelperCkWarehouseErr_1", "scmc-im-business"), warehouseNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}

			// 【启用】状态的【库存组织】下【仓库】属性为【是】的该【仓库】,非初始化单据才校验
			if (!warehouseIds.contains(warehouseId) && !isInitBill) {
				String orgNum = org.getString("number");
				// 编码为%1$s的仓库不是库存组织%2$s下已启用已初始化的仓库，请检查仓库设置。
				String errMsg = String.format(
						ResManager.loadKDString("编码为%1$s的仓库不是库存组织%2$s下已启用已初始化的仓库，请检查仓库设置。",
								"ImptValidateHelperCkWarehouseErr_2", "scmc-im-business"),
						warehouseNum, orgNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
		}

		return valResultInfo;
	}

	/**
	 * Same rules as the overload above, but the warehouse is read from a field the caller names.
	 */
	public static ValidateResult checkWarehouse(DynamicObject entryObj, Set<Long> warehouseIds, DynamicObject org,
			boolean isInitBill, String warehouseField) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
		Long warehouseId = warehouse.getLong("id");
		if (warehouseIds != null) {
			String warehouseNum = warehouse.getString("number");

			if (!warehouse.getBoolean("enable") || !"C".equals(warehouse.getString("status"))) {
				// 编码为%s的仓库不可用，请检查仓库是否已审核或已启用。
				String errMsg = String.format(ResManager.loadKDString("编码为%s的仓库不可用，请检查仓库是否已审核或已启用。",
						"ImptValidateHelperCkWarehouseErr_1", "scmc-im-business"), warehouseNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}

			// 【启用】状态的【库存组织】下【仓库】属性为【是】的该【仓库】
			if (!warehouseIds.contains(warehouseId) && !isInitBill) {
				String orgNum = org.getString("number");
				// 编码为%1$s的仓库不是库存组织%2$s下已启用已初始化的仓库，请检查仓库设置。
				String errMsg = String.format(
						ResManager.loadKDString("编码为%1$s的仓库不是库存组织%2$s下已启用已初始化的仓库，请检查仓库设置。",
								"ImptValidateHelperCkWarehouseErr_2", "scmc-im-business"),
						warehouseNum, orgNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
		}

		return valResultInfo;
	}

	/**
	 * 检查仓位是否启用
	 * 
	 * @param entryObj
	 * @param warehouse
	 * @param locationField
	 * @return
	 */
	public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse, String locationField) {
		ValidateResult valResultInfo = new ValidateResult();

		// When the warehouse does not manage locations, the row's location is cleared and the row
		// passes.
		boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
		if (!isOpenlocation) {// 没有启用，直接置空
			entryObj.set(locationField, null);
			return valResultInfo;
		}
		DynamicObject location = entryObj.getDynamicObject(locationField);
		String warehouseNum = warehouse.getString("number");
		// This overload accepts a row with no location, while the two-argument overload below
		// reports it as missing.
		if (location == null)
			return valResultInfo;
		Long warehouseId = (Long) warehouse.getPkValue();
		Long locationId = (Long) location.getPkValue();
		// Looks up the warehouse–location relation through WarehouseHelper for each call, using
		// primary keys.
		boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
		if (!isContains) {
			// 仓位%1$s与编码为%2$s的仓库不匹配。
			String locationNum = location.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("仓位%1$s与编码为%2$s的仓库不匹配。", "ImptValidateHelperCkLocatErr_2", "scmc-im-business"),
					locationNum, warehouseNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	/**
	 * 检查仓位是否启用
	 * 
	 * @param entryObj
	 * @param warehouse
	 * @return
	 */
	public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse) {
		ValidateResult valResultInfo = new ValidateResult();

		boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
		if (!isOpenlocation) {// 没有启用，直接置空
			entryObj.set("location", null);
			return valResultInfo;
		}
		DynamicObject location = entryObj.getDynamicObject("location");
		String warehouseNum = warehouse.getString("number");
		// The default-field overload requires a location whenever the warehouse manages locations.
		if (location == null) {
			// 编码为%s的仓库已开启仓位管理,请填写仓位信息。
			String errMsg = String.format(ResManager.loadKDString("编码为%s的仓库已开启仓位管理,请填写仓位信息。",
					"ImptValidateHelperCkLocatErr_1", "scmc-im-business"), warehouseNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		Long warehouseId = (Long) warehouse.getPkValue();
		Long locationId = (Long) location.getPkValue();
		boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
		if (!isContains) {
			// 仓位%1$s与编码为%2$s的仓库不匹配。
			String locationNum = entryObj.getString("location.number");
			String errMsg = String.format(
					ResManager.loadKDString("仓位%1$s与编码为%2$s的仓库不匹配。", "ImptValidateHelperCkLocatErr_2", "scmc-im-business"),
					locationNum, warehouseNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkInvType(boolean isInUpdate, DynamicObject invType,
			DynamicObjectCollection invTypeEntrys, String invSchemeNum) {
		ValidateResult valResultInfo = new ValidateResult();

		// 库存类型不用校验授权
		if (invType != null) {
			String invTypeNum = invType.getString("number");
			// 判断库存类型是否已启用 只用判断是否启用
			boolean isEnableType = invType.getBoolean("enable");
			if (!isEnableType) {
				// 编码为%s的库存类型不可用。
				String errMsg = String.format(ResManager.loadKDString("编码为%s的库存类型不可用。",
						"ImptValidateHelperCkInvTypeErr_3", "scmc-im-business"), invTypeNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}

		return valResultInfo;
	}

	public static ValidateResult checkOwner(String ownerType, DynamicObject owner, DynamicObject org,
			List<Object> accountOwners) {
		ValidateResult valResultInfo = new ValidateResult();

		// Only owners of type "bos_org" are checked; other owner types, or a missing owner, pass.
		if ("bos_org".equals(ownerType) && owner != null) {
			Object ownerId = owner.getPkValue();
			String ownerNum = owner.getString("number");
			String orgNum = org.getString("number");
			// Here a null or empty list rejects the owner, unlike checkDept, where an empty list
			// means no restriction.
			if (accountOwners == null || accountOwners.isEmpty() || !accountOwners.contains(ownerId)) {
				// 库存组织%1$s下不存在编码为%2$s的核算组织类型货主，请检查该货主数据。
				String errMsg = String.format(
						ResManager.loadKDString("库存组织%1$s下不存在编码为%2$s的核算组织类型货主，请检查该货主数据。",
								"ImptValidateHelperCkOwnerErr", "scmc-im-business"),
						orgNum, ownerNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}

		return valResultInfo;
	}

	public static ValidateResult checkSupplierOrCustomerOwner(String ownerType, DynamicObject owner, DynamicObject org,
			List<Object> ownerIds, String message) {
		ValidateResult valResultInfo = new ValidateResult();

		// Only customer and supplier owner types are examined; the message is chosen by type
		// below.
		if (!"bd_customer".equals(ownerType) && !"bd_supplier".equals(ownerType)) {
			return valResultInfo;
		}

		if (owner != null) {
			Object ownerId = owner.getPkValue();
			String ownerNum = owner.getString("number");
			String orgNum = org.getString("number");
			// Any configured owner must be in ownerIds; a null or empty list rejects it.
			if (ownerIds == null || ownerIds.isEmpty() || !ownerIds.contains(ownerId)) {
				String errMsg = "";
				if ("bd_customer".equals(ownerType)) {
					// 库存组织%1$s下不存在编码为%2$s的客户类型%s或（禁用和未审核）。
					errMsg = String.format(
							ResManager.loadKDString("库存组织%1$s下不存在编码为%2$s的客户类型%s或（禁用和未审核）。",
									"ImptValidateHelperCkOwnerErr_1", "scmc-im-business"),
							orgNum, ownerNum, message);
				} else {
					// 库存组织%1$s下不存在编码为%2$s的供应商类型%s或（禁用和未审核）。
					errMsg = String.format(
							ResManager.loadKDString("库存组织%1$s下不存在编码为%2$s的供应商类型%s或（禁用和未审核）。",
									"ImptValidateHelperCkOwnerErr_2", "scmc-im-business"),
							orgNum, ownerNum, message);
				}
				valResultInfo.setErrValResult(errMsg);
			}
		}

		return valResultInfo;
	}

	public static ValidateResult checkReqOrg(DynamicObject billObj, DynamicObject reqOrg, Set<Long> bosOrgs) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject org = billObj.getDynamicObject("org");
		Long orgId = org.getLong("id");
		Long reqOrgId = reqOrg.getLong("id");

		String reqNum = reqOrg.getString("number");
		// The row passes if either the requesting organization or the bill's own organization is
		// in bosOrgs, so a bill organization in the set lets any requesting organization through.
		if (!bosOrgs.contains(reqOrgId) && !bosOrgs.contains(orgId)) {
			// 编码为%s的需求组织不存在，请输入业务单元范围内的需求组织。
			String errMsg = String.format(
					ResManager.loadKDString("编码为%s的需求组织不存在，请输入业务单元范围内的需求组织。",
							"ImptValidateHelperCkReqOrgErr", "scmc-im-business"),
					reqNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	/**
	 * 检查业务类型适用的单据类型
	 * 
	 * @param bizTypeIds
	 * @param bizType
	 * @return
	 */
	public static ValidateResult checkBizType(Set<Long> bizTypeIds, DynamicObject bizType) {
		ValidateResult valResultInfo = new ValidateResult();

		Long bizTypeId = bizType.getLong("id");
		// A null allowed set is not guarded against, so the caller must pass at least an empty
		// set, which rejects every business type.
		if (!bizTypeIds.contains(bizTypeId)) {
			String bizTypeNum = bizType.getString("number");
			// 业务类型%s与单据不匹配或禁用。
			String errMsg = String.format(
					ResManager.loadKDString("业务类型%s与单据不匹配或禁用。", "ImptValidateHelperCkBizTypeErr", "scmc-im-business"),
					bizTypeNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	/**
	 * 检查业务类型是否为单据类型关联的业务类型
	 * 
	 * @param bizTypeIds
	 * @param bizType
	 * @param billType
	 * @return
	 */
	public static ValidateResult checkBizType(List<Object> bizTypeIds, DynamicObject bizType, DynamicObject billType) {
		ValidateResult valResultInfo = new ValidateResult();

		// The raw id object is compared using List.contains, so it matches only elements of the
		// same boxed type, such as Long against Long.
		Object bizTypeId = bizType.get("id");
		if (!bizTypeIds.contains(bizTypeId)) {
			String bizTypeNum = bizType.getString("number");
			// 业务类型%1$s不是单据类型%2$s关联的业务类型。
			String errMsg = String.format(
					ResManager.loadKDString("业务类型%1$s不是单据类型%2$s关联的业务类型。", "ImptValidateHelperCkBizTypeErr_1",
							"scmc-im-business"),
					bizTypeNum, billType.getString("number"));
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	/**
	 * 检查备注长度
	 * 
	 * @param commentData
	 * @return
	 */
	public static ValidateResult checkComment(Map<String, String> commentData) {
		ValidateResult valResultInfo = new ValidateResult();

		// Unlike checkTransferCause, the limit is formatted into the message from the constant.
		if (!checkLingualismTxtLen(commentData, COMMENT_MAX_LENGTH)) {
			// 备注内容不能超过XXX个字符。
			String errMsg = String.format(
					ResManager.loadKDString("备注内容不能超过%s个字符。", "ImptValidateHelperCkCommentErr", "scmc-im-business"),
					COMMENT_MAX_LENGTH);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkDept(DynamicObject billObj, List<Long> deptIds) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject org = billObj.getDynamicObject("org");
		DynamicObject dept = billObj.getDynamicObject("dept");

		// A header without an organization or a department passes.
		if (org == null || dept == null) {
			return valResultInfo;
		}
		// 编码为XX的库存组织下不存在库管部门XX。
		String orgNum = org.getString("number");
		Long deptId = dept.getLong("id");

		// As in checkbizDept, a null or empty list means no restriction; the message also covers a
		// department that has been sealed.
		if (deptIds != null && !deptIds.isEmpty() && !deptIds.contains(deptId)) {
			String deptNum = dept.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("编码为%1$s的库存组织下不存在库管部门%2$s或该库管部门已被封存。",
							"ImptValidateHelperCkDeptErr", "scmc-im-business"),
					orgNum, deptNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * Same rule as checkDept, with the organization and department read from header fields the
	 * caller names.
	 */
	public static ValidateResult checkPurDept(DynamicObject billObj, List<Long> deptIds, String orgKey, String deptKey) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject org = billObj.getDynamicObject(orgKey);
		DynamicObject dept = billObj.getDynamicObject(deptKey);

		if (org == null || dept == null) {
			return valResultInfo;
		}
		// 编码为%1$s的采购组织下不存在采购部门%2$s或该采购部门已封存。
		String orgNum = org.getString("number");
		Long deptId = dept.getLong("id");

		if (deptIds != null && !deptIds.isEmpty() && !deptIds.contains(deptId)) {
			String deptNum = dept.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("编码为%1$s的采购组织下不存在采购部门%2$s或该采购部门已封存。",
							"ImptValidateHelperPurCkDeptErr", "scmc-im-business"),
					orgNum, deptNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	public static ValidateResult checkCustomer(DynamicObject billObj, Set<Long> customers) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject org = billObj.getDynamicObject("org");
		// 编码为XX的库存组织下不存在客户XX。
		String orgNum = org.getString("number");
		DynamicObject customer = billObj.getDynamicObject("customer");
		Long customerId = (customer == null ? 0L : customer.getLong("id"));

		// A missing customer passes; a present one must be in customers, which must then be
		// non-null.
		if (customer != null) {
			if (!customers.contains(customerId)) {
				String customerNum = customer.getString("number");
				String errMsg = String.format(
						ResManager.loadKDString("编码为%1$s的库存组织下不存在客户%2$s。", "ImptValidateHelperCkCustomerErr",
								"scmc-im-business"),
						orgNum, customerNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}

		return valResultInfo;
	}

	/**
	 * 校验库存事务
	 * 
	 * @param invscheme
	 * @param invschemes
	 * @return
	 */
	@Deprecated
	public static ValidateResult checkInvschemes(DynamicObject invscheme, List<Long> invschemes) {
		// Deprecated; it examines neither argument and returns a result with no error.
		ValidateResult valResultInfo = new ValidateResult();

		return valResultInfo;
	}

	public static ValidateResult checkInvSchemes(DynamicObject invScheme, Long bizTypeId) {
		ValidateResult valResultInfo = new ValidateResult();
		boolean enable = invScheme.getBoolean("enable");
		DynamicObjectCollection bizTypeEntry = invScheme.getDynamicObjectCollection("bitypeentry");
		Set<Long> invSchemeBizTypeIds = new HashSet<>(8);
		// Business types are collected only from an enabled scheme. A disabled scheme leaves the
		// set empty, so every business type fails.
		if (bizTypeEntry != null && !bizTypeEntry.isEmpty() && enable) {
			for (DynamicObject entry : bizTypeEntry) {
				Long entryBizTypeId = entry.getLong("biztype_id");
				invSchemeBizTypeIds.add(entryBizTypeId);
			}
		}
		// For example, an enabled scheme listing business types {10, 20} rejects a bill whose
		// business type id is 30.
		if (!invSchemeBizTypeIds.contains(bizTypeId)) {
			// 编码为%s的库存事务与单据的业务类型不匹配或禁用，请输入正确的库存事务。
			String invSchemeNum = invScheme.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("编码为%s的库存事务与单据的业务类型不匹配或禁用，请输入正确的库存事务。", "ImptValidateHelperCkInvschemeErr",
							"scmc-im-business"),
					invSchemeNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	public static ValidateResult checkAvailableMasterData(DynamicObject org, DynamicObject material,
			Map<Long, Set<Long>> queryData) {
		ValidateResult valResultInfo = new ValidateResult();

		// 物料为空时无需校验
		if (material == null) {
			return valResultInfo;
		}

		// 1.组织范围存在
		String orgNum = org.getString("number");
		Long orgId = org.getLong("id");
		// 2.物料存在并且有效
		String masterNum = material.getString("number");
		Long masterId = material.getLong("id");

		// queryData maps an organization id to the material ids it may use. An organization
		// missing from the map passes, and only a present set without the material fails.
		Set<Long> queryMasterIds = queryData.get(orgId);
		if (queryMasterIds != null && !queryMasterIds.contains(masterId)) {
			// 编码为%1$s的组织没有编码为%2$s的物料的使用权限。
			String errMsg = String.format(
					ResManager.loadKDString("编码为%1$s的组织没有编码为%2$s的物料的使用权限。",
							"ImptValidateHelperCkAvailableMasterErr", "scmc-im-business"),
					orgNum, masterNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkStartedInvOrg(DynamicObject billObj, List<DynamicObject> startedInvOrgs) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject orgDy = (DynamicObject) billObj.get("org");
		// Primary keys are compared as strings, so a Long key and a String key with the same
		// digits count as equal.
		String OrgPkValue = String.valueOf(orgDy.getPkValue());

		boolean isStartedInvOrg = false;
		// Rows whose org is null are skipped; an empty list leaves the flag false and the bill
		// fails.
		for (DynamicObject startedInvOrg : startedInvOrgs) {
			DynamicObject startedInvOrgDy = (DynamicObject) startedInvOrg.get("org");

			if (startedInvOrgDy == null) {
				continue;
			}
			String startedInvOrgPkValue = String.valueOf(startedInvOrgDy.getPkValue());
			if (startedInvOrgPkValue.equals(OrgPkValue)) {
				isStartedInvOrg = true;
			}
		}
		if (!isStartedInvOrg) {
			// 编码为%s的组织,未启用库存。
			String errMsg = String.format(ResManager.loadKDString("编码为%s的组织,未启用库存。", "ImptValidateHelperCkOrgErr",
					"scmc-im-business"), orgDy.getString("number"));
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkBizOrg(DynamicObject billObj, Map<Long, List<Long>> invToPurOrgs) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject org = (DynamicObject) billObj.get("org");
		// The key goes through String to Long so that it matches the map's Long keys whatever type
		// getPkValue returns.
		Long pkValue = Long.valueOf(String.valueOf(org.getPkValue()));
		List<Long> purOrgs = invToPurOrgs.get(pkValue);
		DynamicObject bizOrg = (DynamicObject) billObj.get("bizorg");
		// A missing business organization fails before the delegation map is consulted.
		if (bizOrg == null) {
			// 采购组织数据不存在或者不符合字段筛选条件
			String errMsg = String.format(ResManager.loadKDString("采购组织数据不存在或者不符合字段筛选条件",
					"ImptValidateHelperCkBizOrgErr_1", "scmc-im-business"));
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}
		Long bizOrgPk = Long.valueOf(String.valueOf(bizOrg.getPkValue()));
		// The message repeats the business organization number for its first and third
		// placeholders.
		if (!purOrgs.contains(bizOrgPk)) {
			// 业务单元协作设置中编码为%1$s的采购组织未委托编码为%2$s的库存组织或编码为%3$s的采购组织没有采购职能
			String bizOrgNumber = bizOrg.getString("number");
			String orgNumber = org.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("业务单元协作设置中编码为%1$s的采购组织未委托编码为%2$s的库存组织或编码为%3$s的采购组织没有采购职能",
							"ImptValidateHelperCkBizOrgErr", "scmc-im-business"),
					bizOrgNumber, orgNumber, bizOrgNumber);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkEntryReqOrg(DynamicObject billObj, DynamicObject entryObj,
			Map<Object, Object> purOrgToReqOrgs, String purOrgKey, String reqOrgKey) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject org = (DynamicObject) billObj.get(purOrgKey);
		// The header organization is dereferenced before the null-map test, so it must be set even
		// when no map is passed.
		Long pkValue = Long.valueOf(String.valueOf(org.getPkValue()));
		// A null map turns the check off.
		if (purOrgToReqOrgs == null) {
			return valResultInfo;
		}

		List<Long> reqOrgs = (List<Long>) purOrgToReqOrgs.get(pkValue);
		DynamicObject reqOrg = (DynamicObject) entryObj.get(reqOrgKey);
		Long reqOrgPk = Long.valueOf(String.valueOf(reqOrg.getPkValue()));

		// An organization with no list, or an empty list, passes; the row's requesting
		// organization must be set.
		if (reqOrgs != null && !reqOrgs.isEmpty() && !reqOrgs.contains(reqOrgPk)) {
			// 业务单元协作设置中编码为%1$s的需求组织未委托编码为%2$s的采购组织或编码为%3$s的需求组织不是业务单元
			String reqOrgNumber = reqOrg.getString("number");
			String orgNumber = org.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("业务单元协作设置中编码为%1$s的需求组织未委托编码为%2$s的采购组织或编码为%3$s的需求组织不是业务单元",
							"ImptValidateHelperCkEntryReqOrgErr", "scmc-im-business"),
					reqOrgNumber, orgNumber, reqOrgNumber);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkSupplier(DynamicObject billObj, List<Object> supplierIds) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject supplier = billObj.getDynamicObject("supplier");
		// A missing supplier is looked up as "", which normally finds no match. The else branch
		// then stays silent because it needs both organization and supplier, so a missing supplier
		// passes.
		Object supplierId = supplier == null ? "" : supplier.getPkValue();
		boolean isSupplier = false;
		if (supplierIds != null) {
			if (supplierIds.contains(supplierId)) {
				isSupplier = true;
			}
		}

		// The VMI test runs only for suppliers that are allowed; for a disallowed one, the
		// availability message is the only error.
		if (isSupplier) {
			// 业务类型为VMI相关业务类型时，校验供应商是否为VMI供应商
			Set<String> vMI = new HashSet<>();
			vMI.add("130");
			vMI.add("1301");
			vMI.add("323");
			vMI.add("3231");
			DynamicObject bizType = billObj.getDynamicObject("biztype");
			String bizTypeNumber = bizType.getString("number");
			if (vMI.contains(bizTypeNumber)) {
				if (supplier != null) {
					// Fails when the supplier's enablevmi flag is false.
					if (supplier.getBoolean("enablevmi") != true) {
						// 编码为%s的供应商不可VMI
						String supplierNumber = supplier.getString("number");
						String errMsg = String.format(
								ResManager.loadKDString("编码为%s的供应商不可VMI", "ImptValidateHelperCkSupplierErr_0",
										"scmc-im-business"),
								supplierNumber);
						valResultInfo.setErrValResult(errMsg);
					}
				}
			}
		} else {
			// 编码为%1$s的库存组织不可用编码为%2$s的供应商或禁用
			DynamicObject org = billObj.getDynamicObject("org");
			if (org != null && supplier != null) {
				String orgNumber = org.getString("number");
				String supplierNumber = supplier.getString("number");
				String errMsg = String.format(ResManager.loadKDString("编码为%1$s的库存组织不可用编码为%2$s的供应商或禁用",
						"ImptValidateHelperCkSupplierErr_1", "scmc-im-business"), orgNumber, supplierNumber);
				valResultInfo.setErrValResult(errMsg);
			}
		}

		return valResultInfo;
	}

	/**
	 * 校验供应商
	 * 
	 * @param billObj
	 * @return
	 */
	@Deprecated
	public static ValidateResult checkSupplier(DynamicObject billObj) {
		ValidateResult valResultInfo = new ValidateResult();
		// 库存组织
		DynamicObject org = billObj.getDynamicObject("org");
		// A missing organization or supplier is queried as id 0.
		Long orgId = (org == null) ? Long.valueOf(0L) : (Long) org.getPkValue();
		// 供应商
		DynamicObject supplier = billObj.getDynamicObject("supplier");
		Object supplierId = (supplier == null) ? Long.valueOf(0L) : billObj.getDynamicObject("supplier").getPkValue();
		// Runs one query per call, combining the supplier id, enabled state, status "C" and the
		// platform's base-data use-scope filter for the organization.
		QFilter filter = new QFilter("id", "=", supplierId);
		// 已启用
		filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		// 数据状态为已审核
		filter.and("status", "=", "C");
		// 使用权限
		filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId));
		boolean exists = QueryServiceHelper.exists("bd_supplier", filter.toArray());
		if (exists) {
			// 业务类型为VMI相关业务类型时，校验供应商是否为VMI供应商
			Set<String> vMI = new HashSet<>();
			vMI.add("130");
			vMI.add("1301");
			vMI.add("323");
			vMI.add("3231");
			DynamicObject bizType = billObj.getDynamicObject("biztype");
			String bizTypeNumber = bizType.getString("number");
			if (vMI.contains(bizTypeNumber)) {
				if (supplier != null) {
					if (supplier.getBoolean("enablevmi") != true) {
						// 编码为%s的供应商不可VMI
						String supplierNumber = supplier.getString("number");
						String errMsg = String
								.format(ResManager.loadKDString(
										"编码为%s的供应商不可VMI", "ImptValidateHelperCkSupplierErr_0", "scmc-im-business"),
										supplierNumber);
						valResultInfo.setErrValResult(errMsg);
					}
				}
			}
		} else {
			// 编码为%1$s的库存组织不可用编码为%2$s的供应商或禁用
			if (org != null && supplier != null) {
				String orgNumber = org.getString("number");
				String supplierNumber = supplier.getString("number");
				String errMsg = String.format(ResManager.loadKDString("编码为%1$s的库存组织不可用编码为%2$s的供应商或禁用",
						"ImptValidateHelperCkSupplierErr_1", "scmc-im-business"), orgNumber, supplierNumber);
				valResultInfo.setErrValResult(errMsg);
			}
		}

		return valResultInfo;
	}

	/**
	 * 校验供应商
	 * 
	 * @param billObj
	 * @param orgAndSupIds
	 * @return
	 */
	public static ValidateResult checkSupplier(DynamicObject billObj, Map<Long, Set<Long>> orgAndSupIds) {
		ValidateResult valResultInfo = new ValidateResult();
		// 库存组织
		DynamicObject org = billObj.getDynamicObject("org");
		Long orgId = (org == null) ? Long.valueOf(0L) : (Long) org.getPkValue();
		// 供应商
		DynamicObject supplier = billObj.getDynamicObject("supplier");
		Long supplierId = (supplier == null) ? Long.valueOf(0L) : (Long) billObj.getDynamicObject("supplier").getPkValue();

		// 按组织取可用的供应商范围
		Set<Long> supIds = orgAndSupIds.getOrDefault(orgId, new HashSet<Long>(0));
		if (supIds.contains(supplierId)) {
			// 业务类型为VMI相关业务类型时，校验供应商是否为VMI供应商
			Set<String> vMI = new HashSet<>();
			vMI.add("130");
			vMI.add("1301");
			vMI.add("323");
			vMI.add("3231");
			DynamicObject bizType = billObj.getDynamicObject("biztype");
			String bizTypeNumber = bizType.getString("number");
			if (vMI.contains(bizTypeNumber)) {
				if (supplier != null) {
					if (supplier.getBoolean("enablevmi") != true) {
						// 编码为%s的供应商不可VMI
						String supplierNumber = supplier.getString("number");
						String errMsg = String.format(
								ResManager.loadKDString("编码为%s的供应商不可VMI", "ImptValidateHelperCkSupplierErr_0",
										"scmc-im-business"),
								supplierNumber);
						valResultInfo.setErrValResult(errMsg);
					}
				}
			}
		} else {
			// 编码为%1$s的库存组织不可用编码为%2$s的供应商或禁用
			if (org != null && supplier != null) {
				String orgNumber = org.getString("number");
				String supplierNumber = supplier.getString("number");
				String errMsg = String.format(ResManager.loadKDString("编码为%1$s的库存组织不可用编码为%2$s的供应商或禁用",
						"ImptValidateHelperCkSupplierErr_1", "scmc-im-business"), orgNumber, supplierNumber);
				valResultInfo.setErrValResult(errMsg);
			}
		}
		return valResultInfo;
	}

	/**
	 * 校验使用权限的供应商
	 *
	 * @param supplier    使用权限的供应商
	 * @param key         供应商的key
	 * @param supplierIds 可用的供应商
	 * @return ValidateResult 校验结果
	 */
	public static ValidateResult checkEnableSupplier(DynamicObject supplier, String key, List<Object> supplierIds) {
		ValidateResult valResultInfo = new ValidateResult();

		// A missing supplier is looked up as "" and, unlike in checkSupplier, ends in an error
		// with an empty supplier number.
		Object supplierId = (supplier == null) ? "" : supplier.getPkValue();
		boolean isSupplier = false;
		if (supplierIds != null) {
			if (supplierIds.contains(supplierId)) {
				isSupplier = true;
			}
		}

		if (!isSupplier) {
			String supplierNumber = (supplier == null) ? "" : supplier.getString("number");
			Map<String, String> nameMap = new HashMap<>(4);
			nameMap.put("providersupplier",
					ResManager.loadKDString("供货供应商", "ImptValidateHelperCkEnableSupplier_0", "scmc-im-business"));
			nameMap.put("receivesupplier",
					ResManager.loadKDString("收款供应商", "ImptValidateHelperCkEnableSupplier_1", "scmc-im-business"));
			nameMap.put("invoicesupplier",
					ResManager.loadKDString("出票供应商", "ImptValidateHelperCkEnableSupplier_2", "scmc-im-business"));
			// The label comes from the field key; any key other than the three mapped ones gives a
			// null label, which String.format prints as "null".
			String supplierName = nameMap.get(key);
			String errMsg = String.format(
					ResManager.loadKDString("编码为%1$s的%2$s是库存组织管控范围内的不可用的供应商",
							"ImptValidateHelperCkEnableSupplier", "scmc-im-business"),
					supplierNumber, supplierName);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	public static ValidateResult checkOperator(String operatorGrpType, DynamicObject billObj,
			Map<Long, Set<Long>> operatorGroupMapping) {
		ValidateResult valResultInfo = new ValidateResult();
		// 库存业务组类型取库存组织及库管员字段，其余取业务组织及业务员字段
		boolean isInv = "KCZ".equals(operatorGrpType);
		String orgString = isInv ? "org" : "bizorg";
		String operatorString = isInv ? "operator" : "bizoperator";
		String operatorGroupString = isInv ? "operatorgroup" : "bizoperatorgroup";

		DynamicObject org = billObj.getDynamicObject(orgString);
		DynamicObject operator = billObj.getDynamicObject(operatorString);
		DynamicObject operatorGroup = billObj.getDynamicObject(operatorGroupString);
		// The organization number is read before the empty-field test, so the chosen organization
		// field must be set.
		String orgNum = org.getString("number");

		if (operator == null && operatorGroup == null) {
			return valResultInfo;
		}

		if (operator != null && operatorGroup != null) {
			// operatorGroupMapping maps a group id to the ids of its valid operators; a group
			// missing from it is reported as unusable.
			Set<Long> operators = operatorGroupMapping.get(operatorGroup.getLong("id"));
			if (operators == null) {
				// 编码为%1$s的组织不可用编码为%2$s的业务组，业务组未启用或该业务组与业务组类型不匹配。
				String errMsg = String.format(ResManager.loadKDString(
						"编码为%1$s的组织不可用编码为%2$s的业务组，业务组未启用或该业务组与业务组类型不匹配。", "ImptValidateHelperCkOperator_1", "scmc-im-business"),
						orgNum, operatorGroup.getString("number"));
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			} else {
				if (!operators.contains(operator.getLong("id"))) {// 业务员是否在业务组下并有效
					// 当前业务组%1$s下不存在编码为%2$s业务员，或该业务员已失效。
					String errMsg = String.format(
							ResManager.loadKDString("当前业务组%1$s下不存在编码为%2$s业务员，或该业务员已失效。", "ImptValidateHelperCkOperator_2",
									"scmc-im-business"),
							operatorGroup.getString("number"), operator.getString("operatornumber"));
					valResultInfo.setErrValResult(errMsg);
					return valResultInfo;
				}
			}
		} else if (operator != null) {
			boolean flag = false;
			// With only an operator given, the first group in the map's iteration order that
			// contains the operator is written to the row as its group id. If several groups hold
			// that operator, the iteration order decides which one is used.
			for (Map.Entry<Long, Set<Long>> operatorGroupEntry : operatorGroupMapping.entrySet()) {
				Set<Long> operators = operatorGroupEntry.getValue();
				if (operators.contains(operator.getLong("id"))) {// 业务员是否在业务组下并有效,获取业务员所属的业务组
					billObj.set(operatorGroupString, operatorGroupEntry.getKey());
					flag = true;
					break;
				}
			}
			if (!flag) {
				// 当前组织%1$s下编码为%2$s业务员不可用，或该业务员已失效。
				String errMsg = String.format(
						ResManager.loadKDString("当前组织%1$s下编码为%2$s业务员不可用，或该业务员已失效。", "ImptValidateHelperCkOperator_3",
								"scmc-im-business"),
						orgNum, operator.getString("operatornumber"));
				valResultInfo.setErrValResult(errMsg);
			}
			return valResultInfo;
		} else {
			// A group imported without an operator is cleared instead of reported.
			billObj.set(operatorGroupString, null);
		}
		return valResultInfo;
	}

	public static ValidateResult checkSettleType(DynamicObject billObj, Map<Object, DynamicObject> settleTypeMapping) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject supplier = billObj.getDynamicObject("supplier");
		DynamicObject settleType = billObj.getDynamicObject("settletype");
		// An empty settle type is filled from the supplier's default settlement type.
		if (settleType == null && supplier != null) {
			DynamicObject settlementType = supplier.getDynamicObject("settlementtypeid");
			billObj.set("settletype", settlementType);
		}
		// Only an imported settle type is matched against the mapping; one copied from the
		// supplier above skips that match, because the local was read before the copy. A null
		// mapping rejects any imported value.
		if (settleType != null) {
			Object pkValue = settleType.getPkValue();
			String number = settleType.getString("number");
			// 系统中不存在编码%s的（供应商或引入的）结算方式或禁用
			if (settleTypeMapping == null || !settleTypeMapping.containsKey(pkValue)) {
				String errMsg = String.format(ResManager.loadKDString(
						"系统中不存在编码%s的（供应商或引入的）结算方式或禁用", "ImptValidateHelperCkcheckSettleType", "scmc-im-business"), number);
				valResultInfo.setErrValResult(errMsg);
			}
		}
		return valResultInfo;
	}

	public static ValidateResult checkPayCondition(DynamicObject billObj,
			Map<Object, DynamicObject> payConditionMapping) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject supplier = billObj.getDynamicObject("supplier");
		DynamicObject payCondition = billObj.getDynamicObject("paycondition");
		// Same pattern as checkSettleType: an empty pay condition is filled from the supplier's
		// paycond, and only an imported value is matched against the mapping.
		if (payCondition == null && supplier != null) {
			DynamicObject payCond = supplier.getDynamicObject("paycond");
			billObj.set("paycondition", payCond);
		}
		if (payCondition != null) {
			Object pkValue = payCondition.getPkValue();
			String number = payCondition.getString("number");
			// 系统中不存在编码%s的付款条件或禁用
			if (payConditionMapping == null || !payConditionMapping.containsKey(pkValue)) {
				String errMsg = String.format(
						ResManager.loadKDString("系统中不存在编码%s的付款条件或禁用", "ImptValidateHelperCkPayCondition", "scmc-im-business"),
						number);
				valResultInfo.setErrValResult(errMsg);
			}
		}
		return valResultInfo;
	}

	public static ValidateResult checkTaxRateId(DynamicObject billObj, DynamicObject entryObj,
			Map<Object, DynamicObject> taxRateIdMapping) {
		ValidateResult valResultInfo = new ValidateResult();

		Date bizTime = billObj.getDate("biztime");
		DynamicObject taxRateId = entryObj.getDynamicObject("taxrateid");
		// The entry's tax rate field must be set, because its primary key is read without a null
		// check.
		Object taxRateIdPk = taxRateId.getPkValue();
		DynamicObject taxRate = taxRateIdMapping.get(taxRateIdPk);
		// The date window is tested only when the key is in the mapping. An unknown key passes and
		// leaves the entry's rate value untouched.
		if (taxRate != null) {
			Date activedate = taxRateId.getDate("activedate");
			Date expdate = taxRateId.getDate("expdate");
			Object taxrate = taxRateId.get("taxrate");
			// The business date must fall within the rate's active and expiry dates, both ends
			// inclusive; a null expiry date leaves the window open-ended.
			if (activedate.compareTo(bizTime) > 0 || (expdate != null && expdate.compareTo(bizTime) < 0)) {
				String errMsg = ResManager.loadKDString("业务日期不在税率生效日期", "ImptValidateHelperCkTaxRateId",
						"scmc-im-business");
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
			// On success, the numeric rate is copied onto the entry's taxrate field.
			entryObj.set("taxrate", taxrate);
		}

		return valResultInfo;
	}

	/**
	 * 校验项目号是否已审核且已启用
	 * 
	 * @param project
	 * @return
	 */
	public static ValidateResult checkProject(DynamicObject project) {
		ValidateResult valResultInfo = new ValidateResult();
		// A missing project passes; a filled one needs status "C" and its enable flag set.
		if (project != null) {
			String status = project.getString("status");
			boolean enable = project.getBoolean("enable");
			if (!"C".equals(status) || !enable) {
				// 编码为%s的项目号未审核或者未启用。
				String proNum = project.getString("number");
				String errMsg = String.format(
						ResManager.loadKDString("编码为%s的项目号未审核或者未启用,请先审核或启用。",
								"ImptValidateHelperCkProject_1", "scmc-im-business"),
						proNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
		}
		return valResultInfo;
	}

	/**
	 * 保质期处理，根据前端交互逻辑处理
	 * 
	 * @param entryObj
	 * @return
	 */
	private static ValidateResult shelflifeHandle(DynamicObject entryObj, Date producedate, Date expirydate,
			DynamicObject materialInfo) {
		ValidateResult valResultInfo = new ValidateResult();

		DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
		String materialNum = materialObj.getString("number");
		String caldirec = materialInfo.getString("caldirection");
		// A blank calculation direction is treated as two-way.
		caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
		if (!caldirec.equals(CalDirectionEnum.CALNONE.getValue())) { // 保质期计算方向!=无
			if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) { // 保质期计算方向==双向
				// Two-way: when both dates were imported, the production date wins and the
				// imported expiry date is overwritten with the computed one.
				if (producedate != null) {
					setDate(entryObj, producedate, valResultInfo, true);
				} else if (expirydate != null) {
					setDate(entryObj, expirydate, valResultInfo, false);
				}
			} else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) { // 保质期计算方向==根据生产日期计算到期日
				// Forward-only derivation happens just when the expiry date is empty, so an
				// imported expiry date is kept and only the order check below applies.
				if (producedate != null && expirydate == null) {
					setDate(entryObj, producedate, valResultInfo, true);
				}
			} else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) { // 保质期计算方向==根据到期日计算生产日期
				// Backward-only derivation happens just when the production date is empty.
				if (expirydate != null && producedate == null) {
					setDate(entryObj, expirydate, valResultInfo, false);
				}
			}
		}
		// Re-reads both dates, because setDate may have written one of them.
		producedate = entryObj.getDate("producedate");
		expirydate = entryObj.getDate("expirydate");
		// 生产日期不能大于到期日期，否则为非法日期范围不符
		if (producedate != null && expirydate != null && producedate.after(expirydate)) {
			// 生产日期不能大于到期日期。
			String errMsg = String.format(ResManager.loadKDString("生产日期不能大于到期日期。",
					"InvBillImptShelflifeDateErr_4", "scmc-im-business"), materialNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

}
