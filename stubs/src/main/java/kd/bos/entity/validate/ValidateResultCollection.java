/*
 * Stand-in for the host platform's validation results of an operation: the operation result's
 * error messages grouped by bill.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> errors = new ArrayList<>();

    public ValidateResultCollection(List<IOperateInfo> infos) {
        Map<Object, ValidateResult> byBill = new LinkedHashMap<>();
        for (IOperateInfo info : infos) {
            if (info instanceof OperateErrorInfo && info.getLevel() != ErrorLevel.Warning) {
                byBill.computeIfAbsent(info.getPkValue(), k -> new ValidateResult()).getAllErrorInfo().add((OperateErrorInfo) info);
            }
        }
        errors.addAll(byBill.values());
    }

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
