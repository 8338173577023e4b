/*
 * Runs static checks on imported inventory bill data, each against a bill header, an entry row or
 * a referenced record plus lookup collections the caller has built beforehand. Most methods return
 * a GeneralValResultInfo whose errValResult is set only on failure, so callers test that field
 * rather than the return itself. checkAuxpty instead returns a flag map (isSuccess, isNext,
 * isPBreak, errMsg) and hands numeric values to checkAuxptyByDecimal, which relies on isNumeric.
 * checkTransferCause and checkComment reuse checkLingualismTxtLen with a 255-character limit. The
 * methods share no state, and every message is loaded through ResManager from the scmc-im-business
 * resource project.
 */
package kd.scmc.im.business.helper.impt;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;

/**
 * 根据导入的数据，对数据合法性进行校验
 */
@SuppressWarnings("unused")
@Deprecated
public class ImptValidateHelper {

	/**
	 * 校验多语言文本长度
	 * 
	 * @param txtData   map值：中文、繁体中文、英文
	 * @param limitLen 限制的文本长度
	 * @return true：所有语言都低于限制长度；false：有一个语言文本长度超过限制
	 */
	public static boolean checkLingualismTxtLen(Map<String, String> txtData, int limitLen) {
		// A null or empty map passes. Only the zh_CN, zh_TW and en_US entries are measured, and
		// any other locale key is ignored; for example, with limit 255 a 256-character zh_CN text
		// returns false.
		if (txtData != null && !txtData.isEmpty()) {
			String txtCN = txtData.get("zh_CN");
			String txtTW = txtData.get("zh_TW");
			String txtEN = txtData.get("en_US");
			// A locale that is absent from the map counts as within the limit, so a map holding
			// only en_US is judged on that one text.
			Boolean isTxtCN = txtCN != null && txtCN.length() > limitLen;
			Boolean isTxtTW = txtTW != null && txtTW.length() > limitLen;
			Boolean isTxtEN = txtEN != null && txtEN.length() > limitLen;
			if (isTxtCN || isTxtTW || isTxtEN) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否启用了批号管理
	 * 
	 * @param materialStategyDym
	 * @return true：启用；false：未启用
	 */
	public static boolean isEnableLot(DynamicObject materialStategyDym) {
		// A missing strategy object is treated as "not enabled" rather than as an error, and
		// isEnableShelflifeMgr below follows the same rule.
		if (materialStategyDym == null) {
			return false;
		}
		return materialStategyDym.getBoolean("enablelot");
	}

	/**
	 * 是否启用了保质期管理
	 * 
	 * @param materialStategyDym
	 * @return true：启用；false：未启用
	 */
	public static boolean isEnableShelflifeMgr(DynamicObject materialStategyDym) {
		if (materialStategyDym == null) {
			return false;
		}
		return materialStategyDym.getBoolean("enableshelflifemgr");
	}

	/**
	 * 判断字符串是否是数值（整数、小数）
	 * 
	 * @param inputNum
	 * @return true：是数值；false：不是数值
	 */
	public static boolean isNumeric(String inputNum) {
		// The check works in two steps: the text must parse as a BigDecimal, and BigDecimal's
		// canonical toString must then fit plain digits with an optional sign and fraction. So
		// "+5" becomes "5" and passes, ".5" becomes "0.5" and passes, but "1e3" becomes "1E+3" and
		// fails the pattern.
		Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
		String bigStr = null;
		try {
			// Null or unparseable input throws here, and the catch turns every such exception into
			// false.
			BigDecimal bigDec = new BigDecimal(inputNum);
			bigStr = bigDec.toString();
		} catch (Exception e) {
			return false;
		}
		Matcher isNum = pattern.matcher(bigStr);// matcher是全匹配
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 校验业务部门
	 * 
	 * @param billObj
	 * @param bizDeptIds
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkBizDept(DynamicObject billObj, List<Long> bizDeptIds) {
		// A fresh result object is used, so an untouched errValResult means the department passed.
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		DynamicObject org = billObj.getDynamicObject("org");
		// Without a stock organization the check stops here, because the department message below
		// needs the organization number.
		if (org == null) {
			String errMsg = ResManager
					.loadKDString("\u8bf7\u5f55\u5165\u5e93\u5b58\u7ec4\u7ec7\u3002", "ImptValidateHelperOrgtErr",
							"scmc-im-business", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}
		String orgNum = org.getString("number");
		DynamicObject bizDept = billObj.getDynamicObject("bizdept");
		// The 0L placeholder never reaches contains, since the next condition first requires a
		// non-null department.
		Long bizDeptId = bizDept == null ? 0L : bizDept.getLong("id");
		// A null id list skips the check entirely, while a non-null empty list rejects every
		// department.
		if (bizDept != null && bizDeptIds != null && !bizDeptIds.contains(bizDeptId)) {
			String bizDeptNum = bizDept.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u5e93\u5b58\u7ec4\u7ec7\u4e0b\u4e0d\u5b58\u5728\u4e1a\u52a1\u90e8\u95e8%2$s\u3002",
							"ImptValidateHelperCkDeptErr", "scmc-im-business", new Object[0]),
					orgNum, bizDeptNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验移动原因
	 * 
	 * @param transfercauseData
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkTransferCause(Map<String, String> transfercauseData) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// This delegates to the multilingual length check with a 255-character limit per language.
		if (!checkLingualismTxtLen(transfercauseData, 255)) {
			String errMsg = String.format(ResManager.loadKDString("\u79fb\u52a8\u539f\u56e0\u5185\u5bb9\u4e0d\u80fd\u8d85\u8fc7255\u4e2a\u5b57\u7b26\u3002",
					"ImptValidateHelperCkTransferCauseErr", "scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验币别
	 * 
	 * @param currency
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkCurrency(DynamicObject currency) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// The currency must be non-null, because the enable flag is read on it directly.
		if (!currency.getBoolean("enable")) {
			String currencyNum = currency.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("\u5e01\u522b%s\u4e0d\u53ef\u7528\u3002", "ImptValidateHelperCurrencyErr",
							"scmc-im-business", new Object[0]),
					currencyNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验单价，控制范围为[0<=单价<999999999999]
	 * 
	 * @param price
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkPrice(BigDecimal price) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// The allowed range is zero inclusive up to 999999999999 exclusive: 999999999998.99
		// passes, while 999999999999 and -0.01 both fail. The price must be non-null for
		// compareTo.
		BigDecimal maxValue = new BigDecimal("999999999999");
		if (maxValue.compareTo(price) <= 0 || BigDecimal.ZERO.compareTo(price) > 0) {
			String errMsg = ResManager.loadKDString("\u8bf7\u8f93\u5165\u53d6\u503c\u8303\u56f4\u4e3a\u30100<=\u4ef7\u683c<=9999999999999\u3011\u7684\u5355\u4ef7",
					"ImptValidateHelperCkPriceErr", "scmc-im-business", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验辅助属性
	 * 
	 * @param entryObj
	 * @param proKeyToAuxInfo
	 * @param materialToAuxptySize
	 * @param materialToAuxSetup
	 * @return 校验结果，isSuccess为false时校验失败
	 */		
	public static Map<String, Object> checkAuxpty(DynamicObject entryObj, Map<String, Object> proKeyToAuxInfo,
			Map<Long, Integer> materialToAuxptySize, Map<Long, List<Map<String, Object>>> materialToAuxSetup) {
		// {isSuccess=false|true, isNext=true|false, isPBreak=true|false, errMsg=错误信息}
		Map<String, Object> checkResult = new HashMap<>();
		// The entry's material field holds a record whose masterid reference is the material
		// itself, and both levels must be non-null.
		DynamicObject materialStategy = entryObj.getDynamicObject("material");
		DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
		boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
		// Validation runs only when the material uses auxiliary properties and proKeyToAuxInfo is
		// non-empty; otherwise the method falls through to the success result.
		if (isuseauxpty && !proKeyToAuxInfo.isEmpty()) {
			Long materialId = materialObj.getLong("id");
			String materialNum = materialObj.getString("number");
			DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
			// The auxpty value is JSON text keyed by flexfield, and the auxpty record must exist
			// whenever this branch runs.
			String auxValue = auxpty.getString("value");
			try {
				Map<String, Object> imptAuxData = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
				int imptAuxSize = imptAuxData.size();
				// The size map must contain this material, because unboxing a missing entry into
				// int throws.
				int auxSizeOfMt = materialToAuxptySize.get(materialId);
				// The imported key count must equal the material's configured count. This failure
				// sets isPBreak false, unlike the failures built by getCheckAuxErrResult, which
				// set it true.
				if (imptAuxSize != auxSizeOfMt) {
					String errMsg = String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u7269\u6599\u542f\u7528\u4e86\u8f85\u52a9\u5c5e\u6027\uff0c\u8bf7\u586b\u5199\u5b8c\u6574\u7684\u8f85\u52a9\u5c5e\u6027\u503c\u3002",
							"ImptValidateHelperCkAuxptyErr", "scmc-im-business", new Object[0]), materialNum);
					checkResult.put("isSuccess", false);
					checkResult.put("isNext", true);
					checkResult.put("isPBreak", false);
					checkResult.put("errMsg", errMsg);
					return checkResult;
				}
				// Each setup map describes one property: valType, valueType, flexfield, auxptyName
				// and istrim, plus minValue, maxValue, precision and scale for decimals and length
				// for varchar.
				List<Map<String, Object>> auxSetupList = materialToAuxSetup.get(materialId);
				if (auxSetupList != null && !auxSetupList.isEmpty()) {
					for (Map<String, Object> auxSetup : auxSetupList) {
						String valType = String.valueOf(auxSetup.get("valType"));
						String valueType = String.valueOf(auxSetup.get("valueType"));
						String flexfield = String.valueOf(auxSetup.get("flexfield"));
						// A flexfield missing from the imported data becomes the four-character
						// text "null" through String.valueOf, so it counts as non-empty in the
						// checks below.
						String txtVal = String.valueOf(imptAuxData.get(flexfield));
						//--------------------------------------------------
						// 辅助属性字段被修改过后，提示错误让重新引入
						//--------------------------------------------------
						if ("3".equals(valueType) && StringUtils.isNotEmpty(txtVal)
								&& txtVal.contains("importprop=")) {
							String errMsg = String.format(ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u5df2\u66f4\u65b0\uff0c\u8bf7\u4e0b\u8f7d\u6700\u65b0\u7684\u5f15\u5165\u6a21\u677f\u91cd\u65b0\u5f15\u5165\u3002",
									"ImptValidateHelperCkAuxptyUpdErr", "scmc-im-business", new Object[0]));
							return getCheckAuxErrResult(errMsg);
						}
						String auxptyName = String.valueOf(auxSetup.get("auxptyName"));
						// istrim must be present as a Boolean, since the cast unboxes it. Trimming
						// happens before the type checks, so the numeric and length checks see the
						// trimmed text.
						boolean istrim = (boolean) auxSetup.get("istrim");
						if (istrim && StringUtils.isNotEmpty(txtVal)) {
							txtVal = txtVal.trim();
						}
						if ("decimal".equals(valType) && StringUtils.isNotEmpty(txtVal)) {
							// An empty returned map means the value passed. Reassigning
							// checkResult is harmless, because the success flags are written into
							// whatever map it holds after the loop.
							checkResult  = checkAuxptyByDecimal(materialNum, auxSetup, txtVal, auxptyName);
							if (!checkResult.isEmpty()) {
								return checkResult;
							}
						} else if ("varchar".equals(valType) && StringUtils.isNotEmpty(txtVal)) {
							Object length = auxSetup.get("length");
							// A length of 0 means no limit. For example, with length 10 an
							// 11-character value fails, while a 10-character value passes.
							if (length != null && txtVal.length() > (int) length && (int) length != 0) {
								String errMsg = String.format(ResManager
										.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u7269\u6599\u7684\u540d\u79f0\u4e3a\u3010%2$s\u3011\u7684\u8f85\u52a9\u5c5e\u6027\u5b57\u7b26\u5927\u5c0f\u8d85\u8fc7\u503c\u6700\u5927\u957f\u5ea6\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
												"ImptValidateHelperCkAuxptyLenErr", "scmc-im-business", new Object[0]),
										materialNum, auxptyName);
								return getCheckAuxErrResult(errMsg);
							}
						}
					}
				}
			} catch (IOException e) {
				// A JSON parse failure is rethrown as a business exception carrying the parser's
				// message, instead of being reported through the flag map.
				throw new KDBizException(
						String.format(ResManager.loadKDString("\u89e3\u6790\u8f85\u52a9\u5c5e\u6027\u503c\u5f02\u5e38\uff1a%s",
								"ImptValidateHelperAuxptyParseErr", "scmc-im-business", new Object[0]),
								e.getMessage()));
			}
		}
		// This success result is returned both when every property passes and when validation was
		// skipped at the entry condition.
		checkResult.put("isSuccess", true);
		checkResult.put("isNext", false);
		checkResult.put("isPBreak", false);
		return checkResult;
	}

	/**
	 * 校验数字类型的辅助属性值
	 * 
	 * @param materialNum
	 * @param auxSetup
	 * @param txtVal
	 * @param auxptyName
	 * @return 校验通过时为空，否则为错误结果
	 */
	private static Map<String, Object> checkAuxptyByDecimal(String materialNum, Map<String, Object> auxSetup, String txtVal,
			String auxptyName) {
		// The numeric test comes first, so the BigDecimal construction below cannot fail on this
		// text.
		if (!isNumeric(txtVal)) {
			String errMsg = String.format(
					ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u7269\u6599\u7684\u540d\u79f0\u4e3a\u3010%2$s\u3011\u7684\u8f85\u52a9\u5c5e\u6027\u503c\u4e0d\u662f\u6570\u5b57\u7c7b\u578b\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
							"ImptValidateHelperCkAuxptyNumErr", "scmc-im-business", new Object[0]),
					materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}
		BigDecimal inputDec = new BigDecimal(txtVal);
		// minValue and maxValue must be stored as Double in the setup map for these casts to
		// succeed. Converting through BigDecimal.valueOf compares against the double's shortest
		// decimal form.
		Double minValue = (Double) auxSetup.get("minValue");
		BigDecimal decMinVal = BigDecimal.valueOf(minValue);
		// For example, with minValue 1.5 an input of "1.49" fails here, and "1.5" passes.
		if (inputDec.compareTo(decMinVal) < 0) {
			String errMsg = String.format(
					ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u7269\u6599\u7684\u540d\u79f0\u4e3a\u3010%2$s\u3011\u7684\u8f85\u52a9\u5c5e\u6027\u503c\u4e0d\u80fd\u5c0f\u4e8e\u8bbe\u7f6e\u7684\u6700\u5c0f\u503c\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
							"ImptValidateHelperCkAuxptyMinErr", "scmc-im-business", new Object[0]),
					materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}
		Double maxValue = (Double) auxSetup.get("maxValue");
		BigDecimal decMaxVal = BigDecimal.valueOf(maxValue);
		if (inputDec.compareTo(decMaxVal) > 0) {
			String errMsg = String.format(
					ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u7269\u6599\u7684\u540d\u79f0\u4e3a\u3010%2$s\u3011\u7684\u8f85\u52a9\u5c5e\u6027\u503c\u4e0d\u80fd\u5927\u4e8e\u8bbe\u7f6e\u7684\u6700\u5927\u503c\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
							"ImptValidateHelperCkAuxptyMaxErr", "scmc-im-business", new Object[0]),
					materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}
		// 自定义的整体精度
		int precision = (int) auxSetup.get("precision");
		int scale = (int) auxSetup.get("scale");
		// The raw text is measured rather than inputDec, so leading zeros and the sign take up
		// precision.
		if ((txtVal).contains(".")) {
			int dotIndex = txtVal.indexOf(".");
			String integers = txtVal.substring(0, dotIndex);
			if (integers.length() > precision) {
				String errMsg = String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u7269\u6599\u7684\u540d\u79f0\u4e3a\u3010%2$s\u3011\u7684\u8f85\u52a9\u5c5e\u6027\u503c\u4e0e\u6574\u4f53\u7cbe\u5ea6\u4e0d\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
						"ImptValidateHelperCkAuxptyPreciErr", "scmc-im-business", new Object[0]), materialNum, auxptyName);
				return getCheckAuxErrResult(errMsg);
			}
		} else {
			if (txtVal.length() > precision) {
				String errMsg = String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u7269\u6599\u7684\u540d\u79f0\u4e3a\u3010%2$s\u3011\u7684\u8f85\u52a9\u5c5e\u6027\u503c\u4e0e\u6574\u4f53\u7cbe\u5ea6\u4e0d\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
						"ImptValidateHelperCkAuxptyPreciErr", "scmc-im-business", new Object[0]), materialNum, auxptyName);
				return getCheckAuxErrResult(errMsg);
			}
		}
		// 小数位数不能超过设置的精度
		if (inputDec.compareTo(inputDec.setScale(scale, RoundingMode.DOWN)) != 0) {
			String errMsg = String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u7269\u6599\u7684\u540d\u79f0\u4e3a\u3010%2$s\u3011\u7684\u8f85\u52a9\u5c5e\u6027\u503c\u4e0e\u6574\u4f53\u7cbe\u5ea6\u4e0d\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
					"ImptValidateHelperCkAuxptyPreciErr", "scmc-im-business", new Object[0]), materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}
		// An empty map tells checkAuxpty the value is valid, so it continues with the next
		// property.
		return new HashMap<>();
	}

	/**
	 * Builds the failure result used for per-property errors, with isPBreak true, which sets these
	 * apart from the size-mismatch failure built inline in checkAuxpty.
	 */
	private static Map<String, Object> getCheckAuxErrResult(String errMsg) {
		Map<String, Object> checkResult = new HashMap<>();
		checkResult.put("isSuccess", false);
		checkResult.put("isNext", true);
		checkResult.put("isPBreak", true);
		checkResult.put("errMsg", errMsg);
		return checkResult;
	}

	/**
	 * 校验数量，数量和辅助数量都不能超过999999999999
	 * 
	 * @param qty
	 * @param qtyunit2nd
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
		// Only an upper bound is checked here, and unlike checkPrice the bound itself is allowed:
		// 999999999999 passes, while 999999999999.01 fails. Both quantities must be non-null.
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		BigDecimal maxValue = new BigDecimal("999999999999");
		if (maxValue.compareTo(qty) < 0) {
			String errMsg = String.format(
					ResManager.loadKDString("\u8bf7\u8f93\u5165\u53d6\u503c\u8303\u56f4\u4e3a\u30100<=\u6570\u91cf<=9999999999999\u3011\u7684\u6570\u91cf",
							"ImptValidateHelperCkQtyErr", "scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
			// The first failure returns at once, so the auxiliary quantity is checked only when
			// the main quantity is within range.
			return valResultInfo;
		}
		if (maxValue.compareTo(qtyunit2nd) < 0) {
			String errMsg = String.format(
					ResManager.loadKDString("\u8bf7\u8f93\u5165\u53d6\u503c\u8303\u56f4\u4e3a\u30100<=\u8f85\u52a9\u6570\u91cf<=9999999999999\u3011\u7684\u8f85\u52a9\u6570\u91cf",
							"ImptValidateHelperCkQty2ndErr", "scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 检查物料是否与此计量单位维护了换算率
	 * 
	 * @param fixedConvUnits
	 * @param unitId
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkUnit(Set<Long> fixedConvUnits, Long unitId) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// A null or empty set rejects every unit, so callers must supply the material's fixed
		// conversion units.
		if (fixedConvUnits == null || fixedConvUnits.isEmpty() || !fixedConvUnits.contains(unitId)) {
			String errMsg = String.format(
					ResManager.loadKDString("\u8ba1\u91cf\u5355\u4f4d\u5fc5\u987b\u4e0e\u57fa\u672c\u5355\u4f4d\u6709\u56fa\u5b9a\u6362\u7b97\u5173\u7cfb\u3002",
							"ImptValidateHelperCkUnitErr", "scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验仓位输入的是否正确
	 * 
	 * @param entryObj
	 * @param warehouse
	 * @param outLocation
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkLocation(DynamicObject entryObj, DynamicObject warehouse, String outLocation) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		if (warehouse == null) {
			// A missing warehouse passes, because location rules depend on the warehouse.
			return valResultInfo;
		}
		boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
		// outLocation is the entry field path that holds the location id, passed in so one method
		// can serve different location fields.
		Long locationId = entryObj.getLong(outLocation);
		String warehouseNum = warehouse.getString("number");
		// A null or zero id means no location was entered, and the row passes.
		if (locationId != null && !locationId.equals(0L)) {
			// A warehouse without location management rejects any entered location before the
			// membership lookup runs.
			if (!isOpenlocation) {
				String errMsg = String.format(ResManager.loadKDString("\u4ed3\u5e93%1$s\u672a\u542f\u7528\u4ed3\u4f4d\u7ba1\u7406,\u8bf7\u68c0\u67e5\u540e\u91cd\u65b0\u5f15\u5165\u3002",
						"ImptValidateHelperCkLocatErr_2", "scmc-im-business", new Object[0]), warehouseNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
			Long warehouseId = (Long) warehouse.getPkValue();
			// Membership is resolved by WarehouseHelper from the warehouse primary key, which must
			// be a Long for the cast above.
			boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
			if (!isContains) {
				// The message needs the location number, derived from the id path; for example,
				// "location.id" becomes "location.number", and a path without ".id" just gets
				// ".number" appended.
				String locationNum = entryObj.getString(outLocation.replaceFirst("\\.id$", "") + ".number");
				String errMsg = String.format(ResManager.loadKDString("\u4ed3\u4f4d%1$s\u4e0e\u7f16\u7801\u4e3a%2$s\u7684\u4ed3\u5e93\u4e0d\u5339\u914d\u3002",
						"ImptValidateHelperCkLocatErr_2", "scmc-im-business", new Object[0]), locationNum, warehouseNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}
		return valResultInfo;
	}

	/**
	 * 校验库存类型是否可用
	 * 
	 * @param invType
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkInvType(DynamicObject invType) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// A null inventory type passes, and only a present but disabled type fails.
		if (invType != null) {
			boolean isEnableType = invType.getBoolean("enable");
			String invTypeNum = invType.getString("number");
			if (!isEnableType) {
				String errMsg = String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u5e93\u5b58\u7c7b\u578b\u4e0d\u53ef\u7528\u3002",
						"ImptValidateHelperCkInvTypeErr", "scmc-im-business", new Object[0]), invTypeNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}
		return valResultInfo;
	}

	/**
	 * 校验库存状态是否可用
	 * 
	 * @param invStatus
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkInvStatus(DynamicObject invStatus) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// As with inventory types, a null status passes, and only a present but disabled one is
		// rejected.
		if (invStatus != null) {
			boolean isEnableStatus = invStatus.getBoolean("enable");
			String invStatusNum = invStatus.getString("number");
			if (!isEnableStatus) {
				String errMsg = String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u5e93\u5b58\u72b6\u6001\u4e0d\u53ef\u7528\u3002",
						"ImptValidateHelperCkInvStatusErr", "scmc-im-business", new Object[0]), invStatusNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}
		return valResultInfo;
	}

	/**
	 * 校验货主
	 * 
	 * @param billObj
	 * @param ownerType
	 * @param owner
	 * @param reqOrg
	 * @param org
	 * @param accountOwners
	 * @param billType
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkOwner(DynamicObject billObj, String ownerType, DynamicObject owner,
			DynamicObject reqOrg, DynamicObject org, List<Object> accountOwners, String billType) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// Only owners of type bos_org are checked, and any other owner type, or a null owner,
		// passes.
		if ("bos_org".equals(ownerType) && owner != null) {
			Object ownerId = owner.getPkValue();
			String ownerNum = owner.getString("number");
			// org must be non-null by this point, because its number is read before the bill-type
			// branch.
			String orgNum = org.getString("number");
			// For purchase inbound bills, the owner must be the company returned by
			// OrgUnitServiceHelper.getCompanyByOrg for the stock organization.
			if ("im_purinbill".equals(billType)) {//采购入库单
				Map<String, Object> orgMap = new HashMap<>(16);
				if (org != null) {
					orgMap = OrgUnitServiceHelper.getCompanyByOrg((Long) (org.getPkValue()), false, true);
				}
				// A null company lookup result is reported with the same owner message as a
				// mismatch.
				if (orgMap == null) {
					String errMsg = String.format(
							ResManager.loadKDString("\u5e93\u5b58\u7ec4\u7ec7%1$s\u4e0b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%2$s\u7684\u6838\u7b97\u7ec4\u7ec7\u7c7b\u578b\u8d27\u4e3b\uff0c\u8bf7\u68c0\u67e5\u8be5\u8d27\u4e3b\u6570\u636e\u3002",
									"ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
							orgNum, ownerNum);
					valResultInfo.setErrValResult(errMsg);
				}else{
					// equals on the boxed primary key requires that the id stored in the company
					// map has the same type as the owner's key, or the check fails.
					if (!owner.getPkValue().equals(orgMap.get("id"))) {
						String errMsg = String.format(ResManager.loadKDString("\u5e93\u5b58\u7ec4\u7ec7%1$s\u4e0b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%2$s\u7684\u6838\u7b97\u7ec4\u7ec7\u7c7b\u578b\u8d27\u4e3b\uff0c\u8bf7\u68c0\u67e5\u8be5\u8d27\u4e3b\u6570\u636e\u3002",
										"ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
										orgNum, ownerNum);
						valResultInfo.setErrValResult(errMsg);
					}
				}			
			} else {//其他类型的单据
				// For other bill types, the owner passes if it is in accountOwners or its number
				// equals the organization's. For example, with organization number "A01", an owner
				// numbered "A01" passes even when the list is empty.
				if ((accountOwners == null || accountOwners.isEmpty() || !accountOwners.contains(ownerId))
						&& !orgNum.equals(ownerNum)) {
					String errMsg = String.format(ResManager.loadKDString("\u5e93\u5b58\u7ec4\u7ec7%1$s\u4e0b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%2$s\u7684\u6838\u7b97\u7ec4\u7ec7\u7c7b\u578b\u8d27\u4e3b\uff0c\u8bf7\u68c0\u67e5\u8be5\u8d27\u4e3b\u6570\u636e\u3002",
								"ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
							orgNum, ownerNum);
					valResultInfo.setErrValResult(errMsg);
				}
			}
		}
		return valResultInfo;
	}

	/**
	 * 校验需求组织
	 * 
	 * @param billObj
	 * @param reqOrg
	 * @param bosOrgs
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkReqOrg(DynamicObject billObj, DynamicObject reqOrg, Set<Long> bosOrgs) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// The bill's organization, reqOrg and bosOrgs must all be non-null, since each is
		// dereferenced directly.
		DynamicObject org = billObj.getDynamicObject("org");
		Long orgId = org.getLong("id");
		Long reqOrgId = reqOrg.getLong("id");
		String reqNum = reqOrg.getString("number");
		// The check passes when either the demand organization or the stock organization is in the
		// business-unit set, so it fails only when both are missing.
		if (!bosOrgs.contains(reqOrgId) && !bosOrgs.contains(orgId)) {
			String errMsg = String.format(
					ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u9700\u6c42\u7ec4\u7ec7\u4e0d\u5b58\u5728\uff0c\u8bf7\u8f93\u5165\u4e1a\u52a1\u5355\u5143\u8303\u56f4\u5185\u7684\u9700\u6c42\u7ec4\u7ec7\u3002",
							"ImptValidateHelperCkReqOrgErr", "scmc-im-business", new Object[0]), reqNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验业务类型
	 * 
	 * @param bizTypeIds
	 * @param bizType
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkBizType(Set<Long> bizTypeIds, DynamicObject bizType) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// A missing business type passes, but a present one requires a non-null id set.
		if (bizType == null) {
			return valResultInfo;
		}
		Long bizTypeId = bizType.getLong("id");
		if (!bizTypeIds.contains(bizTypeId)) {
			String bizTypeNum = bizType.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("\u4e1a\u52a1\u7c7b\u578b%s\u4e0e\u5355\u636e\u4e0d\u5339\u914d\u6216\u7981\u7528\u3002",
							"ImptValidateHelperCkBizTypeErr", "scmc-im-business", new Object[0]), bizTypeNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验备注
	 * 
	 * @param commentData
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkComment(Map<String, String> commentData) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// Reuses the multilingual length check with the same 255-character limit as transfer
		// causes.
		if (!checkLingualismTxtLen(commentData, 255)) {
			String errMsg = String
					.format(ResManager.loadKDString("\u5907\u6ce8\u5185\u5bb9\u4e0d\u80fd\u8d85\u8fc7255\u4e2a\u5b57\u7b26\u3002",
							"ImptValidateHelperCkCommentErr", "scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验库管部门是否属于该库存组织
	 * 
	 * @param billObj
	 * @param deptIds
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkDept(DynamicObject billObj, List<Long> deptIds) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		DynamicObject org = billObj.getDynamicObject("org");
		// Unlike checkBizDept, a missing organization does not fail here, and only leaves the
		// organization number empty in the message.
		String orgNum = org == null ? "" : org.getString("number");
		DynamicObject dept = billObj.getDynamicObject("dept");
		Long deptId = dept == null ? 0L : dept.getLong("id");
		// A null id list skips the check, while an empty list rejects any department.
		if (dept != null && deptIds != null && !deptIds.contains(deptId)) {
			String deptNum = dept.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u5e93\u5b58\u7ec4\u7ec7\u4e0b\u4e0d\u5b58\u5728\u5e93\u7ba1\u90e8\u95e8%2$s\u3002",
							"ImptValidateHelperCkDeptErr", "scmc-im-business", new Object[0]),
					orgNum, deptNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验客户是否属于这个库存组织
	 * 
	 * @param billObj
	 * @param customers
	 * @return 如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkCustomer(DynamicObject billObj, Set<Long> customers) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		DynamicObject org = billObj.getDynamicObject("org");
		// The organization must be non-null here, and customers must be non-null whenever a
		// customer is set.
		String orgNum = org.getString("number");
		DynamicObject customer = billObj.getDynamicObject("customer");
		Long customerId = customer == null ? 0L : customer.getLong("id");
		if (customer != null && !customers.contains(customerId)) {
			String customerNum = customer.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u5e93\u5b58\u7ec4\u7ec7\u4e0b\u4e0d\u5b58\u5728\u5ba2\u6237%2$s\u3002",
							"ImptValidateHelperCkCustomerErr", "scmc-im-business", new Object[0]),
					orgNum, customerNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * 校验库存事务是否有效
	 * 
	 * @param invscheme
	 * @param invschemes
	 * @return
	 * 	如果errValResult有值，则校验失败
	 */
	public static GeneralValResultInfo checkInvschemes(DynamicObject invscheme, List<Long> invschemes) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// A missing inventory scheme always fails, in contrast with most checks in this class,
		// which let null references pass.
		if (invscheme == null) {
			String errMsg = String.format(
					ResManager.loadKDString("\u5e93\u5b58\u4e8b\u52a1\u4e0d\u80fd\u4e3a\u7a7a\u3002",
							"ImptValidateHelperCkInvschemeEmpty", "scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
		} else {
			Long invschemeId = invscheme.getLong("id");
			// A null or empty allowed list accepts any scheme, unlike checkUnit, where an empty
			// set rejects everything.
			if (invschemes != null && !invschemes.isEmpty() && !invschemes.contains(invschemeId)) {
				String invschemeNum = invscheme.getString("number");
				String errMsg = String.format(
						ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u5e93\u5b58\u4e8b\u52a1\u4e0e\u5355\u636e\u7684\u4e1a\u52a1\u7c7b\u578b\u4e0d\u5339\u914d\u6216\u7981\u7528\uff0c\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5e93\u5b58\u4e8b\u52a1\u3002",
								"ImptValidateHelperCkInvschemeErr", "scmc-im-business", new Object[0]),
						invschemeNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}
		return valResultInfo;
	}
}
