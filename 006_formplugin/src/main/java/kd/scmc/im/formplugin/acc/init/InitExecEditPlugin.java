/*
 * Runs an inventory initialization action for one inventory organization from a dialog, with no
 * warehouse choice. The org picker only lists orgs that NewInvOrgHelper returns for
 * "im_warehousesetup" and the current app. When new data is created, the org is prefilled from the
 * "orgId" custom parameter. On OK, the "execId" custom parameter and the chosen org go to
 * InitExecHelper.initExecute, and the returned JSON decides whether a success or an error
 * notification is shown.
 */
package kd.scmc.im.formplugin.acc.init;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.InitExecHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class InitExecEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 确定按钮
        this.addClickListeners(new String[] { "btnok" });
        FormUtils.addF7Listener(this, new String[] {"invorg"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The cast assumes the org F7 opens a list form, which is what ListShowParameter
        // describes.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (e.getProperty().getName()) {
            case "invorg":
                // 库存组织
                Object[] orgList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds("im_warehousesetup",
                    this.getView().getFormShowParameter().getAppId());
                // 过滤
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                break;
            default:
                break;
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "orgId" must be present and not an empty string. It is parsed with Long.valueOf on its
        // text, so a non-numeric value throws NumberFormatException.
        if (customParams != null && customParams.get("orgId") != null && !customParams.get("orgId").equals("")) {
            Long orgId = Long.valueOf(customParams.get("orgId").toString());
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            // The org field is filled only when CommonUtils.isNull reports the loaded "bos_org"
            // record as present.
            if (!CommonUtils.isNull(orgObj)) {
                // 创建新数据默认业务组织
                this.getModel().setValue("invorg", orgObj.getPkValue());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Lower-casing with Locale.ENGLISH keeps the key match independent of the server's default
        // locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                // 确认
                // 初始化标识
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Object execId = customParams.get("execId");
                // Without an "execId" parameter the click does nothing and the dialog stays open.
                if (customParams.size() == 0 || customParams.get("execId") == null) {
                    return;
                }
                // 输入组织
                DynamicObject orgdym = (DynamicObject) this.getModel().getValue("invorg");
                // An empty org field is sent as id 0. The cast assumes the org primary key is a
                // Long.
                long orgId = orgdym == null?0:(long)orgdym.getPkValue();
                // 初始化执行
                JSONObject result = InitExecHelper.initExecute(orgId,0,execId.toString());
                // An empty result JSON means there is no message to show, so the method returns
                // without a notification.
                if (result.size() == 0)
                    return;
                if (result.getBoolean("isSuccess")) {
                    this.getView().showSuccessNotification(result.getString("successMessage"));
                } else {
                    this.getView().showErrorNotification(result.getString("errorMessage"));
                }
                break;
            default:
                break;
        }
    }
}
