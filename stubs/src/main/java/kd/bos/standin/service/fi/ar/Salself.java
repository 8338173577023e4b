/*
 * Stand-in for the receivables application's self-service verification of sales-out bills: as the
 * payables one (fi.ap.Purself), on im_saloutbill, writing ar_verifyrecord.
 */
package kd.bos.standin.service.fi.ar;

import java.util.List;

import kd.bos.standin.service.fi.ap.Purself;

public class Salself extends Purself {

    @Override
    public int autoVerifyById(List<?> blueIds, List<?> redIds) {
        return verify("im_saloutbill", "ar_verifyrecord", blueIds, redIds);
    }
}
