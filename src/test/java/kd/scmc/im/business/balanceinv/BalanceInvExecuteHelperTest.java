package kd.scmc.im.business.balanceinv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

class BalanceInvExecuteHelperTest {

    @Test
    void operationErrorNamesTheBillNumber() {
        OperationResult result = new OperationResult();
        result.getBillNos().put(7L, "ADV-7");
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(7L, "ADV-7", "no warehouse", ErrorLevel.Error));

        String message = BalanceInvExecuteHelper.getBillOperateErrorMsg(result);

        assertTrue(message.contains("单据编码：ADV-7"), message);
    }
}
