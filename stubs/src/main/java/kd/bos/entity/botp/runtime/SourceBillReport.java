/*
 * Stand-in for the host platform's push report on one source bill that was not (wholly)
 * converted: the bill's message and those of its rows.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

    private final Object billId;

    private final String failMessage;

    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }

    @Override
    public String toString() {
        return billId + ": " + failMessage + linkEntityRowReports;
    }
}
