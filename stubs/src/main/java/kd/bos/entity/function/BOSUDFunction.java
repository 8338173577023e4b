/*
 * Stand-in for the host platform's registered formula function.
 */
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction {
}
