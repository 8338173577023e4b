/*
 * Backs the edit form of an inventory initialization bill, whose "billentry" rows carry opening,
 * received and sent quantities in the entry unit, the base unit and a second unit, plus a price
 * and an amount. New and copied bills get a currency from the org's base currency and default
 * owner and keeper values on each row. Copied bills also lose any warehouse whose initialization
 * is finished. propertyChanged sends each edited field to a recalculation of price, amount or
 * converted quantities, then refreshes the grid. Derived values are written between beginInit and
 * endInit so that writing them does not start another round of propertyChanged.
 */
package kd.scmc.im.formplugin.acc.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * Also registered as an F7 listener so that owner lookups pass through beforeF7Select.
 */
public class InitBillPlugin extends ImBillEditPlugin implements BeforeF7SelectListener {
    /**
     * Decimal places kept when price is derived from amount divided by qty.
     */
    private static final int pricePrecision = 10;
    /**
     * Row fields reset to null whenever the material of a row changes, so quantities and prices
     * left over from the old material do not stay on the row.
     */
    private static String[] clearFields = new String[] {"ystartqty", "yreceiveqty", "ysendqty", "ystartbaseqty",
        "yreceivebaseqty", "ysendbaseqty", "ystartqtyunit2nd", "yreceiveqtyunit2nd", "ysendqtyunit2nd",
        "ystartqty", "price", "amount"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "owner" is registered here; beforeF7Select also handles "outowner" and "warehouse".
        FormUtils.addF7Listener(this, new String[] {"owner"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The currency is set first so the price column's enable state is known before the row
        // defaults are applied.
        initCurrency();
        setAllEntryDefValue();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        List<RowDataEntity> list = e.getRows();
        for (RowDataEntity row : list) {
            // Sets whether price can be edited on each row as the grid binds it.
            BillViewHelper.initPriceEnable(row, getView());
        }
    }

    /**
     * Looks up the org's currency table. If it is found, the base currency becomes the bill
     * currency; otherwise the currency is cleared. Price stays editable only when a currency was
     * found.
     */
    private void initCurrency() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        boolean hasCurrency = false;
        if (org != null) {
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
            if (map != null) {
                model.setValue("currency", map.get("baseCurrencyID"));
                hasCurrency = true;
            }
        }

        // A missing org or a missing currency table both leave the bill with no currency.
        if (!hasCurrency) {
            model.setValue("currency", null);
        }
        this.getView().setEnable(hasCurrency, new String[] {"price"});
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A currency that was copied is kept; the org lookup runs only when the copy has none.
        Object currency = this.getModel().getValue("currency");
        if (currency == null) {
            initCurrency();
        }
        // The copy may carry warehouses whose initialization has since finished, so they are
        // checked again.
        dealWarehouseAfterCopy();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if ("billentry".equalsIgnoreCase(e.getEntryProp().getName())) {
            // Defaults are applied to the last row only, on the basis that the new row was
            // appended at the end.
            setDefault(this.getModel().getEntryRowCount("billentry") - 1);
            // Price enable, unlike the defaults, is set for each row that was added.
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                BillViewHelper.initPriceEnable(rowDataEntity, getView());
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each handled field gets a narrower choice list: owner fields are filtered by their
        // matching type field, and warehouse by the org's warehouses that are still being
        // initialized.
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "owner" :
                setOwnerFilter(e, "ownertype");
                break;
            case "outowner" :
                setOwnerFilter(e, "outownertype");
                break;
            case "warehouse" :
                this.setWarehouseFilter(e);
                break;
            default :
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // With no org the id is 0, so owner and keeper defaults chosen from the type fields use 0.
        Long orgId = CommonUtils.isNull(org) ? 0L : org.getLong("id");
        // Only the default case clears this flag. Since propName is the same on every pass, the
        // flag ends up false only for fields not handled here. An empty change set leaves it true,
        // so the grid is refreshed anyway.
        boolean fieldRelateChange = true;
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            int rowIndex = valueSet[i].getRowIndex();
            switch (propName) {
                case "org" :
                    this.initCurrency();
                    break;
                case "qty" :
                    calPriceAndAmountByInputAmount(rowIndex);
                    break;
                case "price" :
                    this.calculatedAmount(rowIndex);
                    break;
                case "amount" :
                    this.calculatedPrice(rowIndex);
                    break;
                // A new entry unit changes the unit-to-base rate, so the base quantities and
                // second-unit quantities of all three quantity kinds are worked out again from the
                // entry-unit values.
                case "unit" :
                    this.changeQty2invByRate("ystartbaseqty", this.getModel().getValue("ystartqty", rowIndex), rowIndex);
                    this.changeQty2invByRate("yreceivebaseqty", this.getModel().getValue("yreceiveqty", rowIndex), rowIndex);
                    this.changeQty2invByRate("ysendbaseqty", this.getModel().getValue("ysendqty", rowIndex), rowIndex);
                    this.setConvertValue("ystartqtyunit2nd", (BigDecimal)this.getModel().getValue("ystartqty", rowIndex),
                        rowIndex, Boolean.TRUE, Boolean.FALSE);
                    this.setConvertValue("yreceiveqtyunit2nd", (BigDecimal)this.getModel().getValue("yreceiveqty", rowIndex),
                        rowIndex, Boolean.TRUE, Boolean.FALSE);
                    this.setConvertValue("ysendqtyunit2nd", (BigDecimal)this.getModel().getValue("ysendqty", rowIndex),
                        rowIndex, Boolean.TRUE, Boolean.FALSE);
                    break;
                // Any of the six quantity fields is converted into its partner fields by
                // changeQty.
                case "ystartqty" :
                case "yreceiveqty" :
                case "ysendqty" :
                case "ystartqtyunit2nd" :
                case "yreceiveqtyunit2nd" :
                case "ysendqtyunit2nd" :
                    changeQty(propName, newValue, rowIndex);
                    break;
                case "material" :
                    changeMaterial(newValue, rowIndex);
                    break;
                // Owner fields default to OwnerHelper's value for the org, while keeper fields
                // below default to the org id itself.
                case "ownertype" :
                    initDefValueByType(OwnerHelper.getOwnerDefValue(orgId), rowIndex, propName, "owner");
                    break;
                case "outownertype" :
                    initDefValueByType(OwnerHelper.getOwnerDefValue(orgId), rowIndex, propName, "outowner");
                    break;
                case "keepertype" :
                    initDefValueByType(orgId, rowIndex, propName, "keeper");
                    break;
                case "outkeepertype" :
                    initDefValueByType(orgId, rowIndex, propName, "outkeeper");
                    break;
                // Both of these can change which rows get defaults, so defaults are applied again
                // to every row.
                case "biztype" :
                case "invscheme" :
                    this.setAllEntryDefValue();
                    break;
                case "ispresent" :
                    this.setPrice(rowIndex, newValue);
                    break;
                case "inputamount" :
                    this.calculatedAmountAndPrice(newValue);
                    break;
                default :
                    // Any other property needs no recalculation and no grid refresh.
                    fieldRelateChange = false;
                    break;
            }
        }
        if (fieldRelateChange) {
            this.getView().updateView("billentry");
        }
    }

    /**
     * Chooses which of price and amount to derive after qty changes. With the "entryRowOp" show
     * parameter present, amount is always derived from price. Otherwise the header flag
     * "inputamount" decides: true derives price from the amount the user entered, false derives
     * amount from price.
     */
    private void calPriceAndAmountByInputAmount(int rowIndex) {
        Object entryRow = this.getView().getFormShowParameter().getCustomParam("entryRowOp");
        if (null != entryRow) {
            this.calculatedAmount(rowIndex);
        } else {
            Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
            if (inputAmount) {
                this.calculatedPrice(rowIndex);
            } else {
                this.calculatedAmount(rowIndex);
            }
        }
    }


    /**
     * Runs when the header "inputamount" flag flips. Every row is re-enabled and recalculated so
     * that, across the bill, the entered value is either amount or price, never both.
     */
    private void calculatedAmountAndPrice(Object newValue) {
        if (newValue instanceof Boolean) {
            Boolean inputAmount = (Boolean)newValue;
            int rowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; i++) {
                Boolean isPresent = (Boolean)this.getModel().getValue("ispresent", i);
                // Rows with "ispresent" set have both price and amount locked. Other rows can edit
                // amount only when inputAmount is true, and price only when it is false.
                this.getView().setEnable(isPresent ? Boolean.FALSE : inputAmount, i, new String[] {"amount"});
                this.getView().setEnable(isPresent ? Boolean.FALSE : !inputAmount, i, new String[] {"price"});
                if (inputAmount) {
                    this.calculatedPrice(i);
                } else {
                    this.calculatedAmount(i);
                }
            }
        }
    }

    /**
     * When "ispresent" is turned on, both price and amount end up zero. With a nonzero price,
     * writing price 0 fires the "price" case, and calculatedAmount then sets amount 0. With no
     * price, writing amount 0 fires the "amount" case, and calculatedPrice then sets price 0.
     */
    private void setPrice(int rowIndex, Object newValue) {
        if (newValue instanceof Boolean) {
            Boolean isPresent = (Boolean)newValue;
            if (isPresent) {
                BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex);
                if (BigDecimalUtils.isNullOrZero(price)) {
                    this.getModel().setValue("amount", BigDecimal.ZERO, rowIndex);
                } else {
                    this.getModel().setValue("price", BigDecimal.ZERO, rowIndex);
                }
            }
            // The enable rule matches calculatedAmountAndPrice, applied to this row alone.
            Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
            this.getView().setEnable(isPresent ? Boolean.FALSE : !inputAmount, rowIndex, new String[] {"price"});
            this.getView().setEnable(isPresent ? Boolean.FALSE : inputAmount, rowIndex, new String[] {"amount"});
        }
    }

    /**
     * Price is amount / qty, or zero when either value is missing or zero. It is written under
     * beginInit so the "price" case does not recompute amount from it.
     */
    private void calculatedPrice(int rowIndex) {
        IDataModel model = this.getModel();
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal qty = (BigDecimal)model.getValue("qty", rowIndex);
        BigDecimal amount = (BigDecimal)model.getValue("amount", rowIndex);
        if (qty != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0
            && qty.compareTo(BigDecimal.ZERO) != 0) {
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP; for example, amount 100 and qty 3 give
            // 33.3333333333.
            price = amount.divide(qty, pricePrecision, 4);
        }
        model.beginInit();
        model.setValue("price", price, rowIndex);
        model.endInit();
    }

    private void calculatedAmount(int rowIndex) {
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowIndex);
        BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex);
        BigDecimal amount = BigDecimal.ZERO;
        // A missing or zero qty or price makes the amount zero. The amount is written under
        // beginInit so the "amount" case does not derive the entered price back from it.
        this.getModel().beginInit();
        if (BigDecimalUtils.isNullOrZero(qty) || BigDecimalUtils.isNullOrZero(price)) {
            this.getModel().setValue("amount", amount, rowIndex);
            this.getModel().endInit();
            return;
        }
        // The scale comes from the "amtprecision" of the bill's currency.
        int precision = getPrecision("currency", "amtprecision");

        amount = qty.multiply(price);
        // endInit is called before the throw so the model is not left in init mode when the
        // exception escapes.
        if (amount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            this.getModel().endInit();
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
        }
        // For example, qty 3 × price 33.3333333333 = 99.9999999999, which at 2 decimals half-up
        // becomes 100.00.
        this.getModel().setValue("amount", amount.setScale(precision, 4), rowIndex);
        this.getModel().endInit();
    }

    /**
     * Fills the row's entry date and its owner and keeper defaults. It needs both an org and a
     * warehouse on the row; without them it does nothing at all, not even the owner defaults.
     */
    protected void setDefault(int currentIndex) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", currentIndex);

        if (org == null || warehouse == null) {
            return;
        }

        // The initialization header for this org and warehouse pair supplies the start date.
        QFilter qFilter = new QFilter("org", "=", org.getPkValue());
        QFilter qFilter1 = new QFilter("warehouse", "=", warehouse.getPkValue());
        // 根据org和warehouse查询库存初始化单据头获取初始化日期
        DynamicObject invStart = QueryServiceHelper.queryOne("im_invstart", "startdate",
            new QFilter[] {qFilter, qFilter1});

        if (invStart != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(invStart.getDate("startdate"));
            // Calendar is lenient by default, so a start date on the 1st becomes day 0 and rolls
            // back to the last day of the previous month.
            c.set(Calendar.DATE, c.get(Calendar.DATE) - 1);
            // 把初始化日期的前一天赋值给录入日期
            this.getModel().setValue("stockindate", c.getTime(), currentIndex);
        }
        Object defOwner = OwnerHelper.getOwnerDefValue(org.getLong("id"));
        // 初始化默认owner。默认根据org设置对应值
        this.initDefaultOwnerAndKeeper(org, defOwner, currentIndex);
    }

    /**
     * Clears the dependent fields first, then applies defaults again only if a new material was
     * chosen. Clearing to an empty material leaves the row cleared.
     */
    protected void changeMaterial(Object newValue, int rowIndex) {
        IDataModel bill = this.getModel();
        // The clearing happens under beginInit, so nulling the quantities does not start the
        // quantity conversions in propertyChanged.
        this.clearMaterialInfo(bill, rowIndex);
        if (CommonUtils.isNull(newValue)) {
            return;
        }
        this.setDefault(rowIndex);
    }

    private void clearMaterialInfo(IDataModel bill, int rowIndex) {
        bill.beginInit();
        for (String key : clearFields) {
            bill.setValue(key, null, rowIndex);
        }
        bill.endInit();
    }

    /**
     * Entry-unit fields (flags TRUE, FALSE) are converted to their second-unit partner and to base
     * qty through the unit rate. Second-unit fields (flags FALSE, TRUE) are converted back to the
     * entry unit and to base qty through the second-unit rate.
     */
    protected void changeQty(String fieldName, Object value, int rowIndex) {
        BigDecimal valueDec = (BigDecimal)value;
        switch (fieldName) {
            case "ystartqty" :
                this.setConvertValue("ystartqtyunit2nd", valueDec, rowIndex, Boolean.TRUE, Boolean.FALSE);
                this.changeQty2invByRate("ystartbaseqty", valueDec, rowIndex);
                break;
            case "yreceiveqty" :
                this.setConvertValue("yreceiveqtyunit2nd", valueDec, rowIndex, Boolean.TRUE, Boolean.FALSE);
                this.changeQty2invByRate("yreceivebaseqty", valueDec, rowIndex);
                break;
            case "ysendqty" :
                this.setConvertValue("ysendqtyunit2nd", valueDec, rowIndex, Boolean.TRUE, Boolean.FALSE);
                this.changeQty2invByRate("ysendbaseqty", valueDec, rowIndex);
                break;
            case "ystartqtyunit2nd" :
                this.setConvertValue("ystartqty", valueDec, rowIndex, Boolean.FALSE, Boolean.TRUE);
                this.changeNd2invByRate("ystartbaseqty", valueDec, rowIndex);
                break;
            case "yreceiveqtyunit2nd" :
                this.setConvertValue("yreceiveqty", valueDec, rowIndex, Boolean.FALSE, Boolean.TRUE);
                this.changeNd2invByRate("yreceivebaseqty", valueDec, rowIndex);
                break;
            case "ysendqtyunit2nd" :
                this.setConvertValue("ysendqty", valueDec, rowIndex, Boolean.FALSE, Boolean.TRUE);
                this.changeNd2invByRate("ysendbaseqty", valueDec, rowIndex);
                break;
            default :
                break;
        }
    }

    /**
     * Converts a quantity between the entry unit and the second unit. inv2ndFlag asks for entry to
     * second unit, nd2invFlag for the reverse. The material's unit conversion direction must also
     * allow the requested way. The result is written under beginInit, so the target field does not
     * convert back into the source.
     */
    protected void setConvertValue(String field, BigDecimal value, int rowIndex, Boolean inv2ndFlag, Boolean nd2invFlag) {
        IDataModel bill = this.getModel();
        DynamicObject materialInvInfo = (DynamicObject)bill.getValue("material", rowIndex);
        if (CommonUtils.isNull(materialInvInfo)) {
            return;
        }
        // The row's material is resolved to its master material; if that fails, an error is raised
        // instead of converting.
        DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
        if (material == null) {
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV()));
        }
        // Entry unit to base unit rate, or zero when the row lacks material, unit or base unit.
        BigDecimal unitRate = getUnit2BaseUnitRate(rowIndex);
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        // A second unit is in use only when the material has an "auxptyunit".
        Boolean isUseUnit2nd = auxptyUnit != null;
        String unitConvertDir = material.getString("unitconvertdir");

        // The second-unit rate is cached in the page cache under a key per row, such as
        // "unit2ndrate_0" for the first row.
        BigDecimal unit2ndRate = AuxQtyAndUnitHelper.getRateCache(this.getPageCache(), material,
            "unit2ndrate_" + rowIndex);

        // A missing or zero unit2nd or unit rate leaves the target field unchanged, which also
        // avoids dividing by zero below.
        if (unit2ndRate == null || unit2ndRate.compareTo(BigDecimal.ZERO) == 0
            || unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        boolean inv2nd = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir);
        boolean nd2inv = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir);
        boolean uInvAndU2nd = UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        // The formulas below read unit2ndRate as second-unit-to-base: value × unitRate gives base
        // qty, and dividing by unit2ndRate gives second-unit qty.
        bill.beginInit();
        if (isUseUnit2nd && (inv2nd || uInvAndU2nd) && inv2ndFlag) {
            // divide with mode 4 (half-up) keeps the scale of the product; for example, 7 × 12 =
            // 84 and 84 / 24 = 3.5, which becomes 4 at scale 0.
            BigDecimal unit2ndQty = value.multiply(unitRate).divide(unit2ndRate, 4);
            if (unit2ndQty.abs().compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
                this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_BASE_QTY()));
            } else {
                this.getModel().setValue(field, unit2ndQty, rowIndex);
            }
        } else if (isUseUnit2nd && (nd2inv || uInvAndU2nd) && nd2invFlag) {
            // The reverse direction: second-unit qty × unit2ndRate gives base qty, and dividing by
            // unitRate gives entry-unit qty.
            BigDecimal ynd2invQty = value.multiply(unit2ndRate).divide(unitRate, 4);
            if (ynd2invQty.abs().compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
                this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_BASE_QTY()));
            } else {
                this.getModel().setValue(field, ynd2invQty, rowIndex);
            }
        }
        bill.endInit();
    }

    /**
     * Applies owner and keeper defaults to every row; it does nothing when the bill has no org.
     */
    protected void setAllEntryDefValue() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");

        if (CommonUtils.isNull(org)) {
            return;
        }

        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        // The default owner is looked up once and shared across all rows.
        Object defOwner = OwnerHelper.getOwnerDefValue(org.getLong("id"));
        for (int i = 0; i < entryRowCount; i++) {
            initDefaultOwnerAndKeeper(org, defOwner, i);
        }
    }

    /**
     * Sets owner, out-owner, keeper and out-keeper defaults for one row.
     */
    protected void initDefaultOwnerAndKeeper(DynamicObject org, Object defOwnerId, int rowIndex) {
        Object item = this.getModel().getValue("srcbillid", 0);
        // Reads "srcbillid" from row 0 whatever rowIndex is, so defaults are applied only when the
        // first row's source bill id is 0L.
        if (CommonUtils.isNull(org) || !item.equals(0L)) {
            return;
        }
        initDefValueByType(defOwnerId, rowIndex, "ownertype", "owner");
        initDefValueByType(defOwnerId, rowIndex, "outownertype", "outowner");
        initDefValueByType(org.getLong("id"), rowIndex, "keepertype", "keeper");
        initDefValueByType(org.getLong("id"), rowIndex, "outkeepertype", "outkeeper");
    }

    /**
     * When the type field is "bos_org", baseField is set to the given id. Only "keepertype" also
     * toggles editing: keeper is locked for an org keeper and unlocked for any other type.
     * "outkeepertype" never changes enable state.
     */
    protected void initDefValueByType(Object orgId, int rowIndex, String type, String baseField) {
        // Rows for which isPushOrDraw is true keep their values untouched.
        if (isPushOrDraw(rowIndex)) return;
        if ("bos_org".equals(this.getModel().getValue(type, rowIndex))) {
            this.getModel().setValue(baseField, orgId, rowIndex);
            if ("keepertype".equals(type)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {baseField});
            }
        } else if ("keepertype".equals(type)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {baseField});
        }
    }

    /**
     * Returns the entry-unit-to-base-unit rate, or zero if the material, master material, unit or
     * base unit is missing. A zero rate makes changeQty2invByRate write a base qty of 0, and makes
     * setConvertValue return early.
     */
    protected BigDecimal getUnit2BaseUnitRate(int rowIndex) {
        BigDecimal result = BigDecimal.ZERO;
        DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
        DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
        DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", rowIndex);
        DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", rowIndex);
        if (!CommonUtils.isNull(material) && !CommonUtils.isNull(masterMaterial) && !CommonUtils.isNull(unit)
            && !CommonUtils.isNull(baseUnit)) {
            result = BillQtyAndUnitHelper.getUnitRateConv((Long)masterMaterial.getPkValue(), (Long)unit.getPkValue(),
                (Long)baseUnit.getPkValue());
        }
        return result;
    }

    protected void changeQty2invByRate(String field, Object qty, int rowIndex) {
        // For example, 5 entry units at a rate of 12 give a base qty of 60.
        BigDecimal qty_all = ((BigDecimal)qty).multiply(this.getUnit2BaseUnitRate(rowIndex));
        this.compareToQty(field, rowIndex, qty_all);
    }

    /**
     * Base qty from a second-unit qty is qty × unit2ndRate.
     */
    protected void changeNd2invByRate(String field, Object qty, int rowIndex) {
        DynamicObject materialInfo = (DynamicObject)this.getModel().getValue("material", rowIndex);
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        String unitConvertDir = material.getString("unitconvertdir");
        // Materials with no conversion, or converting only from entry unit to second unit, have no
        // second-unit-to-base path, so nothing is written.
        if (UnitConvertDirEnum.NONE.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)) {
            return;
        }
        BigDecimal unit2ndRate = AuxQtyAndUnitHelper.getRateCache(this.getPageCache(), material,
            "unit2ndrate_" + rowIndex);

        // Without a usable second-unit rate, the base qty is left as it was.
        if (unit2ndRate == null || unit2ndRate.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal qty_unit2ndRate = ((BigDecimal)qty).multiply(unit2ndRate);
        this.compareToQty(field, rowIndex, qty_unit2ndRate);
    }

    /**
     * Writes a computed quantity unless its absolute value exceeds the allowed maximum. In that
     * case the user sees a notification and the field keeps its old value.
     */
    private void compareToQty(String field, int rowIndex, BigDecimal qty_unit2ndRate) {
        if (qty_unit2ndRate.abs().compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            this
                .getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_BASE_QTY()));
        } else {
            // Written under beginInit so that the base-qty change does not reach propertyChanged.
            this.getModel().beginInit();
            this.getModel().setValue(field, qty_unit2ndRate, rowIndex);
            this.getModel().endInit();
        }
    }

    /**
     * Restricts warehouse selection to the org's warehouses whose initialization is not finished.
     * With no org, no filter is added.
     */
    protected void setWarehouseFilter(BeforeF7SelectEvent e) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (CommonUtils.isNull(org)) {
            return;
        }
        Long[] unFinishInitWHId = WarehouseHelper.getAllUnFinishInitWarehouseIDs((Long)org.getPkValue());
        setF7IdFilter(e, unFinishInitWHId);

    }

    // 如果仓库已经执行库存启用了的话就清除
    protected void dealWarehouseAfterCopy() {
        // Without an org, warehouses on the copied rows are kept as they are.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (CommonUtils.isNull(org)) {
            return;
        }
        // Fetched once and then checked against every row.
        Long[] unFinishInitWHId = WarehouseHelper.getAllUnFinishInitWarehouseIDs((Long)org.getPkValue());

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject value = (DynamicObject)this.getModel().getValue("warehouse", i);
            // A row keeps its warehouse only if it has one and that id is in the unfinished list.
            // If the list itself is null, every row's warehouse is cleared.
            if (CommonUtils.isNull(value) || CommonUtils.isNull(unFinishInitWHId)
                || !Arrays.asList(unFinishInitWHId).contains(value.getPkValue())) {
                this.getModel().setValue("warehouse", null, i);
            }
        }
    }
}
