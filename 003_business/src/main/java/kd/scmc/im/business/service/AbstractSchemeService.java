package kd.scmc.im.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.OwnerHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 库存事务方案服务基类：读取单据值，以及各单据通用的默认货主/保管者、可录入与 F7 规则
 */
public abstract class AbstractSchemeService implements InvSchemeService {

    private static final String ENTRY = "billentry";

    protected DynamicObject bill;

    protected IFormView view;

    public AbstractSchemeService() {
    }

    public AbstractSchemeService(DynamicObject bill) {
        this.bill = bill;
    }

    public AbstractSchemeService(IFormView view) {
        // Goes through setView, so the screen's bill is taken as well.
        setView(view);
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    /** Takes the screen, and its bill when none is set yet. */
    @Override
    public void setView(IFormView view) {
        this.view = view;
        // A bill set before is kept. The screen's bill is taken only when none was given.
        if (view != null && bill == null) {
            bill = view.getModel().getDataEntity(true);
        }
    }

    public IFormView getView() {
        return view;
    }

    /** A header value: from the screen's model when there is a screen, else from the bill. */
    protected Object getValue(String key) {
        // With a screen its model is read, even when a bill was set apart from it.
        if (view != null) {
            return view.getModel().getValue(key);
        }
        return bill == null ? null : bill.get(key);
    }

    /** A value of an entry row: from the screen's model, else from the bill's billentry row. */
    protected Object getValue(String key, int rowIndex) {
        if (view != null) {
            return view.getModel().getValue(key, rowIndex);
        }
        if (bill == null) {
            return null;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        // A row index out of range reads as null rather than throwing. Only billentry rows are
        // read.
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(key) : null;
    }

    /** An owner field can be entered once the row has an owner type. */
    protected void setOwnerFieldEnable(int rowIndex, String ownerType, String ownerKey) {
        // Without a screen or the field nothing happens, so a service built from a bill alone can
        // call it.
        if (!hasField(ownerKey)) {
            return;
        }
        // Only whether a type is chosen counts, not which type.
        view.setEnable(StringUtils.isNotEmpty(ownerType), rowIndex, ownerKey);
    }

    /**
     * A keeper (or owner) field can be entered for a customer or supplier type; an org type keeps
     * the default org and an empty type leaves nothing to enter.
     */
    protected void setKeeperOwnerEnable(int rowIndex, String type, String key) {
        if (!hasField(key)) {
            return;
        }
        // Any other type, an org type or an empty one, disables the field.
        boolean enable = "bd_customer".equals(type) || "bd_supplier".equals(type);
        view.setEnable(enable, rowIndex, key);
    }

    /** Whether there is a screen whose bill has the field. */
    private boolean hasField(String key) {
        return view != null && view.getModel().getProperty(key) != null;
    }

    /** The org's owners plus its company (the owners an F7 offers); empty for no org. */
    protected List<Object> getOwnerList(DynamicObject org) {
        if (org == null) {
            return new ArrayList<>();
        }
        return getOwnerList(org.getLong("id"));
    }

    /** The org's owners plus its company when that is not one of them. */
    protected List<Object> getOwnerList(Long orgId) {
        // Copied into a new list so the company can be added.
        List<Object> owners = new ArrayList<>(OwnerHelper.getOwners(orgId));
        Long company = getCompanyByOrg(orgId);
        // The company is not added twice when it already is an owner.
        if (company != null && !owners.contains(company)) {
            owners.add(company);
        }
        return owners;
    }

    /** The id of the org's company, or null when it has none. */
    protected Long getCompanyByOrg(Long orgId) {
        if (orgId == null) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        // A result without an id counts as no company.
        return company == null || company.get("id") == null ? null : ((Number) company.get("id")).longValue();
    }

    /**
     * The owner a business org sells the inventory org's stock as: the business org's company when
     * it is one of the inventory org's owners, else null.
     */
    protected Long getDefaultOwner(DynamicObject org, DynamicObject bizOrg) {
        if (org == null || bizOrg == null) {
            return null;
        }
        Long company = getCompanyByOrg(bizOrg.getLong("id"));
        // E.g. the inventory org's owners are 100 and 200: a business org whose company is 100
        // gives 100, one whose company is 300 gives null.
        return company != null && getOwnerList(org).contains(company) ? company : null;
    }

    /**
     * Owner by type: an org type takes the default owner of the row's inventory org (entryreqorg)
     * or of the header org; a customer or supplier type takes the header's customer or supplier.
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        if ("bos_org".equals(type)) {
            // The row's entryreqorg wins over the header org.
            DynamicObject org = (DynamicObject) getValue("entryreqorg", rowIndex);
            org = org == null ? (DynamicObject) getValue("org") : org;
            return org == null ? null : OwnerHelper.getOwnerDefValue(org.getLong("id"));
        }
        // Customer and supplier types take the header's customer or supplier; any other type gives
        // null.
        return getPartner(type);
    }

    /** Keeper by type: an org type is the header org, a customer or supplier the header's. */
    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        if ("bos_org".equals(type)) {
            // An org-type keeper is always the header org; entryreqorg is not read here.
            DynamicObject org = (DynamicObject) getValue("org");
            return org == null ? null : org.getPkValue();
        }
        return getPartner(type);
    }

    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        // The out fields take the same defaults as the in fields.
        return getDefalutOwner(type, rowIndex);
    }

    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {
        return getDefalutKeeper(type, rowIndex);
    }

    private Object getPartner(String type) {
        // Only these two types have a header field; other types give null.
        String key = "bd_customer".equals(type) ? "customer" : "bd_supplier".equals(type) ? "supplier" : null;
        DynamicObject partner = key == null ? null : (DynamicObject) getValue(key);
        return partner == null ? null : partner.getPkValue();
    }

    @Override
    public void setOwnerEnable(int rowIndex) {
        setOwnerFieldEnable(rowIndex, (String) getValue("ownertype", rowIndex), "owner");
    }

    @Override
    public void setOwnerEnable(RowDataEntity row) {
        // Takes the type from the row entity given rather than through getValue.
        setOwnerFieldEnable(row.getRowIndex(), row.getDataEntity().getString("ownertype"), "owner");
    }

    @Override
    public void setKeeperEnable(int rowIndex) {
        setKeeperOwnerEnable(rowIndex, (String) getValue("keepertype", rowIndex), "keeper");
    }

    @Override
    public void setKeeperEnable(RowDataEntity row) {
        setKeeperOwnerEnable(row.getRowIndex(), row.getDataEntity().getString("keepertype"), "keeper");
    }

    @Override
    public void setOutOwnerEnable(int rowIndex) {
        setOwnerFieldEnable(rowIndex, (String) getValue("outownertype", rowIndex), "outowner");
    }

    @Override
    public void setOutOwnerEnable(RowDataEntity row) {
        setOwnerFieldEnable(row.getRowIndex(), row.getDataEntity().getString("outownertype"), "outowner");
    }

    @Override
    public void setOutKeeperEnable(int rowIndex) {
        setKeeperOwnerEnable(rowIndex, (String) getValue("outkeepertype", rowIndex), "outkeeper");
    }

    @Override
    public void setOutKeeperEnable(RowDataEntity row) {
        setKeeperOwnerEnable(row.getRowIndex(), row.getDataEntity().getString("outkeepertype"), "outkeeper");
    }

    /** Org owners are limited to the header org's owner list (org function 10). */
    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
        setOrgOwnerFilter(e, getValue("ownertype", rowIndex));
    }

    /** Org keepers are limited to the header org. */
    @Override
    public void setKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
        setOrgKeeperFilter(e, getValue("keepertype", rowIndex));
    }

    @Override
    public void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
        setOrgOwnerFilter(e, getValue("outownertype", rowIndex));
    }

    @Override
    public void setOutKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
        setOrgKeeperFilter(e, getValue("outkeepertype", rowIndex));
    }

    private void setOrgOwnerFilter(BeforeF7SelectEvent e, Object type) {
        DynamicObject org = (DynamicObject) getValue("org");
        // Only an org type with a header org is limited; other types keep the F7's own list.
        if (!"bos_org".equals(type) || org == null) {
            return;
        }
        // The F7 must open a list screen for this cast.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getOwnerList(org)));
        showParameter.setCustomParam("orgFuncId", "10");
    }

    private void setOrgKeeperFilter(BeforeF7SelectEvent e, Object type) {
        DynamicObject org = (DynamicObject) getValue("org");
        if (!"bos_org".equals(type) || org == null) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Only the header org is offered.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", org.getPkValue()));
    }
}
