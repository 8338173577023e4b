/*
 * A material-group range filter that also records the group standard the range belongs to, and can
 * tell whether that standard is the preset one.
 */
package kd.scmc.im.report.algox.util;

import kd.scmc.im.report.common.AnalyseReportConst;

/**
 * 物料分组范围列，带分类标准。
 */
public class GroupCol extends FromToCol {
	private long groupStandardId;

	public long getGroupStandardId() {
		return groupStandardId;
	}

	public void setGroupStandardId(long groupStandardId) {
		this.groupStandardId = groupStandardId;
	}

	/** Whether the standard is the default material group standard. */
	public boolean isGroupStandardId() {
		// The constant is unboxed so the comparison is by value; an unset field stays 0, which
		// never equals the preset id.
		return groupStandardId == AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID.longValue();
	}
}
