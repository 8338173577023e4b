/*
 * Stand-in for the omni-channel application's delivery service: as the channel application's,
 * on its own delivery records (store entity ocbsoc_deliverrecord).
 */
package kd.bos.standin.service.occ.ocbsoc;

import kd.bos.standin.service.drp.bbc.BBCBosExtendService;

public class OCBSOCBosExtendService extends BBCBosExtendService {

    @Override
    protected String recordEntity() {
        return "ocbsoc_deliverrecord";
    }
}
