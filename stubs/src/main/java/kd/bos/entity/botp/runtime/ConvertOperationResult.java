/*
 * Stand-in for the host platform's push result: the target bills built (unsaved), the reports on
 * the source bills and rows that failed, and the overall message (see ConvertServiceHelper).
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();

    private final List<SourceBillReport> billReports = new ArrayList<>();

    private String message = "";

    public boolean isSuccess() {
        return billReports.isEmpty() && (message == null || message.isEmpty());
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills built, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    /** The target bills, for the push that builds them. */
    public List<DynamicObject> getTargets() {
        return targets;
    }
}
