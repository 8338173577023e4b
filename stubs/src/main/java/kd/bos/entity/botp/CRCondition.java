/*
 * Stand-in for the host platform's conversion-rule condition, as stored in JSON: a formula
 * expression ({"expression": "qty * 2"}) with its display text.
 */
package kd.bos.entity.botp;

public class CRCondition {

    private String expression;

    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
