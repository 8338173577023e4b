/*
 * Stand-in for the host platform's early-warning context: what the warning engine hands a data
 * source and a message compiler, the values of the warning's condition form (field -> value) and
 * the warning being run.
 */
package kd.bos.entity.earlywarn;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.earlywarn.warn.EarlyWarnElement;

public class EarlyWarnContext {

    private Map<String, Object> customConditionDataMap = new LinkedHashMap<>();

    private EarlyWarnElement earlyWarn = new EarlyWarnElement();

    public Map<String, Object> getCustomConditionDataMap() {
        return customConditionDataMap;
    }

    public void setCustomConditionDataMap(Map<String, Object> customConditionDataMap) {
        this.customConditionDataMap = customConditionDataMap;
    }

    public EarlyWarnElement getEarlyWarn() {
        return earlyWarn;
    }

    public void setEarlyWarn(EarlyWarnElement earlyWarn) {
        this.earlyWarn = earlyWarn;
    }
}
