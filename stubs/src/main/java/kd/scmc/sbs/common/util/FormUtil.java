/*
 * Stand-in for the supply-chain base application's form helpers: the field-picking page
 * (sbs_colstree, modal) showing a field tree, closing to the given call-back with the nodes picked.
 */
package kd.scmc.sbs.common.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;

public class FormUtil {

    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sbs_colstree");
        parameter.setCustomParam("jsonTree", params.getJsonTree());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }
}
