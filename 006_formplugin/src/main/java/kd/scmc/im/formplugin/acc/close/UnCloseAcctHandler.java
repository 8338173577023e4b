/*
 * Reverses an inventory account closing for the selected organization and warehouse rows.
 * CloseAcctHelper first decides which rows may be un-closed and collects the ids of their
 * close-account records, and the owning plugin displays that check result. The matching records
 * are then deleted, one operation log is written per selected row, and the success rows are passed
 * back to the plugin with their close dates looked up again.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * @Description 反关账处理
 **/
public class UnCloseAcctHandler implements ICloseAcctHandler {

    /**
     * The owning form plugin, used both to display the date-check messages and to update the grid
     * after un-closing.
     */
    private final CloseAccountPlugin closeAccountPlugin;

    public UnCloseAcctHandler(CloseAccountPlugin closeAccountPlugin) {
        this.closeAccountPlugin = closeAccountPlugin;
    }

    @Override
    public void handle(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successCloseRows, List<Integer> dateEqualLastDateRows, Map<String, Boolean> checkMap) {
        // 记录需要删除的关账日记记录
        List<Object> deleteIds = new ArrayList<>();
        // 已被关帐且可以反关账的信息
        final List<Integer> successRows = new ArrayList<>();
        // 检查了关账日期是否等于最后一次库存关账日期的信息
        final Map<Integer, String> execInfos = CloseAcctHelper.checkLastCloseDate(dataEntity, selectRows, successRows, deleteIds);
        // Shown before the early return so the user still sees why rows were rejected when nothing
        // can be un-closed; the D status string is passed as the operation marker.
        this.closeAccountPlugin.showCloseDateCheckInfo(EnumBillStatus.D.toString(), execInfos);
        // When checkLastCloseDate adds no ids, no logs are written and updateDataAfterUnClose is
        // never called.
        if (deleteIds.isEmpty()){
            //没有可删除的记录则结束
            return;
        }
        // 删除上一次关帐日期的日记记录
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_closeaccountrecord");
        // Deleting first means the close-date lookup below runs against the records as they stand
        // after this deletion.
        DeleteServiceHelper.delete(dataEntityType, deleteIds.toArray(new Object[0]));

        //查出反关账成功行的关账日期信息
        Map<String, DynamicObject> lastCloseDateMap = CloseAcctHelper.batchGetCloseDateMap(dataEntity, successRows, true);

        // 批量添加操作日志
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        // Logs cover every selected row, including rows that failed the check, which is why the
        // list is sized to selectRows.length.
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            // Read from the grid row before updateDataAfterUnClose is called, so the success
            // message reports the date the row held when the handler started.
            Date closeDate = dynamicObject.getDate("lastclosedate");
            String description;
            // successRows is a list, so this is a linear scan for each selected row.
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】反关帐成功，关帐日期%3$s", "imCloseaccount_5", "scmc-im-formplugin"), name.toString(), warehouseName.toString(), DateUtils.getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】反关帐失败", "imCloseaccount_6", "scmc-im-formplugin"), name.toString(), warehouseName.toString());
            }
            appLogInfoList.add(this.getAppLogInfo(description));
        }
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addBatchLog(appLogInfoList);
        this.closeAccountPlugin.updateDataAfterUnClose(successRows, lastCloseDateMap);
    }

    /**
     * Stamps the entry with the current user id parsed to a long, so a non-numeric id throws
     * NumberFormatException, plus the current time and the localized un-close operation name.
     */
    private AppLogInfo getAppLogInfo(String opDescription) {
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizObjID("im_closeaccount");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName(ResManager.loadKDString("反关账", "imCloseaccount_4", "scmc-im-formplugin"));
        appLogInfo.setOpDescription(opDescription);
        return appLogInfo;
    }
}
