/*
 * Supplies default owner and keeper values, F7 lookup filters and entry-field enable states for
 * outbound stock bills. Each of these is driven by a type string (bos_org, bd_customer or
 * bd_supplier) held in a type field. Values are read through the inherited getValue: header fields
 * such as org, customer and bizorg without a row index, and entry fields with one. The
 * default-value methods return a primary key or null. The F7 methods either set a filter on the
 * lookup's list parameter or, when the stock organization is missing, show a tip and cancel the
 * event. The default owner organization is worked out at most once per instance and cached.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 出库事务公共下游服务类
 */
public class SaleOutInvSchemeService extends AbstractSchemeService {

    /**
     * Lazily filled cache for the outbound-owner default: null means not yet computed, 0L means
     * computed with no result, and any other value is the owner organization key. It is set on the
     * first bos_org call of getDefalutOutOwner and never recomputed, so later edits to org or
     * bizorg on the same instance do not change it.
     */
    private Long defOwnerOrgId = null;

    public SaleOutInvSchemeService() {
        super();
    }

    public SaleOutInvSchemeService(DynamicObject bill) {
        super(bill);
    }

    public SaleOutInvSchemeService(IFormView view) {
        super(view);
    }

    /**
     * 获取默认货主(货主类型字段:ownertype)
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        Object ownerId = null;
        // The row's outowner is read before the type check, so for bos_org the owner default
        // copies whatever outbound owner the same row already holds; an empty row outowner gives
        // null.
        DynamicObject outowner = (DynamicObject) this.getValue("outowner", rowIndex);
        if (StringUtils.isEmpty(type)) {
            return ownerId;
        }
        switch (type) {
            case "bos_org":
                if (outowner != null) {
                    ownerId = outowner.getPkValue();
                }
                break;
            // Customer comes from the header, so every row with this type gets the same customer
            // key.
            case "bd_customer":
                DynamicObject customer = (DynamicObject) this.getValue("customer");
                if (customer != null) {
                    ownerId = customer.getPkValue();
                }
                break;
            // Supplier and unknown types have no default and fall through to null.
            case "bd_supplier":
                break;
            default:
                break;
        }
        return ownerId;
    }

    /**
     * 获取默认保管者(保管者类型字段:keepertype)
     */
    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        Object keeperId = null;
        // 获取默认保管者的类型
        if (StringUtils.isEmpty(type)) {
            return keeperId;
        } else {
            switch (type) {
                case "bos_org":
                    // The keeper organization defaults to the bill's header stock organization,
                    // not to anything on the row.
                    DynamicObject org = (DynamicObject) this.getValue("org");
                    if (org != null) {
                        keeperId = org.getPkValue();
                    }
                    break;
                case "bd_customer":
                    DynamicObject customer = (DynamicObject) this.getValue("customer");
                    if (customer != null) {
                        keeperId = customer.getPkValue();
                    }
                    break;
                case "bd_supplier":
                    break;
                default:
                    break;
            }
        }
        return keeperId;
    }

    /**
     * 出库货主的默认值由出库货主类型确定【(主键)可为空】
     */
    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        Long ownerId = null;
        // The type argument is ignored here; the outbound owner type is read from the row itself,
        // so outownertype must already be set on that row.
        String outOwnerType = (String) this.getValue("outownertype", rowIndex);
        if (StringUtils.isEmpty(outOwnerType)) {
            return ownerId;
        } else {
            switch (outOwnerType) {
                case "bos_org":
                    // Computed on first use only; initDefOwnerOrgId always leaves a non-null
                    // value, so the equals check below always has a value to test.
                    if (defOwnerOrgId == null) {
                        initDefOwnerOrgId();
                    }
                    // 0L marks that no default owner was found. Example: if bizorg is empty, the
                    // cache holds 0L and every bos_org row gets null; if getDefaultOwner returned
                    // 1001, every bos_org row gets 1001.
                    if (!defOwnerOrgId.equals(0L)) {
                        ownerId = defOwnerOrgId;
                    }
                    break;
                case "bd_customer":
                    DynamicObject customer = (DynamicObject) this.getValue("customer");
                    if (customer != null) {
                        // The cast requires the customer primary key to be a Long; any other key
                        // type throws ClassCastException.
                        ownerId = (Long) customer.getPkValue();
                    }
                    break;
                case "bd_supplier":
                    break;
                default:
                    break;
            }
        }
        return ownerId;
    }

    /**
     * 出库保管者的默认值由库存组织+出库保管者类型确定 【(主键)可为空】
     */
    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {
        Long keeperId = null;
        // Unlike getDefalutOutOwner, this method switches on the type argument, not on a row
        // field.
        if (StringUtils.isEmpty(type)) {
            return keeperId;
        } else {
            switch (type) {
                case "bos_org":
                    // A bos_org outbound keeper defaults to the header stock organization key.
                    DynamicObject org = (DynamicObject) this.getValue("org");
                    if (org != null) {
                        keeperId = (Long) org.getPkValue();
                    }
                    break;
                case "bd_customer":
                    DynamicObject customer = (DynamicObject) this.getValue("customer");
                    if (customer != null) {
                        keeperId = (Long) customer.getPkValue();
                    }
                    break;
                case "bd_supplier":
                    break;
                default:
                    break;
            }
        }
        return keeperId;
    }

    /**
     * 设置货主F7过滤
     */
    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
        // The cast assumes the F7 opens a list; the filter set at the end replaces that list's
        // filter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter f = null;

        String type = (String) this.getValue("ownertype", rowIndex);
        // With no owner type the lookup opens unchanged, with no filter set.
        if (StringUtils.isEmpty(type)) {

            return;
        }

        // Every typed branch below needs the stock organization; without it the user sees a tip
        // and the cancelled event stops the lookup from opening.
        DynamicObject org = (DynamicObject) this.getValue("org");
        switch (type) {
            case "bos_org":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                } else {
                    // Limits choices to the organizations returned by getOwnerList for the stock
                    // organization and passes orgFuncId 10 to the list as a custom parameter.
                    f = new QFilter("id", "in", getOwnerList(org));
                    showParameter.setCustomParam("orgFuncId", "10");

                }
                break;
            // Customer and supplier owners only check the organization; f stays null, so setFilter
            // clears any filter rather than narrowing the list.
            case "bd_customer":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
        // Reached for every type that was not cancelled, including unknown types, which therefore
        // also get a null filter.
        showParameter.getListFilterParameter().setFilter(f);

    }

    /**
     * 设置保管者F7过滤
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
            case "bos_org":
                // For a bos_org keeper the list is narrowed to the stock organization itself; with
                // no organization the filter compares id to null instead of cancelling.
                f = new QFilter("id", "=", org == null ? null : org.getPkValue());
                break;
            case "bd_customer":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * 出库货主F7查询过滤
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
        // The business type is read only for the supplier branch below.
        DynamicObject bizType = (DynamicObject) this.getValue("biztype");
        switch (type) {
            case "bos_org":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                } else {
                    // Same as the owner lookup, but getOwnerList is given the organization key as
                    // a Long instead of the object.
                    f = new QFilter("id", "in", getOwnerList((Long) org.getPkValue()));
                    showParameter.setCustomParam("orgFuncId", "10");
                }
                break;
            case "bd_customer":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                // When the business type's domain is "6", only suppliers whose enablevmi flag is
                // true are offered; any other business type leaves the supplier list unfiltered.
                if(bizType != null && "6".equals(bizType.get("domain"))) {
                    f = new QFilter("enablevmi", "=", Boolean.TRUE);
                }
                break;
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * 出库保管者F7查询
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
            case "bos_org":
                // Mirrors the keeper lookup: a bos_org outbound keeper can only be the stock
                // organization.
                f = new QFilter("id", "=", org == null ? null : org.getPkValue());
                break;
            case "bd_customer":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null) {
                    this.getView().showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * 设置出库保管者是否可以录入
     */
    @Override
    public void setOutKeeperEnable(int rowIndex) {
        // Reads the type from the model by row index; the RowDataEntity overload below reads it
        // straight from the row's data entity instead of through getValue.
        String outKeeperType = (String) this.getValue("outkeepertype", rowIndex);
        // Keeper fields go through the inherited setKeeperOwnerEnable, while owner fields use the
        // private setOwnerEnable below.
        setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");
    }

    /**
     * 设置出库保管者是否可以录入
     */
    @Override
    public void setOutKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("outkeepertype");
        setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");
    }

    /**
     * 出库货主是否可以录入
     */
    @Override
    public void setOutOwnerEnable(int rowIndex) {
        String outOwnerType = (String) this.getValue("outownertype", rowIndex);
        // Uses this class's private three-argument setOwnerEnable, not the inherited keeper
        // helper.
        setOwnerEnable(rowIndex, outOwnerType, "outowner");
    }

    /**
     * 出库货主是否可以录入
     */
    @Override
    public void setOutOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String outOwnerType = entry.getString("outownertype");
        setOwnerEnable(rowIndex, outOwnerType, "outowner");
    }

    /**
     * 设置保管者是否可以录入
     */
    @Override
    public void setKeeperEnable(int rowIndex) {
        // 获取保管者的可用类型
        String keeperType = (String) this.getValue("keepertype", rowIndex);
        // 调用公用方法设置分录字段是否可录入
        setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
    }

    /**
     * 设置保管者是否可以录入
     */
    @Override
    public void setKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("keepertype");
        setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
    }

    /**
     * 设置货主是否可以录入
     */
    @Override
    public void setOwnerEnable(int rowIndex) {
        String ownerType = (String) this.getValue("ownertype", rowIndex);
        setOwnerEnable(rowIndex, ownerType, "owner");
    }

    /**
     * 设置货主是否可以录入
     */
    @Override
    public void setOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("ownertype");
        setOwnerEnable(rowIndex, ownerType, "owner");
    }

    /**
     * 根据货主类型设置出、入库货主分录可以录入
     */
    private void setOwnerEnable(int rowIndex, String keeperOwnerType, String keeperOwnerKey) {
        // An empty type locks the field on that row.
        if (StringUtils.isEmpty(keeperOwnerType)) {
            getView().setEnable(false, rowIndex, keeperOwnerKey);
            return;
        }
        switch (keeperOwnerType) {
            // All three known types enable the field; an unrecognized type leaves its current
            // enable state untouched.
            case "bos_org":
                getView().setEnable(true, rowIndex, keeperOwnerKey);
                break;
            case "bd_customer":
                getView().setEnable(true, rowIndex, keeperOwnerKey);
                break;
            case "bd_supplier":
                getView().setEnable(true, rowIndex, keeperOwnerKey);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化货主组织，判断是否满足关系条件
     */
    private void initDefOwnerOrgId() {
        // Both the business organization and the stock organization are needed; if either is
        // empty, or getDefaultOwner returns null, the cache gets 0L so the lookup is not repeated.
        DynamicObject bizOrg = (DynamicObject) this.getValue("bizorg");
        DynamicObject orgDyc = (DynamicObject) this.getValue("org");
        if (bizOrg != null && orgDyc != null) {
            defOwnerOrgId = getDefaultOwner(orgDyc, bizOrg);
        }
        if (defOwnerOrgId == null) {
            defOwnerOrgId = 0L;
        }
    }

}
