/*
 * Supplies default owner and keeper values and field-enable rules for entry rows of an outbound
 * inventory bill. Default owners come from OwnerHelper.getOwnerDefValue for the header org, or,
 * for customer-typed owners, from the customer on a source return application linked to the bill's
 * first entry. Default keepers come from the header org or the header customer. The enable setters
 * cover out-owner, keeper and out-keeper, each reading the row's type field and handing it with
 * the field name to inherited enable helpers. No F7 filtering is overridden in this class.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.OwnerHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 其他出库业务方案服务类
 *
 */
public class OtherOutInvSchemeService extends AbstractSchemeService {
    
    public OtherOutInvSchemeService() {}
    
    public OtherOutInvSchemeService(DynamicObject bill) {
        super(bill);
    }
    
    public OtherOutInvSchemeService(IFormView view) {
        super(view);
    }
    
    /**
     * 获取默认货主
     *
     */
    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        // rowIndex is ignored; both the owner and out-owner defaults come from getDefOwerValue.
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
     * 设置调出货主是否可输入
     *
     */
    @Override
    public void setOutOwnerEnable(int rowIndex) {
        // The type is read from the form model by row index, whereas the RowDataEntity overload
        // below reads it from the entry object.
        String outOwnerType = (String)this.getValue("outownertype", rowIndex);
        this.setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
    }
    
    /**
     * 设置调出货主是否可输入
     *
     */
    @Override
    public void setOutOwnerEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        String outOwnerType = entry.getString("outownertype");
        this.setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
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
     * Returns null when the type is empty or the header org is unset. Otherwise the org's default
     * owner from OwnerHelper is computed first, and getOwnerByType chooses between it ('bos_org')
     * and the source-bill customer ('bd_customer'). Other types give null.
     */
    private Object getDefOwerValue(String type) {
        Object ownerId = null;
        DynamicObject org = (DynamicObject)this.getValue("org");
        if (StringUtils.isEmpty(type) || org == null) {
            return null;
        }
        
        long orgId = org.getLong("id");
        // This is computed even for the customer type, where getOwnerByType does not use it.
        Object defOwer = OwnerHelper.getOwnerDefValue(orgId);
        ownerId = this.getOwnerByType(type, defOwer);
        return ownerId;
    }
    
    /**
     * Keeper rule: 'bos_org' returns the passed org id, 'bd_customer' returns the header customer
     * value, and other types return null.
     */
    private Object getOwnerOrKeeperByType(String type, Object orgId) {
        Object keeperId = null;
        if ("bos_org".equals(type)) {
            keeperId = orgId;
        } else if ("bd_customer".equals(type)) {
            keeperId = this.getValue("customer");
        }
        return keeperId;
    }
    
    private Object getDefalutKeeper(String type) {
        Object keeperId = null;
        DynamicObject org = (DynamicObject)this.getValue("org");
        if (StringUtils.isEmpty(type) || org == null) {
            return null;
        }
        // Passes the org's primary key, so an organisation keeper is the header org itself, while
        // an organisation owner is the helper's default owner for that org.
        keeperId = this.getOwnerOrKeeperByType(type, org.getPkValue());
        return keeperId;
    }
    
    /**
     * Mirrors getOwnerOrKeeperByType, except that customers come from the source bill rather than
     * the header customer field. The parameter named orgId receives the default owner here.
     */
    private Object getOwnerByType(String type, Object orgId) {
        Object keeperId = null;
        if ("bos_org".equals(type)) {
            keeperId = orgId;
        } else if ("bd_customer".equals(type)) {
            keeperId = this.getDefaultCustomerId();
        }
        return keeperId;
    }
    
    /**
     * 获取默认客户
     *
     */
    private Object getDefaultCustomerId() {
        // Only bills of type 'im_otheroutbill' look up a customer; other bill types get null.
        String billName = bill.getDataEntityType().getName();
        if (!"im_otheroutbill".equals(billName)) {
            return null;
        }
        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("billentry");
        if (CollectionUtils.isEmpty(entryCollection)) {
            return null;
        }
        // Only the first entry is inspected. Its source bill id and source entity name decide the
        // lookup, and a missing id or name yields null.
        DynamicObject entry = entryCollection.get(0);
        Object srcbillid = entry.get("srcbillid");
        String srcbillNumber = entry.getString("srcbillentity");
        if (srcbillid == null || StringUtils.isEmpty(srcbillNumber)) {
            return null;
        }
        DynamicObject srcbill = null;
        // Only a 'sm_returnapply' source is loaded, fetching just the id and customer fields. Any
        // other source entity yields null, as does a source bill with no customer. Example: entry
        // 0 with srcbillentity 'sm_returnapply' and srcbillid 7 loads that bill and returns its
        // customer's primary key.
        if ("sm_returnapply".equals(srcbillNumber)) {
            QFilter qFilter = new QFilter("id", "=", srcbillid);
            srcbill = BusinessDataServiceHelper.loadSingle(srcbillNumber, "id,customer", qFilter.toArray());
            if (srcbill != null && srcbill.getDynamicObject("customer") != null) {
                return srcbill.getDynamicObject("customer").getPkValue();
            }
        }
        return null;
    }
    
}
