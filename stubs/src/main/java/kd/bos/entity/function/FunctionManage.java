/*
 * Stand-in for the host platform's registry of formula functions: none are registered here.
 */
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    private final Map<String, BOSUDFunction> funcMap = new LinkedHashMap<>();

    public static FunctionManage get() {
        return INSTANCE;
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
