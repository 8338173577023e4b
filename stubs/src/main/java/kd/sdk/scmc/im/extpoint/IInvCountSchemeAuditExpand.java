/*
 * Stand-in for the maker's SDK expand point of the count-scheme audit (point
 * SCMC_IM_INV_COUNTSCHEMEAUDIT): an implementation names scheme fields whose values the count
 * bills made by the audit take.
 */
package kd.sdk.scmc.im.extpoint;

import java.util.Map;

public interface IInvCountSchemeAuditExpand {

    /** Count-scheme field -> count-bill field. */
    Map<String, String> getFieldMap();
}
