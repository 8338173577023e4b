/*
 * Stand-in for the host platform's write-back event after an amount of a target row was committed
 * to its source row: the rule, the target row (and its id), the source field and the amount.
 */
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;

public class AfterCommitAmountEventArgs {

    private final WriteBackRuleElement rule;

    private final DynamicObject targetActiveRow;

    private final BFRowId targetRowId;

    private final String srcFieldKey;

    private final BigDecimal currVal;

    public AfterCommitAmountEventArgs(WriteBackRuleElement rule, DynamicObject targetActiveRow, BFRowId targetRowId,
            String srcFieldKey, BigDecimal currVal) {
        this.rule = rule;
        this.targetActiveRow = targetActiveRow;
        this.targetRowId = targetRowId;
        this.srcFieldKey = srcFieldKey;
        this.currVal = currVal;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    /** The target row in memory, or null when the engine has only its id. */
    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public BFRowId getTargetRowId() {
        return targetRowId;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public BigDecimal getCurrVal() {
        return currVal;
    }
}
