/*
 * Stand-in for the host platform's operation result: which bills went through, and the messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    private final Map<Object, String> billNos = new LinkedHashMap<>();

    private String message;

    public boolean isSuccess() {
        return allErrorOrValidateInfo.stream().allMatch(info -> info.getLevel() == kd.bos.entity.validate.ErrorLevel.Warning);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public String getMessage() {
        if (message != null) {
            return message;
        }
        return allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /** The validation errors, one result per bill that has any. */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return new kd.bos.entity.validate.ValidateResultCollection(allErrorOrValidateInfo);
    }
}
