/*
 * Stand-in for the host platform's bill-conversion metadata service: the table definition behind
 * a table id of bill links (see TableDefine).
 */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.of(tableId);
    }
}
