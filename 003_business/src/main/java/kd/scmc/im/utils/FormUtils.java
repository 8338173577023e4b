package kd.scmc.im.utils;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单工具: listener registration and operation keys of screen plug-ins.
 */
public class FormUtils {

    /** Registers the plug-in as the F7 listener of each base-data field of its screen that exists. */
    public static void addF7Listener(AbstractFormPlugin plugin, String... keys) {
        // The plug-in must implement BeforeF7SelectListener, or the cast fails at the first
        // base-data field.
        for (String key : keys) {
            Object control = plugin.getView().getControl(key);
            // Keys with no control, or with a control of another kind, are skipped silently.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /** As above for a listener typed otherwise that is a screen plug-in (the caller registers only such). */
    public static void addF7Listener(Object listener, String... keys) {
        // A listener that is not a screen plug-in throws ClassCastException here.
        addF7Listener((AbstractFormPlugin) listener, keys);
    }

    /** The key of the operation about to run. */
    public static String getOpKey(BeforeDoOperationEventArgs args) {
        // The event must come from an operation; any other source fails the cast.
        return ((AbstractOperate) args.getSource()).getOperateKey();
    }
}
