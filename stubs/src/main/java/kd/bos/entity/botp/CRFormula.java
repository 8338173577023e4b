/*
 * Stand-in for the host platform's conversion-rule formula: the base of conditions and formulas
 * (CRCondition).
 */
package kd.bos.entity.botp;

public abstract class CRFormula {
}
