/*
 * Stand-in for the host platform's write-back rule: the source and target entities of a link
 * that a write-back runs along.
 */
package kd.bos.entity.botp;

public class WriteBackRuleElement {

    private final String sourceEntityNumber;

    private final String targetEntityNumber;

    public WriteBackRuleElement(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}
