/*
 * Carries a report query's filter settings: chosen orgs, whether the default group standard and a
 * group selection apply, ready-built material group and material filters, material types and aux
 * property ids. It is a serializable value object filled through setters, each of which stores its
 * argument as given, with no check or copy, so a null collection or filter stays null.
 */
package kd.scmc.im.report.algox.util;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 报表查询参数：组织、物料分组、物料、物料类型及辅助属性过滤。
 */
public class RptParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Long> orgs;
	private boolean defStander;
	private boolean selectedGroup;
	/**
	 * A null filter here is what FromToCol.buildFromToFs returns when neither ids nor a from/to
	 * number were chosen.
	 */
	private QFilter materialGroupFs;
	private QFilter materialFs;
	private boolean onlyMaterialIdFs;
	private Set<String> materialtypes;
	private List<Object> auxptyIds;

	public void setOrgs(List<Long> orgs) {
		this.orgs = orgs;
	}

	public void setDefStander(boolean defStander) {
		this.defStander = defStander;
	}

	public void setSelectedGroup(boolean selectedGroup) {
		this.selectedGroup = selectedGroup;
	}

	public void setMaterialGroupFs(QFilter materialGroupFs) {
		this.materialGroupFs = materialGroupFs;
	}

	public void setMaterialFs(QFilter materialFs) {
		this.materialFs = materialFs;
	}

	public void setOnlyMaterialIdFs(boolean onlyMaterialIdFs) {
		this.onlyMaterialIdFs = onlyMaterialIdFs;
	}

	public void setMaterialtypes(Set<String> materialtypes) {
		this.materialtypes = materialtypes;
	}

	public void setAuxptyIds(List<Object> auxptyIds) {
		this.auxptyIds = auxptyIds;
	}
}
