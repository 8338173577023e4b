/*
 * Declares a handler taking entry rows, selected rows as array and list, success rows and boolean
 * flags.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface ICloseAcctHandler {
	void handle(DynamicObjectCollection entrys, int[] selectedRows, List<Integer> selectedRowsList,
                List<Integer> successRowsList, Map<String, Boolean> params);
}
