package kd.scmc.im.report.common;

/**
 * 分析报表常量.
 */
public class AnalyseReportConst {

	/** The preset material group standard (物料基本分类标准) that the report filters start with. */
	public static final Long INIT_MATERIALGROUPSTANDARD_ID = 730148448254487552L;
}
