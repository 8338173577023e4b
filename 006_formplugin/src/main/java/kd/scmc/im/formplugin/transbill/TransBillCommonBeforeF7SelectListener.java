/*
 * Narrows the choices in F7 lookup lists on the transfer bill forms before each list opens. It
 * either sets a QFilter on the list's filter parameter or cancels the lookup. beforeF7Select picks
 * a handler from the edited field's name. Each handler reads the bill header and the current
 * billentry row through the form's data model, and shared helpers build the owner, keeper,
 * warehouse and location filters. A missing org, type or warehouse cancels the event, while a
 * missing bill type, business type or line type throws a KDBizException that asks the user to fill
 * it in first.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 转储申请单、转储出库单、转储入库单通用的下拉列表监听
 */
public class TransBillCommonBeforeF7SelectListener implements BeforeF7SelectListener {
    /**
     * Form whose data model every handler reads; the constructor sets it and nothing here
     * reassigns it.
     */
    private IFormView view = null;

    /**
     * Property path on the material list that keeps only materials whose master record has VMI
     * enabled.
     */
    private static final String MASTERID_ENABLEVMI = "masterid.enablevmi";

    public TransBillCommonBeforeF7SelectListener(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IFormView getView() {
        return view;
    }

    /**
     * The switch picks the handler and so decides which model fields are read. Owner and
     * transitowner share one handler, and the warehouse case also gets a material-based
     * restriction after its organisation filter. Field keys not listed leave the lookup as it is.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Assumes the lookup opens a list form; it is cast once so the warehouse and
        // tracking-number cases can pass it on.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "owner":
            case "transitowner":
                beforeSelectOwner(e);
                break;
            case "inowner":
                beforeSelectInOwner(e);
                break;
            case "outowner":
                beforeSelectOutOwner(e);
                break;
            case "keeper":
                beforeSelectKeeper(e);
                break;
            case "outkeeper":
                beforeSelectOutKeeper(e);
                break;
            case "org":
                beforeSelectOrg(e);
                break;
            case "outorg":
                beforeSelectOutOrg(e);
                break;
            case "inorg":
                beforeSelectInOrg(e);
                break;
            case "warehouse":
                beforeSelectWarehouse(e);
                // Runs after the warehouse handler and uses the row's 'material' field as the
                // source of the extra restriction.
                MaterialWhRelationHelper.addMaterialFilter(e, showParameter, getModel(), "material");
                break;
            case "inwarehouse":
                beforeSelectInWarehouse(e);
                break;
            case "outwarehouse":
                beforeSelectOutWarehouse(e);
                break;
            case "location":
                beforeSelectLocation(e);
                break;
            case "inlocation":
                beforeSelectInLocation(e);
                break;
            case "outlocation":
                beforeSelectOutlocation(e);
                break;
            case "unit":
                beforeSelectUnit(e);
                break;
            case "material":
                beforeSelectMaterial(e);
                break;
            case "lot":
                beforeSelectLot(e, fieldKey);
                break;
            case "biztype":
                beforeSelectBiztype(e);
                break;
            case "linetype":
                beforeLineType(e, getModel().getDataEntityType().getName());
                break;
            case "configuredcode":
            case "tracknumber":
                // The row comes from the event, so the material read for a configured-code lookup
                // belongs to the row being edited.
                beforeTrackNumOrConfigCode(showParameter, e.getRow(), fieldKey);
                break;
            default:
                break;
        }
    }

    /**
     * Configured codes are narrowed to the given row's material master, while tracking numbers get
     * one filter that does not depend on the row.
     */
    private void beforeTrackNumOrConfigCode(ListShowParameter showParameter, int rowIndex, String field) {
        QFilter qFilter = null;
        if (field.equalsIgnoreCase("configuredcode")) {
            Object value = getModel().getValue("material", rowIndex);
            if (value != null) {
                DynamicObject material = (DynamicObject) value;
                qFilter = InvBillHelper.getConfigureCodeFilter(material.get("masterid.id"));
            }
        } else {
            qFilter = InvBillHelper.getTrackNumberFilter();
        }
        // Runs for both branches; a configured-code lookup on a row with no material passes a null
        // filter here.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    //货主过滤
    public void beforeSelectOwner(BeforeF7SelectEvent e) {
        // The owner type comes from the event row. The org depends on the form: the transfer
        // application (im_transapply) uses 'outorg', other forms use 'inorg', and a form lacking
        // that field falls back to the header 'org'. For example, a transfer-out bill that has
        // 'inorg' builds its owner list from 'inorg'.
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("ownertype", rowIndex);
        DynamicObject org = null;
        // The entity id is read from the editor's own view, not from the listener's view field.
        String entityId = ((ItemClassEdit) e.getSource()).getView().getEntityId();
        boolean isTransApplyBill = "im_transapply".equals(entityId);
        String billEntryOrg = isTransApplyBill ? "outorg" : "inorg";
        if (MetaDataHelper.isExistField(getModel(), billEntryOrg)) {
            org = (DynamicObject) getModel().getValue(billEntryOrg);
        } else {
            org = (DynamicObject) getModel().getValue("org");
        }
        commonOnwerFilter(e, org, type, "owner");
    }



    //入库货主过滤
    public void beforeSelectInOwner(BeforeF7SelectEvent e) {
        // Same pattern as the owner lookup, but it always prefers 'inorg' and reads the row's
        // inownertype.
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("inownertype", rowIndex);
        DynamicObject org = null;
        if (MetaDataHelper.isExistField(getModel(), "inorg")) {
            org = (DynamicObject) getModel().getValue("inorg");
        } else {
            org = (DynamicObject) getModel().getValue("org");
        }
        commonOnwerFilter(e, org, type, "inowner");
    }

    //出库货主过滤
    public void beforeSelectOutOwner(BeforeF7SelectEvent e) {
        // Mirrors the in-owner lookup on the outgoing side: it prefers 'outorg' and reads the
        // row's outownertype.
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("outownertype", rowIndex);
        DynamicObject org = null;
        if (MetaDataHelper.isExistField(getModel(), "outorg")) {
            org = (DynamicObject) getModel().getValue("outorg");
        } else {
            org = (DynamicObject) getModel().getValue("org");
        }
        commonOnwerFilter(e, org, type, "outowner");

    }

    //货管过滤
    public void beforeSelectKeeper(BeforeF7SelectEvent e) {
        // The org is always the header 'org'. commonKeeperFilter only checks it for emptiness, and
        // the organisation list it installs comes from getFilterByFormId.
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("keepertype", rowIndex);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        commonKeeperFilter(e, org, type, "keeper");
    }

    //入库货管过滤
    public void beforeSelectInKeeper(BeforeF7SelectEvent e) {
        // Resolves the org from 'inorg', falling back to 'org', and reads the row's inkeepertype.
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("inkeepertype", rowIndex);
        DynamicObject org = null;
        if (MetaDataHelper.isExistField(getModel(), "inorg")) {
            org = (DynamicObject) getModel().getValue("inorg");
        } else {
            org = (DynamicObject) getModel().getValue("org");
        }
        commonKeeperFilter(e, org, type, "keeper");
    }
    //出库货管过滤
    public void beforeSelectOutKeeper(BeforeF7SelectEvent e) {
        // Resolves the org from 'outorg', falling back to 'org', and reads the row's
        // outkeepertype.
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("outkeepertype", rowIndex);
        DynamicObject org = null;
        if (MetaDataHelper.isExistField(getModel(), "outorg")) {
            org = (DynamicObject) getModel().getValue("outorg");
        } else {
            org = (DynamicObject) getModel().getValue("org");
        }
        commonKeeperFilter(e, org, type, "outkeeper");
    }

    //货主过滤
    private void commonOnwerFilter(BeforeF7SelectEvent e, DynamicObject org1, String type, String owner) {

        // With no org or no owner type there is nothing to filter by, so the lookup is cancelled
        // instead of opening unfiltered.
        if (org1 == null || StringUtils.isEmpty(type)) {
            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        //根据业务类型的领域，来对供应商的VMI属性进行过滤
        DynamicObject bizType = getModel().getDataEntity().getDynamicObject("biztype");
        switch (type) {
            case "bos_org":
                QFilter ownerFilter = null;
                // Organisation owners are limited to the org's configured owners plus its company,
                // as assembled by getOwnerList.
                List<Object> ownerList = getOwnerList(org1);
                ownerFilter = new QFilter("id", "in", ownerList);
                showParameter.getListFilterParameter().setFilter(ownerFilter);
                break;
            case "bd_supplier":
                // Suppliers are limited to VMI-enabled ones only when the business type's domain
                // is '6'. Otherwise, and for any other owner type, this method adds no filter.
                if(bizType!=null&&"6".equals(bizType.get("domain"))){
                    QFilter f = new QFilter("enablevmi", "=",Boolean.TRUE);
                    showParameter.getListFilterParameter().setFilter(f);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 合并调出组织与调入组织的货主列表
     */
    private List<Object> getTransitOwnerList(String owner ,String formId){

        // Stays null unless the form id, the transit flag and the field all match, so callers must
        // handle a null result.
        List<Object> ownerList = null;

        switch (formId){
            case "im_transoutbill":
                // On transfer-out bills with transit 'A' and the 'owner' field, the result lists
                // the incoming org's owners and then the outgoing org's owners, without removing
                // duplicates. For example, inorg owners [1,2] and org owners [2,3] give [1,2,2,3].
                if("A".equals(getModel().getValue("transit")) && "owner".equals(owner)){
                    DynamicObject outOrg = (DynamicObject) getModel().getValue("org");
                    DynamicObject inOrg = (DynamicObject)getModel().getValue("inorg");
                    ArrayList<Object> outOrgIds = getOwnerList(outOrg);
                    ownerList = getOwnerList(inOrg);
                    ownerList.addAll(outOrgIds);
                }
                break;
            case "im_transinbill":
                // On transfer-in bills the same merge applies for transit 'B' and the 'outowner'
                // field, with 'outorg' as the outgoing side and the header 'org' as the incoming
                // side.
                if("B".equals(getModel().getValue("transit")) && "outowner".equals(owner)){
                    DynamicObject outOrg = (DynamicObject) getModel().getValue("outorg");
                    DynamicObject inOrg = (DynamicObject)getModel().getValue("org");
                    ArrayList<Object> outOrgIds = getOwnerList(outOrg);
                    ownerList = getOwnerList(inOrg);
                    ownerList.addAll(outOrgIds);
                }
            default:
                break;
        }
        return ownerList;
    }



    //货管过滤
    private void commonKeeperFilter(BeforeF7SelectEvent e, DynamicObject org1, String type, String keeper) {
        // Cancels the lookup when the org or the keeper type is empty. After this check org1 is
        // not read again, because the organisation list is rebuilt from the form's own org fields.
        if (org1 == null || StringUtils.isEmpty(type)) {
            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formId = getModel().getDataEntityType().getName();
        switch (type) {
            //按单据类型取调出、调入组织进行过滤
            case "bos_org":
                // Only organisation keepers get a filter; other keeper types open without one from
                // here.
                QFilter orgFilter = getFilterByFormId(formId);
                showParameter.getListFilterParameter().setFilter(orgFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Builds an id-in filter over the transfer's outgoing and incoming orgs. On transfer-out bills
     * these are 'org' and 'inorg'; on transfer-in and direct transfer bills they are 'outorg' and
     * 'org'. The incoming org is skipped when it equals the outgoing one, so a transfer within one
     * org yields a single id. For any other form the id list stays empty.
     */
    private QFilter getFilterByFormId(String formId) {
        ArrayList<Long> orgIds = new ArrayList<>(10);
        if ("im_transoutbill".equals(formId)) {
            DynamicObject outOrg = (DynamicObject) getModel().getValue("org");
            DynamicObject inOrg = (DynamicObject) getModel().getValue("inorg");
            if (outOrg != null) {
                orgIds.add((Long) outOrg.getPkValue());
            }
            if (inOrg != null && !inOrg.equals(outOrg)) {
                orgIds.add((Long) inOrg.getPkValue());
            }


        } else if ("im_transinbill".equals(formId) || "im_transdirbill".equals(formId)) {
            DynamicObject outOrg = (DynamicObject) getModel().getValue("outorg");
            DynamicObject inOrg = (DynamicObject) getModel().getValue("org");
            if (outOrg != null) {
                orgIds.add((Long) outOrg.getPkValue());
            }
            if (inOrg != null && !inOrg.equals(outOrg)) {
                orgIds.add((Long) inOrg.getPkValue());
            }

        }

        return new QFilter("id", "in", orgIds);
    }

    //申请组织
    public void beforeSelectOrg(BeforeF7SelectEvent e) {
        // Limits the list to the org ids that NewInvOrgHelper returns for this form and the
        // current form's app id. It also passes orgFuncId '05' to the list as a custom parameter.
        String formid = getModel().getDataEntityType().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "in", orgIdList);
        //只列出有权限且已启用库存的组织，并按职能控制查看组织权限
        showParameter.getListFilterParameter().setFilter(filter);
        showParameter.setCustomParam("orgFuncId", "05");
    }

    //调出组织
    public void beforeSelectOutOrg(BeforeF7SelectEvent e) {
        // Uses the same permitted-org list as the header org, minus whatever org is already on the
        // header, so the outgoing org cannot equal it.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formid = getModel().getDataEntityType().getName();
        Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "in", orgIdList);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if(org != null){
            // Appended to the permission filter, so both conditions must hold.
            filter.and("id", "!=", org.getPkValue());
        }
        showParameter.getListFilterParameter().setFilter(filter);
    }

    //调入组织
    public void beforeSelectInOrg(BeforeF7SelectEvent e) {
        // No permission list here; only the header org is excluded. When the header org is empty
        // no filter is set at all, but orgFuncId '05' is still passed.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter filter = null;
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if(org != null){
            filter = new QFilter("id", "!=", org.getPkValue());
        }
        if(filter != null){
            showParameter.getListFilterParameter().setFilter(filter);
        }
        showParameter.setCustomParam("orgFuncId", "05");
    }

    //仓库
    public void beforeSelectWarehouse(BeforeF7SelectEvent e) {
        // Reads the header 'org' field as the warehouse owner.
        IDataModel model = getModel();
        DynamicObject inOrg = (DynamicObject) model.getValue("org");
        commonWareHouseFilter(inOrg, e);
    }

    //入库仓库
    public void beforeSelectInWarehouse(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        DynamicObject inOrg = (DynamicObject) model.getValue("inorg");
        commonWareHouseFilter(inOrg, e);
    }

    //出库仓库
    public void beforeSelectOutWarehouse(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        DynamicObject outOrg = (DynamicObject) model.getValue("outorg");
        commonWareHouseFilter(outOrg, e);
    }

    /**
     * Cancels when there is no org. Otherwise the warehouse isolation helper gets the first chance
     * to set the filter, and only when it returns false does the list fall back to every warehouse
     * of the org.
     */
    private void commonWareHouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (CommonUtils.isNull(org)) {
            e.setCancel(true);
            return;
        } else {
            String formId = getModel().getDataEntityType().getName();
            Boolean result  = WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId,org,showParameter);
            if(!result) {
                //仓库过滤
                Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
            }
        }
    }

    //仓位
    public void beforeSelectLocation(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        // The warehouse comes from the entry's current row, not from the event's row.
        int rowindex = getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", rowindex);
        commonLocationFilter(warehouse, e);
    }

    //入库仓位
    public void beforeSelectInLocation(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        int rowindex = getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject warehouse = (DynamicObject) model.getValue("inwarehouse",rowindex);
        commonLocationFilter(warehouse, e);
    }

    //出库仓位
    public void beforeSelectOutlocation(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        int rowindex = getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject outWh = (DynamicObject) model.getValue("outwarehouse",rowindex);
        commonLocationFilter(outWh, e);
    }

    /**
     * Cancels without a warehouse, because locations are offered only within one. Otherwise
     * WarehouseHelper builds the location filter from the warehouse object.
     */
    private void commonLocationFilter(DynamicObject warehouse, BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (CommonUtils.isNull(warehouse)) {
            e.setCancel(true);
        } else {
            QFilter qFilter = WarehouseHelper.buildLocationQFilter(warehouse);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Collects the pk of the object under locationkey in each row, converting it through its
     * string form to a Long. A null or empty collection returns an empty list.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol, String locationkey) {
        List<Long> ids = new ArrayList<>();
        if (CommonUtils.isNull(locationCol) || locationCol.size() == 0) return ids;
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject(locationkey);
            ids.add(Long.valueOf(location.getPkValue().toString()));
        }
        return ids;

    }

    //辅助基本单位
    public void beforeSelectUnit(BeforeF7SelectEvent e) {


        // Limits units to the auxiliary units that BaseDataServiceHelper returns for the current
        // row's material master and base unit.
        IDataModel bill = getModel();
        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        Long masterMaterialId = 0L;
        Object material = bill.getValue("material", rowIndex);
        //先取物料
        Object masterMaterial = material;
        //如果存在主版本物料 则取主版本物料
        if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
            masterMaterial = bill.getValue("materialmasterid", rowIndex);
        }
        //以防止不清楚物料的主版本，都进行兼容
        if (masterMaterial instanceof DynamicObject) {
            masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();

        } else {
            masterMaterialId = (Long) masterMaterial;
        }
        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
        // With no base unit the source unit id passed on is 0.
        Long srcmuId = baseUnit == null ? Long.valueOf(0) : Long.valueOf(baseUnit.getPkValue().toString());
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);
        QFilter qFilter = new QFilter("id", "in", unitIds);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 物料过滤
     *
     * @param e
     */
    public void beforeSelectMaterial(BeforeF7SelectEvent e) {

        // Requires a bill type, and on forms with a biztype field also a business type and a line
        // type; each missing one throws before the list opens. Without an org it returns before
        // setting any filter. The filter starts with status 'C' and enable '1' on both the
        // material and its master. It is then narrowed by the line type's service attribute and by
        // either VMI (domain '6') or the business type's material categories.
        IDataModel bill = getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject billType = (DynamicObject) bill.getValue("billtype");
        if (billType == null) throw new KDBizException(ResManager.loadKDString("请先录入单据类型。", "TransBillCommonBeforeF7SelectListener_0", "scmc-im-formplugin"));
        if (CommonUtils.isNull(org)) {
            return;
        }
        QFilter qFilter = new QFilter("masterid.status", "=", "C");
        qFilter.and("masterid.enable", "=", "1").and("status", "=", "C").and("enable", "=", "1");

        if (MetaDataHelper.isExistField(bill, "biztype")) {
            //若业务类型存在，则进行过滤
            DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
            if (bizType == null) throw new KDBizException(ResManager.loadKDString("请先录入业务类型。", "TransBillCommonBeforeF7SelectListener_1", "scmc-im-formplugin"));
            if (!CommonUtils.isNull(bizType)) {
                //获取行类型
                DynamicObject lineType = (DynamicObject) bill.getValue("linetype");
                if (lineType == null) throw new KDBizException(ResManager.loadKDString("请先录入行类型。", "TransBillCommonBeforeF7SelectListener_2", "scmc-im-formplugin"));

                //根据行类型，对物料进行过滤
                QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
                        (Long) bizType.getPkValue(),
                        (Long) lineType.getPkValue(),
                        true);
                if (qFilterByLineType != null) {
                    Object value = qFilterByLineType[0].getValue();
                    // A null value also skips the condition. Any other value is placed into the
                    // subquery text, so the material master must appear among that attribute's
                    // rows.
                    if(value != null && !value.equals(1)){
                        // 值为1时不按服务属性过滤
                        QFilter serviceAttrFilter = QFilter.sqlExpress("masterid.id", "in", " ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + value + " ) ");
                        qFilter.and(serviceAttrFilter);
                    }
                }

                //根据业务类型的物料业务范围，来进行物料的过滤
                String bizCategory = bizType.getString("bizcategory");
                //领域为6时只能选择VMI属性为true的物料(优先级高于业务范围的过滤)
                String domain = bizType.getString("domain");
                if ("6".equals(domain)) {
                    qFilter.and(MASTERID_ENABLEVMI, "=", Boolean.TRUE);
                } else {
                    //根据业务范围对物料进行过滤
                    List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
                    // An empty category list adds no material type condition.
                    if (materialTypes.size() != 0) {
                        qFilter.and("masterid.materialtype", "in", materialTypes);
                    }
                }
            }
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Hands the whole bill, the current entry row and the path 'billentry.lot' to
     * LotMainFileHelper together with the event, and the helper builds the lot restriction from
     * them.
     */
    public void beforeSelectLot(BeforeF7SelectEvent e, String fieldKey) {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity();
        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = (DynamicObject) model.getEntryRowEntity("billentry", rowIndex);
        String lotidField = "billentry" + "." + fieldKey;
        LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
    }

    //业务类型
    public void beforeSelectBiztype(BeforeF7SelectEvent e) {
        // Throws when no bill type is entered. Business types are limited to those returned for
        // this bill type and form. A null result leaves the list without a filter from here, while
        // an empty list gives an id-in filter with no ids.
        DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
        if (billType == null) throw new KDBizException(ResManager.loadKDString("请先录入单据类型。", "TransBillCommonBeforeF7SelectListener_0", "scmc-im-formplugin"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formid = getModel().getDataEntityType().getName();
        List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formid);
        if (bizTypeIds != null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bizTypeIds));
        }
    }




    //行类型
    private void beforeLineType(BeforeF7SelectEvent e, String formId) {
        // Throws when the bill has no business type. Line types come from the business type's
        // configuration. Any id missing from the bd_linetype cache, or whose service attribute
        // entity number is not bd_material, is removed, and the list is limited to the rest. For
        // example, configured [10,11,12], with 11 not cached and 12 tied to another entity, leaves
        // only 10.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject bizType = (DynamicObject) ((DynamicObject) getModel().getValue("biztype"));
        List<Long> bizTypes = new ArrayList<>(16);
        List<Long> lineTypes = new ArrayList<>(16);
        if (bizType == null) throw new KDBizException(ResManager.loadKDString("请先录入业务类型。", "ApplyBillBeforeF7SelectListener_2", "scmc-im-formplugin"));
        //行类型和业务类型中间差一个集合，需要从集合取
        bizTypes.add(Long.valueOf(bizType.getLong("id")));
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        // When the helper returns an empty map the list stays empty, so the filter admits no ids.
        if (lineTypeByBillType.size() != 0) {
            //业务类型存在多个行类型
            LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));

            // Assumes the map holds an entry for this business type and that its first filter's
            // value is the list of line type ids.
            lineTypes = (List<Long>) lineTypeParam.getLineTypeQf()[0].getValue();
            if(lineTypes != null)
            {
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_linetype", new QFilter("id", "in", lineTypes).toArray());
                // An explicit iterator lets entries be removed while looping.
                Iterator <Long> iterator = lineTypes.iterator();
                while(iterator.hasNext()){

                    Long next = iterator.next();
                    DynamicObject lineType = dynamicObjectMap.get(next);
                    if(lineType == null)
                    {
                        iterator.remove();
                        continue;
                    }

                    // The entity number of the line type's service attribute decides whether the
                    // line type is kept.
                    DynamicObject entity = lineType.getDynamicObject("serviceattribute").getDynamicObject("entity");
                    String entityNum = entity.getString("number");
                    if(!"bd_material".equals(entityNum))
                    {
                        // 在这里仅支持物料属性的 行类型
                        iterator.remove();
                    }
                }


            }
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lineTypes));
    }

    /**
     * Returns the owners that OwnerHelper gives for the org, followed by the 'id' from the company
     * map that OrgUnitServiceHelper returns, whenever that map is not null. A null org gives an
     * empty list. Each call builds a new list, so getTransitOwnerList can append to it.
     */
    public ArrayList<Object> getOwnerList(DynamicObject org) {
        ArrayList<Object> array = new ArrayList<>();
        if (CommonUtils.isNull(org)) return array;
        Long orgId = (Long) org.getPkValue();
        ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
        array.addAll(ownerArray);
        //查询组织对应的核算组织
        Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId,false,true);
        Object settleOrgId = null;
        if(companyByOrg != null){
            settleOrgId = companyByOrg.get("id");
            array.add(settleOrgId);
        }
        return array;
    }
}
