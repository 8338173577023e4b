/*
 * Provides owner and keeper defaults, field enabling and F7 lookup setup for another bill's
 * inventory rows, built on AbstractSchemeService like its sibling but taking most defaults from
 * the header "org". The default getters switch on the row's type code. The owner, keeper and
 * out-keeper defaults come from "org" for "bos_org", while the out-owner default takes the header
 * "supplyowner" for all three type codes. The F7 handlers read the same header org to gate
 * supplier and customer lists and to narrow organisation lists, and the out-owner supplier list
 * gains a VMI filter when the business type's "domain" is "6".
 */
package kd.scmc.im.business.service;

import java.util.ArrayList;
import java.util.Map;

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

public class MReqOutInvSchemeService extends AbstractSchemeService {

    public MReqOutInvSchemeService() {
        super();
    }

    public MReqOutInvSchemeService(DynamicObject bill) {
        super(bill);
    }

    public MReqOutInvSchemeService(IFormView view) {
        super(view);
    }

    /**
     * Owner default returns the header org's key as a plain Object, without a Long cast, for
     * "bos_org", and null for other types; for example, an org with key 2001 gives 2001.
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        Object ownerId = null;
        // Although the variable is named settleorg, it holds the header "org" value.
        DynamicObject settleorg = (DynamicObject) this.getValue("org");
        if (StringUtils.isEmpty(type)) {
            return ownerId;
        }

        switch (type) {
            case "bos_org":
                if (settleorg != null) {
                    ownerId = settleorg.getPkValue();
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
     * Keeper default matches the owner default: the org key for "bos_org" and null otherwise. Here
     * org is read only inside that branch.
     */
    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        Object keeperId = null;
        if (StringUtils.isEmpty(type)) {
            return keeperId;
        }

        switch (type) {
            case "bos_org":
                DynamicObject org = (DynamicObject) this.getValue("org");
                if (org != null) {
                    keeperId = org.getPkValue();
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
     * Out-owner default is the one case where customer and supplier types also get a value. The
     * three labels fall through to one branch, so each of them returns the supplyowner key cast to
     * Long, and any other code returns null.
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
            case "bd_customer":
            case "bd_supplier":
                // For example, type "bd_customer" with a supplyowner key of 3005 returns 3005L.
                // With no supplyowner the result is null whatever the type.
                if (supplyowner != null) {
                    ownerId = (Long) supplyowner.getPkValue();
                }
                break;
        }

        return ownerId;
    }

    /**
     * Out-keeper default returns the header org key for "bos_org". This is the same key as the
     * keeper default but cast to Long.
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
     * Each enable method resolves one type field for the row and forwards it with its target
     * field. Owner and out-owner use setOwnerFieldEnable; keeper and out-keeper use
     * setKeeperOwnerEnable.
     */
    @Override
    public void setOwnerEnable(int rowIndex) {
        String ownerType = (String) this.getValue("ownertype", rowIndex);
        this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }

    /**
     * The row-entity overloads read the type from the entry itself. Changing a field key here
     * without changing the matching int overload would make the two paths disagree.
     */
    @Override
    public void setOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("ownertype");
        this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }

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
     * Owner lookup limits organisations to the header org rather than a settlement field, and sets
     * orgFuncId to "10". Supplier and customer types are blocked with a tip and a cancelled event
     * while org is empty.
     */
    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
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
                // A missing org still produces a filter, one that compares id with null.
                f = new QFilter("id", "=", org == null ? null : org.getPkValue());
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

        // Null is passed here for supplier or customer types that were allowed through, and for
        // any unexpected type code.
        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * Gathers candidate owner ids: the owners from OwnerHelper for the org, then the company id
     * when getCompanyByOrg returns a map. Without an org it returns an empty list. For example,
     * owners [11, 12] and company 10 give [11, 12, 10].
     */
    public ArrayList<Object> getOwnerList() {
        DynamicObject org = (DynamicObject) this.getValue("org");
        ArrayList<Object> array = new ArrayList<Object>();
        if (!CommonUtils.isNull(org)) {
            // owners of the org plus the company it belongs to
            Long orgId = (Long) org.getPkValue();
            ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
            array.addAll(ownerArray);
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (companyByOrg != null) {
                array.add(companyByOrg.get("id"));
            }
        }
        return array;
    }

    /**
     * Keeper lookup differs from the owner lookup only in the type field it reads and in not
     * setting orgFuncId.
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
     * Out-owner lookup requires the header org for each recognised type before anything else. It
     * then adds the VMI filter for suppliers, or limits organisations to the inherited
     * getOwnerList(long) result for the org id.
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
                addVMISelect(e);
                break;
            case "bos_org":
                if (org == null) {
                    getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                // The overload taking a long comes from the base class; the no-argument
                // getOwnerList in this class is not what runs here.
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

    // business types of domain "6" only offer suppliers with VMI enabled
    private void addVMISelect(BeforeF7SelectEvent e) {
        DynamicObject bizType = (DynamicObject) this.getValue("biztype");
        if (bizType != null) {
            // Here VMI is decided by the business type's "domain" string, not by primary keys. A
            // null domain fails the equals check and adds nothing.
            String domain = bizType.getString("domain");
            if ("6".equals(domain)) {
                QFilter q = new QFilter("enablevmi", "=", "1");
                F7Utils.addF7Filter(e, q);
            }
        }
    }

    /**
     * Out-keeper lookup offers only the header org as an organisation. Supplier and customer types
     * need org to be set, and an empty type leaves the lookup as it was.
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

        // Here f is non-null only for "bos_org", and even then it can compare id with null.
        showParameter.getListFilterParameter().setFilter(f);
    }
}
