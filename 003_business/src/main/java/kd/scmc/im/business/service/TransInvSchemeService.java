/*
 * Supplies default owner and keeper values and entry-field enable states for transfer bills, where
 * goods leave one organization and enter another. Each default first picks an organization: the
 * outbound side uses outorg and the inbound side uses inorg, each falling back to org when the
 * bill type has no such field. The default is then taken from that organization only when the
 * row's owner or keeper type is bos_org; every other type yields null. Owner-field enabling is
 * applied only on the bill types whose side it concerns.
 */
package kd.scmc.im.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 库存调拨公共下游服务子类
 */
public class TransInvSchemeService extends AbstractSchemeService {

    public TransInvSchemeService() {
        super();
    }

    public TransInvSchemeService(DynamicObject bill) {
        super(bill);
    }

    public TransInvSchemeService(IFormView view) {
        super(view);
    }

    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        DynamicObject inorg = null;
        // isExistField lets one class serve bills with separate in and out organizations as well
        // as bills with only org.
        if (MetaDataHelper.isExistField(bill.getDataEntityType(), "inorg")) {
            inorg = (DynamicObject) this.getValue("inorg");
        } else {
            inorg = (DynamicObject) this.getValue("org");
        }

        // For im_transinbill the transit value overrides the choice: "B" takes org and "A" takes
        // outorg; any other value keeps the organization picked above.
        inorg = dealTransInOwner(inorg);

        // The type argument only guards against an empty value; getOwner reads the row's ownertype
        // to decide.
        return getOwner(inorg, rowIndex);
    }

    private DynamicObject dealTransInOwner(DynamicObject inorg) {
        if ("im_transinbill".equals(bill.getDataEntityType().getName())) {
            Object value = this.getValue("transit");
            if ("B".equals(value)) {
                inorg = (DynamicObject) this.getValue("org");
            } else if ("A".equals(value)) {
                inorg = (DynamicObject) this.getValue("outorg");
            }
        }
        return inorg;
    }

    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        DynamicObject outorg = null;
        if (MetaDataHelper.isExistField(bill.getDataEntityType(), "outorg")) {
            outorg = (DynamicObject) this.getValue("outorg");
        } else {
            outorg = (DynamicObject) this.getValue("org");
        }
        // Like getDefalutOwner but with no transit override; getOutOwner checks the row's
        // outownertype.
        return getOutOwner(outorg, rowIndex);
    }

    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        // Both keeper defaults ignore the type argument and read the row's keeper type field
        // inside getKeeper.
        return getKeeper("keepertype", rowIndex);
    }

    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {
        return getKeeper("outkeepertype", rowIndex);
    }

    protected Object getKeeper(String field, int index) {
        Object keeperId = null;
        // 获取库存组织
        DynamicObject org = null;
        if (field == null) {
            return keeperId;
        }

        // The field name selects the side: outkeepertype looks at the outbound organization, and
        // any other name, such as keepertype, at the inbound one.
        switch (field) {
            case "outkeepertype":
                if (MetaDataHelper.isExistField(bill.getDataEntityType(), "outorg")) {
                    org = (DynamicObject) this.getValue("outorg");
                } else {
                    org = (DynamicObject) this.getValue("org");
                }
                break;
            default:
                if (MetaDataHelper.isExistField(bill.getDataEntityType(), "inorg")) {
                    org = (DynamicObject) this.getValue("inorg");
                } else {
                    org = (DynamicObject) this.getValue("org");
                }
                break;
        }

        // 获取默认保管者的类型,根据单据上的保管者类型,判断默认值
        Object keeperTypeObj = this.getValue(field, index);
        if (keeperTypeObj != null) {
            // Only a bos_org keeper gets a default, the chosen organization's key; supplier,
            // customer, unknown and missing types all leave null.
            switch (keeperTypeObj.toString()) {
                case "bos_org":
                    keeperId = org == null ? null : org.getPkValue();
                    break;
                case "bd_supplier":
                    keeperId = null;
                    break;
                case "bd_customer":
                    keeperId = null;
                    break;
                default:
                    break;
            }
        } else {
            keeperId = null;
        }

        return keeperId;
    }

    protected Object getOwner(DynamicObject org, int rowIndex) {
        Object ownerId = null;
        // 货主类型
        Object inOwnerType = this.getValue("ownertype", rowIndex);
        // 如果组织货主类型不为组织,则返回空
        if (!"bos_org".equals(inOwnerType)) {
            return ownerId;
        }
        if (CommonUtils.isNull(org)) {
            return ownerId;
        }
        // 获取货主默认值
        Long orgId = (Long) org.getPkValue();
        // The cast requires the organization key to be a Long; the owner default itself comes from
        // OwnerHelper.getOwnerDefValue.
        ownerId = OwnerHelper.getOwnerDefValue(orgId);
        return ownerId;
    }

    /**
     * Identical to getOwner except that it reads the row's outownertype.
     */
    protected Object getOutOwner(DynamicObject org, int rowIndex) {
        Object ownerId = null;
        // 货主类型
        Object inOwnerType = this.getValue("outownertype", rowIndex);
        // 如果组织货主类型不为组织,则返回空
        if (!"bos_org".equals(inOwnerType)) {
            return ownerId;
        }
        if (CommonUtils.isNull(org)) {
            return ownerId;
        }
        // 获取货主默认值
        Long orgId = (Long) org.getPkValue();
        ownerId = OwnerHelper.getOwnerDefValue(orgId);
        return ownerId;
    }

    /**
     * Returns the organization's own key when its fisaccounting flag is set, otherwise the id
     * entry of the company map from OrgUnitServiceHelper.getCompanyByOrg. Example: accounting
     * organization 100 returns 100; a non-accounting organization returns its company's id.
     */
    protected Object getAccountOrgId(DynamicObject org) {
        Long orgId = (Long) org.getPkValue();
        // 获取核算组织
        Object accountingId = null;
        Boolean isaccounting = org.getBoolean("fisaccounting");
        if (isaccounting) {
            accountingId = orgId;
        } else {
            Map<String, Object> companys = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            accountingId = companys.get("id");
        }

        return accountingId;
    }

    /**
     * Unlike the owner methods below, keeper enabling is not restricted by bill type.
     */
    @Override
    public void setKeeperEnable(int rowIndex) {
        // 获取保管者的可用类型
        String keeperType = (String) this.getValue("keepertype", rowIndex);
        // 调用公用方法设置分录字段是否可录入
        setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
    }

    @Override
    public void setKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("keepertype");
        setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
    }

    /**
     * Only transfer-in and direct-transfer bills enable the inbound owner here; on any other bill
     * the call does nothing, leaving the field as it was.
     */
    @Override
    public void setOwnerEnable(int rowIndex) {
        String entityName = this.view.getModel().getDataEntityType().getName();
        if ("im_transinbill".equals(entityName) || "im_transdirbill".equals(entityName)) {
            String ownerType = (String) this.getValue("ownertype", rowIndex);
            setOwnerFieldEnable(rowIndex, ownerType, "owner");
        }
    }

    @Override
    public void setOwnerEnable(RowDataEntity row) {
        String entityName = this.view.getModel().getDataEntityType().getName();
        if ("im_transinbill".equals(entityName) || "im_transdirbill".equals(entityName)) {
            DynamicObject entry = row.getDataEntity();
            int rowIndex = row.getRowIndex();
            String ownerType = entry.getString("ownertype");
            setOwnerFieldEnable(rowIndex, ownerType, "owner");
        }
    }

    @Override
    public void setOutKeeperEnable(int rowIndex) {
        String outKeeperType = (String) this.getValue("outkeepertype", rowIndex);
        setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");
    }

    @Override
    public void setOutKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("outkeepertype");
        setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");
    }

    /**
     * The outbound owner counterpart: enabled only on transfer-out and direct-transfer bills.
     */
    @Override
    public void setOutOwnerEnable(int rowIndex) {
        String entityName = this.view.getModel().getDataEntityType().getName();
        if ("im_transoutbill".equals(entityName) || "im_transdirbill".equals(entityName)) {
            String outOwnerType = (String) this.getValue("outownertype", rowIndex);
            setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
        }
    }

    @Override
    public void setOutOwnerEnable(RowDataEntity row) {
        String entityName = this.view.getModel().getDataEntityType().getName();
        if ("im_transoutbill".equals(entityName) || "im_transdirbill".equals(entityName)) {
            DynamicObject entry = row.getDataEntity();
            int rowIndex = row.getRowIndex();
            String outOwnerType = entry.getString("outownertype");
            setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
        }
    }

}
