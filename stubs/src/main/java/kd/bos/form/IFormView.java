/*
 * Stand-in for the host platform's screen view: its data model, field locks and the messages it
 * shows.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showTipNotification(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue);
}
