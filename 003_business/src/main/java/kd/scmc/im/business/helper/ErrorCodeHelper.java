package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 错误码提示: shows a message on the plug-in's screen in the way the show type asks ("tip": a tip
 * notification, "error": an error notification, anything else a message box).
 */
public class ErrorCodeHelper {

    /**
     * Shows the message. The error code, title, detail, level and call-back arguments of the host's
     * message form are accepted and not used by the stand-in's screen.
     */
    public static void showErrorCode(String msg, String errorCode, String showType, Object title, Object detail,
            int level, Object callBackId, Object buttons, Object customValue, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        // Show types are compared case-sensitively; null or any other value gives a message box.
        if ("tip".equals(showType)) {
            view.showTipNotification(msg);
        } else if ("error".equals(showType)) {
            view.showErrorNotification(msg);
        } else {
            view.showMessage(msg);
        }
    }
}
