/*
 * Stand-in for the host platform's conversion data service: reads the table definitions that
 * bill links name (one table per entity, kd.bos.entity.botp.runtime.TableDefine).
 */
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {

    /** The table with this id, or null when no entity's table has it. */
    public TableDefine loadTableDefine(Long tableId) {
        return TableDefine.of(tableId);
    }
}
