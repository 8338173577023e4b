/*
 * Stand-in for the host platform's plain report column: the field it shows and its caption.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;

    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    private String fieldType;

    private boolean zeroShow;

    private String measureUnitField;

    public String getFieldType() {
        return fieldType;
    }

    /** The kind of value the column shows ("qty", "text", ...). */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    /** Whether a zero quantity is shown rather than left blank. */
    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public String getMeasureUnitField() {
        return measureUnitField;
    }

    /** The row field holding the unit whose precision the quantity takes. */
    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
