/*
 * Stand-in for the host platform's licence service. No licence can be had here: every check
 * refuses, and no product version is reported (none that would skip a check).
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** The product version: none is installed here. */
    public static String getProductVersion() {
        return "";
    }

    /** Whether the licence group is held: never here. */
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "No licence for " + group + ": the licence stand-in grants none.");
    }
}
