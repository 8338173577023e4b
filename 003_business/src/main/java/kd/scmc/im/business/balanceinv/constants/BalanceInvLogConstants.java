/*
 * Key names for the run-log entity, its root fields and its step entry. Status and step-result
 * codes are single letters, and the STATUS_* and STEP_RESULT_* groups both use "A" to "D", so a
 * letter's meaning depends on whether it came from the STATUS or the STEP_RESULT field.
 */
package kd.scmc.im.business.balanceinv.constants;

public class BalanceInvLogConstants {
	public static String ENTITY_NUM = "im_balanceinv_log";
	// 平衡实体根字段
	public static String BALANCE_ORG = "balanceorg";
	public static String SCHEME = "scheme";
	public static String CAL_NUM = "calcnum";
	/**
	 * The executor is stored under the key "creator", not "executor".
	 */
	public static String EXECUTOR = "creator";
	// 取值规则:A-运行中;B-运行成功；C-运行失败；D-用户停止
	public static String STATUS = "status";
	// 运行的日志类型
	public static final String CALC_TYPE = "calctype";
	public static final String IMPL_CLASS = "implclass";
	public static String START_TIME = "starttime";
	public static String END_TIME = "endtime";
	// 执行用时
	public static String TIME_SPAN = "timespan";
	// 平衡实体子单据体字段
	public static String ENTRY_ENTITY = "entryentity";
	public static String CAL_STEP = "calstep";
	public static String PROCESS_DATA = "processdata";
	public static String STEP_TIME_SPAN = "steptimespan";
	public static String STEP_RESULT = "stepresult";
	public static String DETAIL_MSG = "detailmsg";
	/**
	 * Formed by appending "_tag" to DETAIL_MSG; MatchResultConstants builds ERROR_MSG_TAG from
	 * ERROR_MSG the same way.
	 */
	public static String DETAIL_MSG_TAG = "detailmsg_tag";
	public static String STEP_RESULT_A = "A";
	public static String STEP_RESULT_B = "B";
	public static String STEP_RESULT_C = "C";
	public static String STEP_RESULT_D = "D";
	public static String STEP_RESULT_E = "E";
	// 根单据状态
	public static String STATUS_RUNNING = "A";
	public static String STATUS_SUCCESS = "B";

	public static String STATUS_USER_STOP = "D";

	public static String STATUS_FAIL = "C";
	// 执行进度
	public static String PROCESS_RATE = "processrate";

	// 执行机器IP
	public static String EXECUTE_IP = "executeip";

}
