/*
 * Stand-in for the host platform's prepare-properties event: the fields the plug-in asks the
 * operation to load. The stand-in loads whole bills, so the list is only kept.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
