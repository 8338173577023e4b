/*
 * Splits one entry row's quantities and amounts across that row and the rows newly split from it
 * when an entry-row operation runs on an inventory bill. calQtyTypeFields is the entry point:
 * getRowIndexQtyMapping computes an even share per row, setQtyValue writes those shares,
 * dealLastLineField puts any rounding remainder on the last new row, and reCalLastRowAmount does
 * the same for amount fields. Opening-balance bills take calInitBillQty instead. The unitPrecision
 * and amountFields fields are instance state that these methods share across calls.
 */
package kd.scmc.im.formplugin.entryrowop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * @Description 出入库表单上数量分录行操作扩展插件
 */
public class ImBillEntryRowOpFormPlugin implements IEntryRowOpFormPlugin {


    /**
     * Decimal places used when dividing quantities; it is overwritten by the unit's precision and
     * keeps the last value read when a row has no unit.
     */
    private Integer unitPrecision = 10;
    /**
     * Amount field keys that reCalLastRowAmount tries; filled by initAmountFields on each call.
     */
    private List<String> amountFields = new ArrayList<>(8);

    @Override
    public void calQtyTypeFields(EntryRowOpArgs args) {

        IFormView billView = args.getView();
        IDataModel model = billView.getModel();
        String entityName = model.getDataEntityType().getName();
        this.initAmountFields();
        String entryKey = args.getEntryKey();
        Integer srcRowIndex = args.getSrcRowIndex();
        List<Integer> newRowIndex = args.getNewRowIndex();
        // Each map holds the source row plus every new row, and is empty when there are no new
        // rows, no entries, or a null or zero source quantity.
        Map<Integer, BigDecimal> rowQtyMap = this.getRowIndexQtyMapping(model, entryKey, "qty", "unit", srcRowIndex, newRowIndex);
        Map<Integer, BigDecimal> rowAuxQtyMap = this.getRowIndexQtyMapping(model, entryKey, "qtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        // An empty qty map means there is nothing to split, so the operation stops here.
        if (rowQtyMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("选中的行未填写数量, 拆分行数量金额等字段无法计算。",
                    "ImBillEntryRowOpFormPlugin_0", "scmc-im-formplugin", new Object[0]));
        }

        // Snapshot of the source row taken before any writes, so that reCalLastRowAmount can still
        // read the original amounts after they are overwritten.
        DynamicObject oldEntryInfo = (DynamicObject) OrmUtils.clone(model.getEntryRowEntity(entryKey, srcRowIndex), false, false);

        if ("im_initbill".equals(entityName)) {
        	this.calInitBillQty( billView, entryKey, srcRowIndex, newRowIndex,rowQtyMap);
        } else {
            // Read before qty is rewritten, because that write may change baseqty on the source
            // row.
            BigDecimal srcBaseQty = (BigDecimal) model.getValue("baseqty", srcRowIndex);
            this.setQtyTriggerChange(model, entityName, entryKey, srcRowIndex, newRowIndex, rowQtyMap);
            // Writes between beginInit and endInit are made as initialisation writes, unlike the
            // qty writes just above.
            model.beginInit();
            this.setQtyValue(model, srcRowIndex, newRowIndex, rowAuxQtyMap, "qtyunit2nd");
            // Relies on baseqty having been updated on the source row by the qty change, then puts
            // the remainder on the last new row.
            this.dealLastLineField(model, srcBaseQty, srcRowIndex, newRowIndex, "baseqty");
            // On purchase receipts the qualified quantities of the last new row are copied from
            // its adjusted quantities, so they stay equal to them.
            if ("im_purreceivebill".equals(entityName)) {
                Integer lastIndex = newRowIndex.get(newRowIndex.size() - 1);
                Object lastBaseQty = model.getValue("baseqty", lastIndex);
                Object lastQty = model.getValue("qty", lastIndex);
                model.setValue("qualifiedbaseqty", lastBaseQty, lastIndex);
                model.setValue("qualifiedqty", lastQty, lastIndex);
            }
            model.endInit();
        }
        model.beginInit();
        this.reCalLastRowAmount(model, srcRowIndex, newRowIndex, oldEntryInfo);
        model.endInit();
        billView.updateView(entryKey);


        // Field enablement is per row, so every new row and the source row get excess and shortage
        // ratios enabled only when uncontrolledqty is false.
        if ("im_materialreqbill".equals(entityName)) {
            List<Integer> rowIndexs = new ArrayList<>(newRowIndex);
            rowIndexs.add(srcRowIndex);
            for (Integer rowIndex : rowIndexs) {
                boolean unControlLedQty = (boolean) model.getValue("uncontrolledqty", rowIndex);
                billView.setEnable(!unControlLedQty, rowIndex, new String[]{"excessratio"});
                billView.setEnable(!unControlLedQty, rowIndex, new String[]{"shortageratio"});
            }
        }

        // Flags the page cache so that the changed entry data is treated as modified.
        IPageCache pageCache = billView.getPageCache();
        pageCache.put("CheckDataChange", "true");
    }
    private void initAmountFields(){
        this.amountFields.add("amount");
        this.amountFields.add("curamount");
        this.amountFields.add("taxamount");
        this.amountFields.add("curtaxamount");
        this.amountFields.add("amountandtax");
        this.amountFields.add("curamountandtax");
        this.amountFields.add("discountamount");
        this.amountFields.add("intercostamt");
        this.amountFields.add("materialcost");
        this.amountFields.add("curdeductibleamt");
    }
    /**
     * Material requisitions and transfer applications write qty as initialisation writes and then
     * write auditqty normally; other bills write qty normally so its change handling runs.
     */
    private void setQtyTriggerChange(IDataModel model, String entityName, String entryKey, Integer srcRowIndex, List<Integer> newRowIndex, Map<Integer, BigDecimal> rowQtyMap) {
        if (!"im_materialreqbill".equals(entityName) && !"im_transapply".equals(entityName)) {
            this.setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
        } else {
            Map<Integer, BigDecimal> rowAuditQtyMap = this.getRowIndexQtyMapping(model, entryKey, "auditqty", "unit", srcRowIndex, newRowIndex);
            model.beginInit();
            this.setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
            model.endInit();
            this.setQtyValue(model, srcRowIndex, newRowIndex, rowAuditQtyMap, "auditqty");
        }
    }

    /**
     * Gives the last new row the remainder of each original amount, then, for opening-balance
     * bills with tax included and a zero tax rate, forces its amount to match amountandtax.
     */
    private void reCalLastRowAmount(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex, DynamicObject oldEntryInfo) {
        Integer lastRow = newRowIndex.get(newRowIndex.size() - 1);
        for (String amountField : amountFields) {
            // Fields the entry does not have are skipped, so the shared list can serve every bill
            // type.
            if (oldEntryInfo.containsProperty(amountField)) {
                BigDecimal srcAmountValue = oldEntryInfo.getBigDecimal(amountField);
                BigDecimal newValue = (BigDecimal) model.getValue(amountField, srcRowIndex);
                // Zero or empty amounts, before or after the qty change, are left untouched.
                if (srcAmountValue == null || BigDecimal.ZERO.compareTo(srcAmountValue) == 0 || newValue == null || BigDecimal.ZERO.compareTo(newValue) == 0) {
                    continue;
                }
                this.dealLastLineField(model, srcAmountValue, srcRowIndex, newRowIndex, amountField);
                BigDecimal adjustedValue = (BigDecimal) model.getValue(amountField, lastRow);
                // A negative remainder means the evenly split rows already exceed the original
                // amount, e.g. original 10 with source row 4 and two new rows gives 10 - 8 = 2 for
                // the last row, which is fine, but source row 6 gives -2. In that case the walk
                // below zeroes every new row reached once the remaining amount has dropped to zero
                // or below.
                if (adjustedValue.compareTo(BigDecimal.ZERO) < 0) {
                    srcAmountValue = srcAmountValue.subtract(newValue);
                    for (Integer rowIndex : newRowIndex) {
                        if (srcAmountValue.compareTo(BigDecimal.ZERO) <= 0) {
                            model.setValue(amountField, BigDecimal.ZERO, rowIndex);
                        }
                        srcAmountValue = srcAmountValue.subtract((BigDecimal) model.getValue(amountField, rowIndex));
                    }
                }
            }
        }

        // Only the last row's tax rate is checked; the header istax flag is read only when the
        // bill has that field.
        boolean taxRateZero = false;
        if (oldEntryInfo.containsProperty("taxrate")) {
            BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", lastRow);
            if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) == 0) {
                taxRateZero = true;
            }
        }
        boolean isTax = false;
        if (model.getDataEntity().containsProperty("istax")) {
            isTax = (boolean) model.getValue("istax");
        }
        if (taxRateZero && isTax && oldEntryInfo.containsProperty("amount") && oldEntryInfo.containsProperty("amountandtax")) {
            BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", lastRow);
            model.setValue("amount", amountAndTax, lastRow);
        }
    }

    /**最后一个新行取源值减去其余各行之和*/
    private void dealLastLineField(IDataModel model, BigDecimal srcValue, Integer srcRowIndex, List<Integer> newRowIndex, String fieldKey) {
        // Assumes every new row except the last already holds the same value as the source row.
        // For example, srcValue 10, source row 3.33 and two new rows gives a last row of 10 - 6.66
        // = 3.34.
        BigDecimal baseQty = (BigDecimal) model.getValue(fieldKey, srcRowIndex);
        BigDecimal lastBaseQty = srcValue.subtract(baseQty.multiply(new BigDecimal(newRowIndex.size())));
        model.setValue(fieldKey, lastBaseQty, newRowIndex.get(newRowIndex.size() - 1));
    }
    /**期初单处理,数量、基本数量及辅助数量等字段需特殊处理*/
    private void calInitBillQty(IFormView billView,String entryKey,Integer srcRowIndex,List<Integer> newRowIndex,Map<Integer, BigDecimal> rowQtyMap){
    	// Opening-balance bills split the yearly receive and send quantities as well as qty. The
    	// second-unit fields are split as quantity maps, and the base quantities are corrected
    	// through dealLastLineField.
    	IDataModel model = billView.getModel();
    	Map<Integer, BigDecimal> yReceiveQtyMap = this.getRowIndexQtyMapping(model, entryKey, "yreceiveqty", "unit", srcRowIndex, newRowIndex);
    	Map<Integer, BigDecimal> ySendQtyMap = this.getRowIndexQtyMapping(model, entryKey, "ysendqty", "unit", srcRowIndex, newRowIndex);

        Map<Integer, BigDecimal> rowQtyUnit2ndMap = this.getRowIndexQtyMapping(model, entryKey, "qtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        Map<Integer, BigDecimal> rowYStartQtyMap = this.getRowIndexQtyMapping(model, entryKey, "ystartqtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        Map<Integer, BigDecimal> rowYReceiveQtyMap = this.getRowIndexQtyMapping(model, entryKey, "yreceiveqtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        Map<Integer, BigDecimal> rowYSendQtyMap = this.getRowIndexQtyMapping(model, entryKey, "ysendqtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        // The base quantities are captured before the unit quantities are written, because these
        // act as the totals from which the remainder is taken.
        BigDecimal srcBaseQty = (BigDecimal) model.getValue("baseqty", srcRowIndex);
        BigDecimal yStartBaseQty=(BigDecimal)model.getValue("ystartbaseqty", srcRowIndex);
        BigDecimal yReceiveBaseQty=(BigDecimal)model.getValue("yreceivebaseqty", srcRowIndex);
        BigDecimal ySendBaseQty=(BigDecimal)model.getValue("ysendbaseqty", srcRowIndex);
        this.setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
        this.setQtyValue(model, srcRowIndex, newRowIndex, yReceiveQtyMap, "yreceiveqty");
        this.setQtyValue(model, srcRowIndex, newRowIndex, ySendQtyMap, "ysendqty");
        // From here the writes are initialisation writes, so the base and second-unit values set
        // below are the final ones.
        model.beginInit();
        this.dealLastLineField(model, srcBaseQty, srcRowIndex, newRowIndex, "baseqty");
        this.dealLastLineField(model, yStartBaseQty, srcRowIndex, newRowIndex, "ystartbaseqty");
        this.dealLastLineField(model, yReceiveBaseQty, srcRowIndex, newRowIndex, "yreceivebaseqty");
        this.dealLastLineField(model, ySendBaseQty, srcRowIndex, newRowIndex, "ysendbaseqty");
        this.setQtyValue(model, srcRowIndex, newRowIndex, rowQtyUnit2ndMap, "qtyunit2nd");
        this.setQtyValue(model, srcRowIndex, newRowIndex, rowYStartQtyMap, "ystartqtyunit2nd");
        this.setQtyValue(model, srcRowIndex, newRowIndex, rowYReceiveQtyMap, "yreceiveqtyunit2nd");
        this.setQtyValue(model, srcRowIndex, newRowIndex, rowYSendQtyMap, "ysendqtyunit2nd");
        
       
        model.endInit();
    }

    /**
     * Writes one share per row; the remainder share is already in the map for the last new row.
     */
    private void setQtyValue(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex, Map<Integer, BigDecimal> rowQtyMap, String qtyFieldKey) {
        // An empty map leaves the field unchanged, for example an unfilled auxiliary quantity.
        if (rowQtyMap.isEmpty()) {
            return;
        }
        model.setValue(qtyFieldKey, rowQtyMap.get(srcRowIndex), srcRowIndex);
        for (Integer rowIndex : newRowIndex) {
            model.setValue(qtyFieldKey, rowQtyMap.get(rowIndex), rowIndex);
        }
    }

    /**
     * Splits the source quantity into rowCount = new rows + 1 shares rounded down to the unit
     * precision, and puts the remainder on the last new row.
     */
    private Map<Integer, BigDecimal> getRowIndexQtyMapping(IDataModel model, String entryKey, String qtyFieldKey, String unitKey, Integer srcRowIndex, List<Integer> newRowIndex) {
        int rowCount = newRowIndex.size() + 1;
        Map<Integer, BigDecimal> rowQtyMap = new HashMap<>(rowCount);
        DynamicObjectCollection billEntry = model.getDataEntity().getDynamicObjectCollection(entryKey);
        if (!billEntry.isEmpty() && !newRowIndex.isEmpty()) {
            DynamicObject entry = billEntry.get(srcRowIndex);
            BigDecimal srcQty = entry.getBigDecimal(qtyFieldKey);
            if (srcQty != null && BigDecimal.ZERO.compareTo(srcQty) != 0) {
                DynamicObject unit = entry.getDynamicObject(unitKey);
                if (unit != null) {
                    unitPrecision = unit.getInt("precision");
                }
                // Example: qty 10, precision 2, two new rows gives rowCount 3, average 3.33, and
                // last row 10 - 6.66 = 3.34, so the shares add up to exactly 10.
                BigDecimal average = srcQty.divide(new BigDecimal(rowCount), unitPrecision, RoundingMode.DOWN);
                BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
                BigDecimal lastRowQty = srcQty.subtract(multiply);
                rowQtyMap.put(srcRowIndex, average);

                // All new rows but the last get the average; the last is set separately below.
                for (int i = 0; i < newRowIndex.size() - 1; ++i) {
                    rowQtyMap.put(newRowIndex.get(i), average);
                }

                rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowQty);
                return rowQtyMap;
            } else {
                return rowQtyMap;
            }
        } else {
            return rowQtyMap;
        }
    }
}
