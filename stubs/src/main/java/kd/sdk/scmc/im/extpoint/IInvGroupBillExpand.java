/*
 * Stand-in for the maker's SDK expand point of the business-group records (point
 * SCMC_IM_INV_GROUPBILL): an implementation builds the group records (im_bgrecord) of one
 * group setting itself instead of the setting's standard join.
 */
package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IInvGroupBillExpand {

    /** The records for these bills; findQFilters are the other side's filters of the setting. */
    Set<DynamicObject> createGroupRecord(Set<Long> bizBillIds, List<QFilter> findQFilters, boolean isByDestBill);

    /** The id of the group setting (im_bizgroupsetting) that this implementation serves. */
    Long getSettingId();
}
