/*
 * Stand-in for the host platform's conversion-rule condition, as stored in JSON: a formula
 * expression ({"expression": "qty * 2"}), or a saved filter condition.
 */
package kd.bos.entity.botp;

public class CRCondition extends CRFormula {

    private kd.bos.entity.filter.FilterCondition filterCondition;

    /** The condition as a saved filter (its rows held together), null when given as an expression. */
    public kd.bos.entity.filter.FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(kd.bos.entity.filter.FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
