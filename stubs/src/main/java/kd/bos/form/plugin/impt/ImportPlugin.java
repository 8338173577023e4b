/*
 * Stand-in for the host platform's bill import plug-in: the import engine hands it the bills of
 * an import file, and its save makes and saves the bills of the entity.
 */
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public abstract class ImportPlugin {

    private String billFormId;

    /** The entity the file's bills are imported into. */
    public String getBillFormId() {
        return billFormId;
    }

    /** The engine's call: the bills of a file for an entity, and the log their messages go to. */
    public ApiResult importBills(String billFormId, List<ImportBillData> rowdatas, ImportLogger logger) {
        this.billFormId = billFormId;
        return save(rowdatas, logger);
    }

    protected abstract ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger);
}
