/*
 * Backs the "im_invstart" list. Rows are limited to orgs the user has permission for, using
 * NewInvOrgHelper. The list data provider is replaced with one that, on each page fetch, first
 * creates a saved, enabled "im_invstart" record with startstatus "A" for every permitted org that
 * lacks one, then delegates to the standard provider. Opening a record in edit status is cancelled
 * with an error when a selected row already has startstatus "B".
 */
package kd.scmc.im.formplugin.acc.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.enums.StatusEnum;

public class InvStartListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取组织权限
        Object[] orgColl =  NewInvOrgHelper.getHasPermission("im_invstart", this.getView().getFormShowParameter().getAppId());
        // 库存组织
        QFilter periodFilter = new QFilter("org.id", "in", orgColl);
        // This uses the same permission lookup as InitDatProvider.getData, so the records it
        // creates fall inside this filter.
        e.getQFilters().add(periodFilter);
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // A new provider is built for each list creation. The app id is copied in because the
        // static nested class has no access to the view.
        InitDatProvider initDatProvider = new InitDatProvider();
        initDatProvider.setAppId(this.getView().getFormShowParameter().getAppId());
        args.setListDataProvider(initDatProvider);
    }
    
    /**
     * appId must be set before getData, since the permission lookup depends on it.
     */
    static class InitDatProvider extends ListDataProvider implements IListDataProvider {
        private String appId;
        
        public String getAppId() {
            return this.appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }
        
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 获取组织权限
            Object[] orgColl = NewInvOrgHelper.getHasPermission("im_invstart", this.getAppId());
            // With no permitted org, nothing is created and the fetch just delegates.
            if (orgColl != null && orgColl.length > 0) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("im_invstart");
                List<DynamicObject> unStartSetObjectList = new ArrayList<>();
                for (int i = 0; i < orgColl.length; i++) {
                    // Org ids are converted through toString and parseLong, so the helper may
                    // return ids of any numeric type.
                    long orgid = Long.parseLong(orgColl[i].toString());
                    QFilter qFilter = new QFilter("org", "=", orgid);
                    // 参数组织是否存在
                    if (!QueryServiceHelper.exists("im_invstart", new QFilter[] {qFilter})) {
                        DynamicObject startInfo = new DynamicObject(entityType);
                        startInfo.set("org", orgid);
                        startInfo.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                        startInfo.set("createtime", new Date());
                        // New records start with "A", not "B", which is the value isStart treats
                        // as already started.
                        startInfo.set("startstatus", "A");
                        // 默认保存状态
                        startInfo.set("status", StatusEnum.SAVE.getValue());
                        // 默认启用
                        startInfo.set("enable", EnableStatusEnum.ENABLE.getValue());
                        unStartSetObjectList.add(startInfo);
                    }
                }
                if (unStartSetObjectList != null && unStartSetObjectList.size() > 0) {
                    // 批量创建
                    BusinessDataServiceHelper.save(entityType, unStartSetObjectList.toArray());
                } 
            }
            return super.getData(start, limit);
        }
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter)e.getParameter();
        // Only opening in EDIT status is checked. Other statuses open without this check.
        if(baseShowParameter.getStatus().equals(OperationStatus.EDIT)){
            // The check covers every selected row, not only the one being opened, so one started
            // row among the selection blocks the edit.
            if(isStart()){
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织已经启用，不能重新启用！", "InvStartListPlugin_0", "scmc-im-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        
    }
    
    /***
     * 是否已经启动
     */
    private boolean isStart(){
        BillList list = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            // Each selected row is reloaded by primary key, and the loop returns true at the first
            // row whose startstatus is "B".
            DynamicObject info = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "im_invstart");
            if(info != null && info.getString("startstatus").equals("B"))
                return true;
        }
        
        return false;
    }
}
