/*
 * Supplies default owner and keeper values, field-enable rules and owner lookup filters for entry
 * rows of a production inventory bill, and recognises only organisation types for defaults. The
 * default getters ignore the row index and delegate to two private helpers, so owner and
 * out-owner, and keeper and out-keeper, each share one rule. Enable setters read the row's type
 * field from the form model or from a RowDataEntity and hand it with the field name to inherited
 * helpers. Both owner F7 hooks run one routine that limits organisation owner lists to the ids
 * from getOwnerList for the header org.
 */
package kd.scmc.im.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产业务方案服务类
 * 自定义业务属性规则实现
 *
 */
public class ProductInvSchemeService extends AbstractSchemeService {
    
    public ProductInvSchemeService() {}
    
    public ProductInvSchemeService(DynamicObject bill) {
        super(bill);
    }
    
    public ProductInvSchemeService(IFormView view) {
        super(view);
    }
    
    /**
     * 获取默认货主
     *
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        // Gives the same value as getDefalutOutOwner for a given type, since both call
        // getDefOwerValue.
        return this.getDefOwerValue(type);
    }
    
    /**
     * 获取默认保管者
     *
     */
    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        // Resolves to the private single-argument overload, not a recursive call.
        return this.getDefalutKeeper(type);
    }
    
    /**
     * 获取默认调出货主
     *
     */
    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        return this.getDefOwerValue(type);
    }
    
    /**
     * 获取默认调出保管者
     *
     */
    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {
        return this.getDefalutKeeper(type);
    }
    
    /**
     * 设置货主是否可输入
     *
     */
    @Override
    public void setOwnerEnable(int rowIndex) {
        // The type is read from the form model by row index; the RowDataEntity overload reads it
        // from the entry object instead.
        String ownerType = (String)this.getValue("ownertype", rowIndex);
        this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }
    
    /**
     * 设置货主是否可输入
     *
     */
    @Override
    public void setOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("ownertype");
        this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
    }
    
    /**
     * 设置保管者是否可输入
     *
     */
    @Override
    public void setKeeperEnable(int rowIndex) {
        String keeperType = (String)this.getValue("keepertype", rowIndex);
        this.setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
    }
    
    /**
     * 设置保管者是否可输入
     *
     */
    @Override
    public void setKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("keepertype");
        this.setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
    }
    
    /**
     * 设置调出保管者是否可输入
     *
     */
    @Override
    public void setOutKeeperEnable(int rowIndex) {
        String outKeeperType = (String)this.getValue("outkeepertype", rowIndex);
        this.setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");
    }
    
    /**
     * 设置调出保管者是否可输入
     *
     */
    @Override
    public void setOutKeeperEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String ownerType = entry.getString("outkeepertype");
        this.setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");
    }
    
    /**
     * 设置货主F7过滤
     *
     */
    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
        // Reads 'ownertype' on the row; the out-owner hook below reads 'outownertype' through the
        // same routine.
        this.handleOwnerAndOutOwnerF7Logic(e, "ownertype", rowIndex);
    }
    
    /**
     * 设置调出货主F7过滤
     *
     */
    @Override
    public void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
        this.handleOwnerAndOutOwnerF7Logic(e, "outownertype", rowIndex);
    }
    
    /**
     * Only 'bos_org' produces a default: the first id from getOwnerList for the header org, or
     * null when that list is empty. Customer, supplier and any other types give null, so such rows
     * start without an owner. Example: a list of [300, 301] yields 300.
     */
    private Object getDefOwerValue(String type) {
        Object ownerId = null;
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        if ("bos_org".equals(type)) {
            DynamicObject orgDyc = (DynamicObject)this.getValue("org");
            List<Object> ownerCache = getOwnerList(orgDyc);
            if (ownerCache.size() > 0) {
                ownerId = ownerCache.get(0);
            }
        }
        return ownerId;
    }
    
    /**
     * An organisation keeper is the header org's own primary key. It is null when the org is unset
     * or the type is anything other than 'bos_org'.
     */
    private Object getDefalutKeeper(String type) {
        Object keeperId = null;
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        DynamicObject orgDyc = (DynamicObject)this.getValue("org");
        if ("bos_org".equals(type) && orgDyc != null) {
            keeperId = orgDyc.getPkValue();
        }
        return keeperId;
    }
    
    /**
     * Customer and supplier owner types, and an unset header org, return before any filter is
     * added, which leaves those lists unrestricted.
     */
    private void handleOwnerAndOutOwnerF7Logic(BeforeF7SelectEvent e, String type, int rowIndex) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        Object ownerType = this.getValue(type, rowIndex);
        if ("bd_customer".equals(ownerType)) {
            return;
        }
        if ("bd_supplier".equals(ownerType)) {
            return;
        }
        // 库存组织
        DynamicObject orgDyc = (DynamicObject)this.getValue("org");
        if (orgDyc == null) {
            return;
        }
        List<Object> ownerCache = getOwnerList(orgDyc);
        // Restricts the selectable records to the ids in the owner list for the header org.
        QFilter ownerFilter = new QFilter("id", "in", ownerCache);
        showParameter.getListFilterParameter().setFilter(ownerFilter);
        showParameter.setCustomParam("orgFuncId", "10");
    }
    
}
