/*
 * Stand-in for the host platform's screen view: its data model, controls, field locks and
 * visibility, the parameter it was opened with, and the messages and forms it shows.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    String getPageId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    /** The view of the page with that id, its plug-ins not called (here the parent view, the only other page). */
    default IFormView getViewNoPlugin(String pageId) {
        return getParentView();
    }

    <T> T getControl(String key);

    /** A service of the view (the client proxy). */
    default Object getService(Class<?> type) {
        // Every type throws here unless an implementation overrides this, unlike the platform,
        // where getService(IClientViewProxy.class) gives the client proxy.
        throw new UnsupportedOperationException(type.getName());
    }

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    /** Shows a base-data form: the parameter as a form parameter. */
    default void showForm(kd.bos.base.BaseShowParameter parameter) {
        showForm(parameter.toFormShowParameter());
    }

    void showLoading(LocaleString message);

    void hideLoading();

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    /** A confirmation of the given type, with no detail, button names or custom value. */
    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, confirmType, callBack, null, null);
    }

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue);

    /** Runs an operation of the screen as its toolbar would: the plug-ins' before/after events and the operation. */
    OperationResult invokeOperation(String operationKey);

    /** As invokeOperation(String), with the option's variables handed to the operation. */
    OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option);

    void returnDataToParent(Object data);

    void close();

    /** Sends the view's pending changes to the client; the stand-in has no client, they are already in the view. */
    default void sendFormAction(IFormView view) {
    }

    /** Shows a message with its details; the stand-in records the message and the details. */
    default void showMessage(String message, String detail, MessageTypes type) {
        showMessage(detail == null || detail.isEmpty() ? message : message + ": " + detail);
    }

    /** Changes properties of a control's metadata on the client (such as its colour "fc"). */
    default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
    }
}
