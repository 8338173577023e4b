/*
 * Stand-in for the host platform's early-warning definition: the data source whose entity the
 * message fields are read against, and the warning's condition form.
 */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnElement {

    private String dataSourceId;

    private String conditionFormId;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getConditionFormId() {
        return conditionFormId;
    }

    public void setConditionFormId(String conditionFormId) {
        this.conditionFormId = conditionFormId;
    }
}
