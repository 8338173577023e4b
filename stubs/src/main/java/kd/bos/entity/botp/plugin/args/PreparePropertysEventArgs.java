/*
 * Stand-in for the host platform's write-back event asking the plug-in for the target bill's
 * fields it reads.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
