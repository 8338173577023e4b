package kd.scmc.im.business.helper.logisticsbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出入库物流匹配: an inventory bill row goes with the logistics bill (im_logisticsbill) that ships
 * its source row: a logistics bill for this kind of bill (targetentity) whose entry row carries the
 * same source row (srcbillentryid). The row keeps the logistics bill's number (logisticsbill).
 */
public class LogisticsBillModel {

    private static final LogisticsBillModel INSTANCE = new LogisticsBillModel();

    private LogisticsBillModel() {
    }

    public static LogisticsBillModel getInstance() {
        return INSTANCE;
    }

    /**
     * Matches the rows of the bills that have a source row and no logistics bill yet.
     *
     * @param formId the entity of the bills
     */
    public void matchLogisticsBill(String formId, List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                long srcEntryId = entry.getLong("srcbillentryid");
                // A row without a source row has nothing to match on. A row already matched keeps
                // its number, so running this again does not overwrite it.
                if (srcEntryId == 0L || StringUtils.isNotBlank(entry.getString("logisticsbill"))) {
                    continue;
                }
                // The logistics bill must target this same form, not just carry the same source
                // row.
                QFilter filter = new QFilter("targetentity", "=", formId)
                        .and(new QFilter("billentry.srcbillentryid", "=", srcEntryId));
                // One query per row, loading only billno, the one field copied onto the row.
                DynamicObject logisticsBill = BusinessDataServiceHelper.loadSingle("im_logisticsbill", "billno", filter.toArray());
                if (logisticsBill != null) {
                    // With no match, logisticsbill stays blank, so the row is tried again on the
                    // next run.
                    entry.set("logisticsbill", logisticsBill.getString("billno"));
                }
            }
        }
    }

    /**
     * The fields of the form whose change can change the match: the rows' source row
     * (srcbillentryid), when the form's rows carry it.
     */
    public java.util.Set<String> getKeySet(String formId) {
        // A form whose rows have no srcbillentryid gets an empty set: nothing on it changes the
        // match.
        boolean hasSource = kd.bos.entity.EntityMetadataCache.getDataEntityType(formId).findProperty("srcbillentryid") != null;
        return hasSource ? java.util.Set.of("srcbillentryid") : java.util.Set.of();
    }

    /** Matches the rows of the screen's bill, as {@link #matchLogisticsBill(String, List)}. */
    public void matchLogisticsBill(kd.bos.entity.datamodel.IDataModel model) {
        // The model's entity name serves as the targetentity the logistics bills are filtered by.
        matchLogisticsBill(model.getDataEntityType().getName(), java.util.Collections.singletonList(model.getDataEntity(true)));
    }
}
