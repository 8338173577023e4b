/*
 * Runs inventory initialization ("init") or its reversal ("uninit") for a whole inventory org or a
 * single warehouse, then closes when the "countdownap" countdown ends. The "execId" custom
 * parameter drives three things: which warehouses the F7 offers, which check checkWarehose
 * applies, and the action passed to InitExecHelper.initExecute on OK. The "orgId" and "whId"
 * parameters preset the org, and a nonzero whId also switches radiogroup to 2 and presets the
 * warehouse through setDefWarehouse. Changing the org clears the warehouse, and picking a
 * warehouse shows a tip when it conflicts with the requested action.
 */
package kd.scmc.im.formplugin.acc.init;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.InitExecHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class InitExecPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CountDownListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 确定按钮
        this.addClickListeners(new String[] {"btnok"});
        FormUtils.addF7Listener(this, new String[] {"invorg", "warehouse"});
        // The countdown control is looked up here so that onCountDownEnd receives its end event.
        CountDown countdown = this.getView().getControl("countdownap");
        countdown.addCountDownListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.registerListener(e);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (e.getProperty().getName()) {
            case "invorg":
                // 库存组织
                Object[] orgList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds("im_warehousesetup",
                    this.getView().getFormShowParameter().getAppId());
                // 过滤
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                break;
            case "warehouse":
                // invOrgID stays null when no org is chosen, and that null is passed on to
                // WarehouseHelper.
                Long invOrgID = null;
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("invorg");
                if(!CommonUtils.isNull(org))
                    invOrgID = Long.valueOf(org.getPkValue().toString());
                //初始化标示
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // 仓库
                showParameter.setIsolationOrg(false);
                //初始化执行
                if(customParams.get("execId") != null && customParams.get("execId").equals("init")){
                    Long[] unFinishInitWHId = WarehouseHelper.getAllUnFinishInitWarehouseIDs(invOrgID);
                    QFilter wFilter = new QFilter("id", "in", unFinishInitWHId);
                    showParameter.getListFilterParameter().setFilter(wFilter);
                }
                //取消初始化
                else if(customParams.get("execId") != null && customParams.get("execId").equals("uninit")){
                    Long[] finishInitWHId = WarehouseHelper.getAllFinishInitWarehouseIDs(invOrgID);
                    QFilter wFilter = new QFilter("id", "in", finishInitWHId);
                    showParameter.getListFilterParameter().setFilter(wFilter);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "orgId" must be non-null and non-empty. Because the whId check is nested inside this
        // block, a whId passed without an orgId is ignored.
        if (customParams != null && customParams.get("orgId") != null && !customParams.get("orgId").equals("")) {
            Long orgId = Long.valueOf(customParams.get("orgId").toString());
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            if (!CommonUtils.isNull(orgObj)) {
                // 创建新数据默认业务组织
                this.getModel().setValue("invorg", orgObj.getPkValue());
            }
            // whId must be non-null, non-empty and not "0". For example, whId "0" leaves
            // radiogroup at its default and the warehouse optional.
            if (customParams.get("whId") != null && !customParams.get("whId").equals("") && !customParams.get("whId").toString().equals("0")) {
                // 执行分组默认是单据仓库
                this.getModel().setValue("radiogroup",2);
                ((FieldEdit)this.getView().getControl("warehouse")).setMustInput(true);
                //设置默认仓库
                setDefWarehouse();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                // 确认
                //初始化标识
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Object execId = customParams.get("execId");
                if (customParams == null || customParams.get("execId") == null) {
                    return;
                }
                // 执行分组
                Object executeType = this.getModel().getValue("radiogroup");
                // 输入组织
                DynamicObject orgdym = (DynamicObject) this.getModel().getValue("invorg");
                // 仓库
                DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
                // Empty org or warehouse fields become id 0. The casts assume Long primary keys.
                long orgId = orgdym == null?0:(long)orgdym.getPkValue();
                long whsId = warehouse == null?0:(long)warehouse.getPkValue();
                // 初始化执行
                JSONObject result = InitExecHelper.initExecute(orgId, whsId, execId.toString(), (String)executeType);
                // A null result means there is nothing to report, and the dialog stays open.
                if (result == null)
                    return;
                if(result.getBoolean("isSuccess")){
                    this.getView().showSuccessNotification(result.getString("successMessage"));
                }else{
                    this.getView().showErrorNotification(result.getString("errorMessage"));
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        CountDownListener.super.onCountDownEnd(evt);
        CountDown countDown = (CountDown)evt.getSource();
        String key = countDown.getKey();
        // Only the "countdownap" countdown closes the view. Other countdowns are ignored.
        if(key.equals("countdownap")){
            this.getView().close();
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row is read, which covers a single header field.
        Object newValue = valueSet[0].getNewValue(); 
        switch (propName) {
            case "radiogroup":
                // 值改变要跟动态相应
                this.itemchange(newValue);
                break;
            case "warehouse":{
                // newValue is null when the warehouse is cleared. checkWarehose then skips its
                // checks and returns null, so no tip is shown.
                final String msg = checkWarehose((DynamicObject)newValue);
                if (!CommonUtils.isNull(msg)) {
                    this.getView().showTipNotification(msg);
                }
                break;
            }
            case "invorg":
                //清空仓库值
                this.getModel().beginInit();
                this.getModel().setValue("warehouse", null);
                this.getModel().endInit();
                this.getView().updateView("warehouse");
                break;
        }
    }
    
    /**
     * Loads the warehouse by id from "bd_warehouse" and runs the same check as a manual pick.
     * setDefWarehouse calls this because it sets the warehouse inside an init block, which does
     * not pass through the propertyChanged warehouse case.
     */
    private void showWarehouseTip(Object warehouseId){
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
        final String msg = checkWarehose(warehouse);
        if (!CommonUtils.isNull(msg)) {
            this.getView().showTipNotification(msg);
        }
    }
    
    /**
     * 检查仓库对应的组织库存信息
     */
    private String checkWarehose(DynamicObject dymWhs){
        //执行标示(初始化：init, 取消初始化：uninit)
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object execId = customParams.get("execId");
        // 输入组织
        DynamicObject orgdym = (DynamicObject) this.getModel().getValue("invorg");
        // With no org chosen, org id 0 is used in the finished-initialization lookup.
        Long orgID = orgdym != null ? Long.valueOf(orgdym.getPkValue().toString()):0L;
        if (!CommonUtils.isNull(dymWhs) && !CommonUtils.isNull(execId)) {
            if(execId.equals("init")){
                //检查组织仓库关联关系
                if(CommonUtils.isNull(isExistInWHSetUp(dymWhs))){
                    return CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSESET_NOTEXIT(),new Object[] {dymWhs.getString("name")});
                }
                //检查仓库的完成初始化信息
                boolean isFinish = WarehouseHelper.isFinishInit(orgID, Long.valueOf(dymWhs.getPkValue().toString()));
                if(isFinish)
                    return CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSE_INIT(), new Object[] { dymWhs.getString("name") });
            }else if(execId.equals("uninit")){
                //检查仓库的完成初始化信息
                boolean isFinish = WarehouseHelper.isFinishInit(orgID, Long.valueOf(dymWhs.getPkValue().toString()));
                if(!isFinish)
                    return CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSE_UNINIT(), new Object[] { dymWhs.getString("name") });
            }
        }
        return null;
    }
    
    /***
     * 检查仓库的组织库存信息是否存在
     */
    private DynamicObject isExistInWHSetUp(DynamicObject dymWhs){
        DynamicObject invOrgDym = this.getModel().getDataEntity().getDynamicObject("invorg");
        Long invOrgID = invOrgDym != null ?Long.valueOf(invOrgDym.getPkValue().toString()) : null;
        //组织库存
        QFilter filters = new QFilter("org", "=", invOrgID);
        filters.and(new QFilter("warehouse", "=", dymWhs.getPkValue()));
        
        return BusinessDataServiceHelper.loadSingle("im_warehousesetup", "id", new QFilter[] { filters });
    }
    
    /**
     * 动态设置默认仓库
     */
    private void itemchange(Object newValue){
        if(newValue.equals("2")){
            ((FieldEdit)this.getView().getControl("warehouse")).setMustInput(true);
            //设置默认仓库
            setDefWarehouse();
        }else{
            ((FieldEdit)this.getView().getControl("warehouse")).setMustInput(false);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Without an "orgId" parameter the org is left as the user set it.
            if(CommonUtils.isNull(customParams.get("orgId")))
                return;
            this.getModel().beginInit();
            this.getModel().setValue("invorg", customParams.get("orgId"));
            this.getModel().endInit();
            this.getView().updateView("invorg");
            this.getView().updateView("warehouse");
        }
    }
    
    /**
     * 设置默认仓库
     */
    protected void setDefWarehouse() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(CommonUtils.isNull(customParams.get("orgId")))
            return;
        this.getModel().beginInit();
        this.getModel().setValue("invorg", customParams.get("orgId"));
        this.getModel().setValue("warehouse", customParams.get("whId"));
        this.getModel().endInit();
        this.getView().updateView("invorg");
        this.getView().updateView("warehouse");
        showWarehouseTip(customParams.get("whId"));
    }
}
