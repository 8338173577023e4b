/*
 * Stand-in for the host platform's user-defined formula function: a named function a formula may call.
 */
package kd.bos.formula.excel;

public interface UDFunction {

    String getName();

    Object call(Object... params);
}
