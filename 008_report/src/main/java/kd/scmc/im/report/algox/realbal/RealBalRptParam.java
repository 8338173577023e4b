/*
 * Extends the shared report parameters with a list of warehouse ids, which this class only sets
 * and stores.
 */
package kd.scmc.im.report.algox.realbal;

import java.util.List;

import kd.scmc.im.report.algox.util.RptParam;

/**
 * 即时库存报表查询参数：在通用报表参数上加仓库隔离后的仓库。
 */
public class RealBalRptParam extends RptParam {
	private static final long serialVersionUID = 1L;
	private List<Long> wareHouseIds;

	public void setWareHouseIds(List<Long> wareHouseIds) {
		this.wareHouseIds = wareHouseIds;
	}
}
