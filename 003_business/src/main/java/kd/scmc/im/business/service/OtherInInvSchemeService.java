/*
 * Supplies the default owner and keeper values, field-enable rules and owner lookup filters for an
 * inventory bill's entry rows, reading header and row values through the inherited getValue. The
 * four getDefalut* overrides ignore the row index and delegate to two private helpers, so the in
 * and out variants of owner and keeper receive the same value for the same type. The enable
 * setters read the row's type field, either from the form by index or from a RowDataEntity, and
 * pass it with the target field name to inherited enable helpers. Both F7 hooks share one routine
 * that restricts organisation-typed owner lists to the owners returned by getOwnerList for the
 * header org.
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
 * 其他入库业务方案服务类
 * 其他入库单自定义实现取默认业务属性规则
 *
 */
public class OtherInInvSchemeService extends AbstractSchemeService {
    
    public OtherInInvSchemeService() {}
    
    public OtherInInvSchemeService(DynamicObject bill) {
        super(bill);
    }
    
    public OtherInInvSchemeService(IFormView view) {
        super(view);
    }
    
    /**
     * 获取默认货主
     *
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        // rowIndex is not used: the default depends only on the type and on header fields, so
        // every row with the same type gets the same owner.
        return this.getDefOwerValue(type);
    }
    
    /**
     * 获取默认保管者
     *
     */
    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        // Calls the private one-argument overload, not itself, because overload resolution picks
        // getDefalutKeeper(String) by argument count.
        return this.getDefalutKeeper(type);
    }
    
    /**
     * 获取默认调出货主
     *
     */
    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        // Uses the same rule as the owner default, so the out-owner and owner defaults coincide
        // for a given type.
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
        // The type is read from the form model by row index; the RowDataEntity overload below
        // reads the same field from the entry object instead.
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
        // The row's ownertype decides whether a filter is applied at all; see
        // handleOwnerAndOutOwnerF7Logic.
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
     * An empty type returns null. 'bos_org' takes the first element of getOwnerList for the header
     * org, 'bd_customer' takes the header customer value, and any other type, such as
     * 'bd_supplier', returns null. Example: if getOwnerList returns [101, 205], the default is
     * 101.
     */
    private Object getDefOwerValue(String type) {
        Object ownerId = null;
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        if ("bos_org".equals(type)) {
            DynamicObject orgDyc = (DynamicObject)this.getValue("org");
            List<Object> ownerCache = getOwnerList(orgDyc);
            // An empty owner list leaves the result null rather than failing on get(0).
            if (ownerCache.size() > 0) {
                ownerId = ownerCache.get(0);
            }
        } else if ("bd_customer".equals(type)) {
            ownerId = this.getValue("customer");
        }
        return ownerId;
    }
    
    /**
     * Organisation keepers default to the header org itself, its primary key, not to an entry of
     * getOwnerList. Customer keepers use the header customer value, and anything else yields null.
     */
    private Object getDefalutKeeper(String type) {
        Object keeperId = null;
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        DynamicObject orgDyc = (DynamicObject)this.getValue("org");
        // If the org is unset, the organisation case falls through and null is returned.
        if ("bos_org".equals(type) && orgDyc != null) {
            keeperId = orgDyc.getPkValue();
        } else if ("bd_customer".equals(type)) {
            keeperId = this.getValue("customer");
        }
        return keeperId;
    }
    
    /**
     * type names the row field holding the owner type ('ownertype' or 'outownertype'). Customer
     * and supplier types leave the list unfiltered, and an unset org also returns without a
     * filter.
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
        // Limits the selectable records to the ids in ownerCache, and the custom parameter is
        // carried along with the same list show parameter.
        QFilter ownerFilter = new QFilter("id", "in", ownerCache);
        showParameter.getListFilterParameter().setFilter(ownerFilter);
        showParameter.setCustomParam("orgFuncId", "10");
        
    }
    
}
