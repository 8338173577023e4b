/*
 * Stand-in for the host platform's date field control: the dates a user may pick.
 */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;

public class DateEdit extends FieldEdit {

    private Date minDate;

    private Date maxDate;

    private String tips;

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Clears the tip shown at the field: the stand-in shows none at fields. */
    public void hideTips() {
        setTips(null);
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
