/*
 * String keys and codes for balance-inventory API calls, written in camelCase unlike the
 * lower-case entity field keys in the sibling classes. Each is a compile-time constant, so callers
 * keep an inlined copy and must be rebuilt when a value changes.
 */
package kd.scmc.im.business.balanceinv.constants;

public class ApiConstants {

	public static final String CLASSTYPE = "classtype";

	public static final String SELF_PUR = "2";// 表示物料属性

	public static final String IS_MAL = "isMal";

	public static final String MAL_TRUE = "1";

	/**
	 * Holds the text "true", not a boolean, so it only matches when compared as a string.
	 */
	public static final String GATHER_PATH_TRUE = "true";

	public static final String BASE_DATA_TYPE = "baseDataType";

	public static final String BASE_DATA_TYPE_MAT = "2";

	public static final String ORG_ID = "orgId";

	public static final String BASE_DATA_ID = "baseDataId";

	public static final String BIZ_TYPE = "bizType";

	public static final String BIZ_TYPE_2 = "2";

	public static final String BIZ_TYPE_3 = "3";

	// 以下为匹配路径所需常量
	public static final String BILL_ID = "billId";

	public static final String ORG = "org";

	public static final String KIND = "kind";

	public static final String MATERIAL = "material";

	public static final String UNIQUE_KEY = "uniqueKey";

	public static final String VALUE = "value";

	public static final String SUCCESS = "success";

	public static final String DATA = "data";

}
