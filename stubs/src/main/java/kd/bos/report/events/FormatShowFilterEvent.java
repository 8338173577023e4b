/*
 * Stand-in for the host platform's event that formats the filter text shown above a report.
 */
package kd.bos.report.events;

public class FormatShowFilterEvent {

    private String formatedFilterString;

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
