/*
 * Stand-in for the host platform's business-data reader: references of loaded objects filled with
 * the stored objects (see BusinessDataServiceHelper.loadRefence).
 */
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static void loadRefence(Object[] objects, IDataEntityType type) {
        BusinessDataServiceHelper.loadRefence(objects, type);
    }
}
