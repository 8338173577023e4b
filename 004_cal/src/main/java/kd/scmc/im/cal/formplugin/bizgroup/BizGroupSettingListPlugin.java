/*
 * List plugin for business group settings that turns toolbar clicks into background jobs and
 * guards copying. Manual create opens a modal dialog; its close callback, matched by the id
 * "manualcreate", dispatches a realtime job with the map the dialog returns. The upgrade button
 * first asks for confirmation, and only confirmCallBack, matched by "bar_updatebiz", dispatches
 * the upgrade job. Both buttons are visible only in debug model, and copy is refused unless the
 * selected setting's group type is "A".
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.cal.common.helper.CalDebugModelHelper;

/**
 *
 * 业务成组关系的列表页面插件
 *
 */
public class BizGroupSettingListPlugin extends AbstractListPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering on "_toolbar_" is what routes the toolbar item clicks into beforeItemClick
        // below.
        this.addItemClickListeners("_toolbar_");// 注册on_click事件。

        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (CalDebugModelHelper.isDebugModel()) {
            // Both job-dispatching buttons are shown only in debug model and hidden otherwise.
            this.getView().setVisible(true, "manualcreate", "bar_updatebiz");
        } else {
            this.getView().setVisible(false, "manualcreate", "bar_updatebiz");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();

        if ("manualcreate".equals(key)) {
            // 手工生成按钮
            this.clickManualCreate();
        } else if ("bar_updatebiz".equals(key)) {
            // 成组关系升级按钮
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_updatebiz", this);
            // Only the confirmation is shown here; the upgrade job is dispatched later in
            // confirmCallBack when the user confirms.
            this.getView().showConfirm(
                    ResManager.loadKDString(
                            "目前灰度测试中，未正式上线，可能会严重影响出库核算正确性，需要谨慎操作！如果已经和研发人员确认升级请点击'确定'，否则点击'取消'退出升级。",
                            "BizGroupSettingListPlugin_0", "scmc-im-cal", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if ("tblcopy".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no rows selected the method returns without checking the group type.
            if (selectedRows.isEmpty()) {
                return;
            }
            String COPY_GROUP_TYPE = "A";
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // queryOne returns a single row for the "in" filter, and the grouptype of that row is
            // what gets compared.
            DynamicObject info = QueryServiceHelper.queryOne("im_bizgroupsetting", "grouptype",
                    new QFilter("id", "in", ids).toArray());
            if (!(COPY_GROUP_TYPE.equals(info.getString("grouptype")))) {
                // Throwing from beforeItemClick stops the copy and shows the message; for example
                // a grouptype other than "A" ends here.
                throw new KDBizException(
                        ResManager.loadKDString("成组类型=“一单双方向”或者“冲销”不允许复制", "BizGroupSettingPlugin_3",
                                "scmc-im-cal", new Object[0]));
            }
        }
    }

    /**
     * 点击手工生成成组关系 （立即）
     */
    private void clickManualCreate() {
        // 仅限内部人员使用，特殊单据生成成组关系
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_billgroupstartdate");
        // The custom parameter showentity="true" is passed to the dialog, and the "manualcreate"
        // callback sends its return data to closedCallBack.
        showParameter.getCustomParams().put("showentity", "true");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "manualcreate");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * dialog关闭回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取返回的信息
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if ("manualcreate".equals(sourceFldKey)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // A null or empty map, such as when the dialog is closed with nothing returned,
            // dispatches no job.
            if ((returnMap == null || returnMap.isEmpty())) {
                return;
            }
            JobInfo job = new JobInfo();
            // The job name holds the map's text cut to at most 128 characters: a 300-character map
            // string keeps its first 128, while a 50-character one is kept whole.
            String content = String.format(
                    ResManager.loadKDString("存货核算单据成组关系-手工生成成组关系,单据业务日期:%1$s", "BizGroupSettingListPlugin_1",
                            "scmc-im-cal", new Object[0]),
                    returnMap.toString().substring(0, Math.min(128, returnMap.toString().length()))); // 日志名称
            job.setName(content);
            job.setTaskDefineId("2TEENXPOQMPO");// 对应的任务计划
            job.setJobType(JobType.REALTIME);// 任务类型，实时任务
            // The whole returned map is handed to the task as its job parameters.
            job.setParams(returnMap);
            job.setAppId("cal");// 参数为需要调用任务类的所在应用名
            job.setTaskClassname("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask");// 全类名
            JobClient.dispatch(job);
            // The user is only told the work runs in the background; no job result is awaited
            // here.
            this.getView().showMessage(
                    ResManager.loadKDString("手工生成正在后台处理中，结果请到后台监控→业务成组关系记录中查看。", "BizGroupSettingListPlugin_2",
                            "scmc-im-cal", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String value = e.getResultValue();
        // Only a Yes result dispatches anything; any other result closes without action.
        if (MessageBoxResult.Yes.name().equals(value)) {
            String key = e.getCallBackId();
            // 单击确定
            if ("bar_updatebiz".equals(key)) {
                JobInfo job = new JobInfo();
                job.setName(ResManager.loadKDString("升级业务成组关系", "BizGroupSettingListPlugin_4",
                        "scmc-im-cal", new Object[0]));// 日志名称
                job.setJobType(JobType.REALTIME);// 任务类型，实时任务
                job.setAppId("cal");// 参数为需要调用任务类的所在应用名
                // Unlike the manual-create job, this one sets no task define id and no parameters.
                job.setTaskClassname("kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordUpdateTask");// 全类名
                JobClient.dispatch(job);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString(
                                "请进入系统管理--运行日志--查询“升级业务成组关系”查看升级任务运行状态。", "BizGroupSettingListPlugin_3",
                                "scmc-im-cal", new Object[0]));
            }
        }
    }
}
