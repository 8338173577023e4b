package kd.scmc.im.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * 字段工具: questions about the fields of a screen's bill.
 */
public class FieldUtils {

    /** Whether the screen's bill (its header or an entry) has the field. */
    public static boolean isExistField(IDataModel model, String field) {
        // Only the entry named billentry is checked; fields of other entries count as absent.
        return MetaDataHelper.isExistField(model, field) || MetaDataHelper.isExistField(model, "billentry", field);
    }
}
