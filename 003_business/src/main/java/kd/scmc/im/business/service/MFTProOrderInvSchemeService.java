/*
 * Supplies default owner and keeper values, field enabling and per-row F7 lookup setup for the
 * inventory owner and keeper columns of a bill, on top of AbstractSchemeService, which provides
 * getValue, getView and the field-enabling helpers. Each default getter and each F7 handler
 * switches on a type code read from the bill: "bos_org", "bd_customer" or "bd_supplier". Only the
 * "bos_org" branch of a default getter produces a value, taken from a header organisation field.
 * The F7 handlers refuse to open supplier or customer lists until the header "org" is filled, and
 * narrow organisation lists with a QFilter on "id". The enable methods read the row's type and
 * hand it, with a field key, to a base-class helper.
 */
package kd.scmc.im.business.service;

import java.util.ArrayList;
import java.util.Map;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;

import org.apache.commons.lang3.StringUtils;

public class MFTProOrderInvSchemeService extends AbstractSchemeService {

    public MFTProOrderInvSchemeService() {
        super();
    }

    public MFTProOrderInvSchemeService(DynamicObject bill) {
        super(bill);
    }

    public MFTProOrderInvSchemeService(IFormView view) {
        super(view);
    }

    /**
     * Default inbound owner: for "bos_org" it returns the primary key of the header "supplyowner"
     * field, even though the local variable is named settleorg. An empty type, a customer or
     * supplier type, or any other code gives null.
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        Long ownerId = null;
        // The header field is read before the type check, so the lookup runs even when the method
        // goes on to return null.
        DynamicObject settleorg = (DynamicObject) this.getValue("supplyowner");

        if (StringUtils.isEmpty(type)) {
            return ownerId;
        }

        switch (type) {
            case "bos_org":
                if (settleorg != null) {
                    // The cast assumes the organisation key is a Long; for example, a supplyowner
                    // with key 1001 and type "bos_org" yields 1001L.
                    ownerId = (Long) settleorg.getPkValue();
                }
                break;
            case "bd_customer":
                break;
            case "bd_supplier":
                break;
        }

        return ownerId;
    }

    /**
     * Default keeper follows the same rule as the owner default: "bos_org" yields the supplyowner
     * key, and every other type yields null.
     */
    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        Long ownerId = null;
        DynamicObject supplyowner = (DynamicObject) this.getValue("supplyowner");

        if (StringUtils.isEmpty(type)) {
            return ownerId;
        }

        switch (type) {
            case "bos_org":
                if (supplyowner != null) {
                    ownerId = (Long) supplyowner.getPkValue();
                }
                break;
            case "bd_customer":
                break;
            case "bd_supplier":
                break;
        }

        return ownerId;
    }

    /**
     * Default out-owner again returns the supplyowner key for "bos_org" and null otherwise, so the
     * owner, keeper and out-owner defaults coincide for organisation rows.
     */
    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        Long ownerId = null;
        DynamicObject supplyowner = (DynamicObject) this.getValue("supplyowner");

        if (StringUtils.isEmpty(type)) {
            return ownerId;
        }

        switch (type) {
            case "bos_org":
                if (supplyowner != null) {
                    ownerId = (Long) supplyowner.getPkValue();
                }
                break;
            case "bd_customer":
                break;
            case "bd_supplier":
                break;
        }

        return ownerId;
    }

    /**
     * Unlike the other three defaults, the out-keeper comes from the header "org" field, which is
     * read only inside the "bos_org" branch.
     */
    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {
        Long keeperId = null;
        if (StringUtils.isEmpty(type)) {
            return keeperId;
        }

        switch (type) {
            case "bos_org":
                DynamicObject org = (DynamicObject) this.getValue("org");
                if (org != null) {
                    keeperId = (Long) org.getPkValue();
                }
                break;
            case "bd_customer":
                break;
            case "bd_supplier":
                break;
        }

        return keeperId;
    }

    /**
     * Reads the owner type for the given row through getValue and passes it, with the field key
     * "owner", to the base helper that enables or locks the field.
     */
    @Override
    public void setOwnerEnable(int rowIndex) {
        String ownerType = (String) this.getValue("ownertype", rowIndex);
        this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }

    /**
     * Reads the same "ownertype" straight from the row's entry object instead of through getValue.
     * It must use the same field key as the int overload so that both paths behave alike.
     */
    @Override
    public void setOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("ownertype");
        this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }

    /**
     * Keeper fields go through setKeeperOwnerEnable rather than setOwnerFieldEnable, and the type
     * key "keepertype" must stay paired with the field key "keeper".
     */
    @Override
    public void setKeeperEnable(int rowIndex) {
        String keeperType = (String) this.getValue("keepertype", rowIndex);
        this.setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
    }

    @Override
    public void setKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("keepertype");
        this.setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
    }

    /**
     * Out-owner pairs "outownertype" with "outowner" and uses the owner helper.
     */
    @Override
    public void setOutOwnerEnable(int rowIndex) {
        String outOwnerType = (String) this.getValue("outownertype", rowIndex);
        this.setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
    }

    @Override
    public void setOutOwnerEnable(RowDataEntity row) {

        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String outOwnerType = entry.getString("outownertype");
        this.setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
    }

    /**
     * Out-keeper pairs "outkeepertype" with "outkeeper" and uses the keeper helper.
     */
    @Override
    public void setOutKeeperEnable(int rowIndex) {
        String outKeeperType = (String) this.getValue("outkeepertype", rowIndex);
        this.setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");
    }

    @Override
    public void setOutKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("outkeepertype");
        this.setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");

    }

    /**
     * Prepares the owner lookup before it opens. An empty type returns early and leaves the list's
     * filter as it was. Supplier and customer types need the header org: without it a tip is shown
     * and the event is cancelled, so no list opens; with it, null is passed as the filter. For
     * "bos_org" the list is restricted to the single organisation in the header "settleorg" field,
     * and the custom parameter "orgFuncId" is set to "10".
     */
    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
        // The cast assumes the F7 opens a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String type = (String) this.getValue("ownertype", rowIndex);

        if (StringUtils.isEmpty(type)) {
            return;
        }

        QFilter f = null;
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (type) {
            case "bd_supplier":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bos_org":
                DynamicObject settleorg = (DynamicObject) this.getValue("settleorg");
                // When settleorg is unset, the filter compares id with null instead of being
                // skipped.
                f = new QFilter("id", "=", settleorg == null ? null : settleorg.getPkValue());
                showParameter.setCustomParam("orgFuncId", "10");
                break;
            case "bd_customer":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
        }

        // Reached by every branch that was not cancelled, including type codes outside the three
        // cases, where f is still null.
        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * Builds the list of possible owner organisation ids for the header org: OwnerHelper's owners
     * come first, then the company id. The list is empty when org is unset. Nothing removes
     * duplicates, so the company id can repeat one already in the list.
     */
    public ArrayList<Object> getOwnerList() {
        DynamicObject org = (DynamicObject) this.getValue("org");
        ArrayList<Object> array = new ArrayList<Object>();
        if (!CommonUtils.isNull(org)) {
            // owners of the org plus the company it belongs to
            Long orgId = (Long) org.getPkValue();
            ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
            array.addAll(ownerArray);
            // A null map only leaves out the company id; the owners already added stay in the
            // list.
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (companyByOrg != null) {
                array.add(companyByOrg.get("id"));
            }
        }
        return array;
    }

    /**
     * Keeper lookup applies the same org check for supplier and customer types. For "bos_org" it
     * limits the list to the header org itself and does not set the orgFuncId parameter that the
     * owner lookup sets.
     */
    @Override
    public void setKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String type = (String) this.getValue("keepertype", rowIndex);

        if (StringUtils.isEmpty(type)) {
            return;
        }

        QFilter f = null;
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (type) {
            case "bd_supplier":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bos_org":
                f = new QFilter("id", "=", org == null ? null : org.getPkValue());
                break;
            case "bd_customer":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
        }

        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * Out-owner lookup is stricter: each of the three types shows a tip and cancels when org is
     * empty. Suppliers may gain a VMI filter. Organisations are limited to the ids from the
     * inherited getOwnerList(long) for the org's "id" and receive orgFuncId "10".
     */
    @Override
    public void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String type = (String) this.getValue("outownertype", rowIndex);

        if (StringUtils.isEmpty(type)) {
            return;
        }

        QFilter f = null;
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (type) {
            case "bd_supplier":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                // The VMI filter is added to the event through F7Utils.addF7Filter, separately
                // from f, which stays null for suppliers when setFilter is called below.
                addVMISelect(e);
                break;
            case "bos_org":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                // This calls the base-class overload that takes an org id, not the no-argument
                // getOwnerList above.
                f = new QFilter("id", "in", getOwnerList(org.getLong("id")));
                showParameter.setCustomParam("orgFuncId", "10");
                break;
            case "bd_customer":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
        }

        showParameter.getListFilterParameter().setFilter(f);
    }

    // VMI business types only offer suppliers with VMI enabled
    private void addVMISelect(BeforeF7SelectEvent e) {
        DynamicObject bizType = (DynamicObject) this.getValue("biztype");
        if (bizType != null) {
            Object bizTypeId = bizType.getPkValue();
            // The business type's primary key is compared with the two constants, and a match with
            // either adds the filter. No business type, or a key matching neither constant, adds
            // nothing.
            if (bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUT_VMI) || bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUTRETURN_VMI)) {
                QFilter q = new QFilter("enablevmi", "=", "1");
                F7Utils.addF7Filter(e, q);
            }
        }
    }

    /**
     * Out-keeper lookup mirrors the keeper lookup: the header org is the only organisation
     * offered, and supplier or customer types need org to be set.
     */
    @Override
    public void setOutKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String type = (String) this.getValue("outkeepertype", rowIndex);

        if (StringUtils.isEmpty(type)) {
            return;
        }

        QFilter f = null;
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (type) {
            case "bd_supplier":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bos_org":
                // A null org here gives an id = null filter rather than a cancel.
                f = new QFilter("id", "=", org == null ? null : org.getPkValue());
                break;
            case "bd_customer":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
        }

        showParameter.getListFilterParameter().setFilter(f);
    }
}
