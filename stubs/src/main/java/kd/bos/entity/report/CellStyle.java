/*
 * Stand-in for the host platform's style of one cell of a grid: the field, the row and the colour
 * of its text.
 */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class CellStyle {

    private String fieldKey;

    private int row;

    private String foreColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The style as printed: {row, field, foreColor}. */
    public Map<String, Object> toMap() {
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("row", row);
        style.put("field", fieldKey);
        style.put("foreColor", foreColor);
        return style;
    }
}
