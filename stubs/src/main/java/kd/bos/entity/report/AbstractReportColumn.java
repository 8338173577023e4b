/*
 * Stand-in for the host platform's column of a report's list (a plain column or a group).
 */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

    private boolean hide;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
