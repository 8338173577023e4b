/*
 * Implements the back-flush status update service by passing the entry IDs and entity number
 * unchanged to AutoBackFlushUtils, adding no logic of its own.
 */
package kd.scmc.im.mservice.mdc;

import java.util.List;

import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.mservice.api.mdc.MdcBackFlushUpdateBFStatusService;

public class MdcBackFlushUpdateBFStatusServiceImpl implements MdcBackFlushUpdateBFStatusService {
    @Override
    public void updateBFStatusByEntryId(List<Object> entryIds, String entityNumber) {
        AutoBackFlushUtils.updateBFStatusByEntryId(entryIds, entityNumber);
    }
}
