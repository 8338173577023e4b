package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 值改变: writes a value into a screen's model with or without the screen's change handling.
 * While triggerChangeEventLocal holds false, the inventory plug-ins' propertyChanged returns at
 * once.
 */
public class DataChangeHelper {

    /** False while a write is made without change handling; null otherwise. */
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

    /** Sets a header value; with isTriggerChangeEvent false the plug-ins do not react to it. */
    public static void setValue(IDataModel model, String key, Object value, boolean isTriggerChangeEvent) {
        setValue(model, key, value, -1, isTriggerChangeEvent);
    }

    /** Sets a row value (rowIndex -1: header); with isTriggerChangeEvent false the plug-ins do not react to it. */
    public static void setValue(IDataModel model, String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        // The previous flag is saved so nested calls restore it: an inner write inside an outer
        // one without handling leaves the outer setting in place.
        Boolean before = triggerChangeEventLocal.get();
        // With change handling asked for, the flag is not touched, so an outer write without
        // handling still holds.
        if (!isTriggerChangeEvent) {
            triggerChangeEventLocal.set(Boolean.FALSE);
        }
        try {
            if (rowIndex < 0) {
                model.setValue(key, value);
            } else {
                model.setValue(key, value, rowIndex);
            }
        } finally {
            if (before == null) {
                // Removed rather than set to null, so no entry stays on a reused thread.
                triggerChangeEventLocal.remove();
            } else {
                triggerChangeEventLocal.set(before);
            }
        }
    }
}
