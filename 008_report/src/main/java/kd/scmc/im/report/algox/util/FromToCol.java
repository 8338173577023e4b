package kd.scmc.im.report.algox.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 报表过滤的范围列：【从】的编码、【至】的编码及选中的 id。
 */
public class FromToCol {
	private String noFrom;
	private String noTo;
	/**
	 * Starts empty. A null set through setIds is treated the same as empty.
	 */
	private List<Object> ids = new ArrayList<Object>();

	/**
	 * Chosen ids filter by id; without ids the numbers bound the range (from &gt;=, to &lt;=);
	 * null when nothing is chosen.
	 */
	public QFilter buildFromToFs(String idCol, String noCol) {
		// Chosen ids take precedence, and the numbers are then ignored.
		if (ids != null && !ids.isEmpty()) {
			return new QFilter(idCol, "in", ids);
		}
		QFilter fs = null;
		if (noFrom != null) {
			fs = new QFilter(noCol, ">=", noFrom);
		}
		if (noTo != null) {
			QFilter toFs = new QFilter(noCol, "<=", noTo);
			// With both bounds set the range includes them: noFrom <= number <= noTo.
			fs = fs == null ? toFs : fs.and(toFs);
		}
		return fs;
	}

	public String getNoFrom() {
		return noFrom;
	}

	public void setNoFrom(String noFrom) {
		this.noFrom = noFrom;
	}

	public String getNoTo() {
		return noTo;
	}

	public void setNoTo(String noTo) {
		this.noTo = noTo;
	}

	public List<Object> getIds() {
		return ids;
	}

	public void setIds(List<Object> ids) {
		this.ids = ids;
	}
}
