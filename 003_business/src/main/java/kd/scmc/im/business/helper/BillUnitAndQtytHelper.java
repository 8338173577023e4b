package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单位数量换算: converts a quantity between two units of a material.
 */
public class BillUnitAndQtytHelper {

    /**
     * The quantity in the target unit of a quantity in the source unit, by the material's unit
     * conversion (bd_measureunitconv: 1 srcunit = numerator / denominator desunit, for the material
     * or, without material, for any), rounded half up to the target unit's precision when it has one.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // A null quantity or unit, or the same unit on both sides, returns srcQty as it is,
        // unrounded.
        if (srcQty == null || srcUnit == null || desUnit == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        BigDecimal[] rate = rate(material, srcUnit, desUnit);
        if (rate == null) {
            // Falls back to the reverse conversion with numerator and denominator swapped. A
            // desunit-to-srcunit row of 12/1 gives 1/12.
            BigDecimal[] reverse = rate(material, desUnit, srcUnit);
            rate = reverse == null ? null : new BigDecimal[] {reverse[1], reverse[0]};
        }
        if (rate == null) {
            // With no conversion in either direction the call fails rather than return a quantity.
            throw new KDBizException(String.format(ResManager.loadKDString("计量单位%1$s和%2$s之间没有换算关系。",
                    "BillUnitAndQtytHelper_0", "scmc-im-business"), srcUnit.getString("number"), desUnit.getString("number")));
        }
        Object precision = desUnit.get("precision");
        // Without a precision, 10 decimals are kept.
        int scale = precision == null ? 10 : desUnit.getInt("precision");
        // There is a single rounding, after multiplying. 5 at 1/12 with precision 2 gives 5 x 1 /
        // 12 = 0.4166..., which rounds to 0.42. A zero denominator throws ArithmeticException.
        return srcQty.multiply(rate[0]).divide(rate[1], scale, RoundingMode.HALF_UP);
    }

    /**
     * How many base units make one unit of the material (unit 1 = rate baseUnit); zero without a
     * conversion.
     */
    public static BigDecimal getUnitRateConv(long material, long unit, long baseUnit) {
        BigDecimal rate = getUnitRateConv(Long.valueOf(material), Long.valueOf(unit), Long.valueOf(baseUnit), (Map<String, String>) null);
        // No conversion gives zero instead of null.
        return rate == null ? BigDecimal.ZERO : rate;
    }

    /**
     * How many units of asstUnit make one unit (unit 1 = rate asstUnit), by the material's
     * conversion either way round; null without one. Rates are kept in the cache by
     * "material_unit_asstUnit".
     */
    public static BigDecimal getUnitRateConv(Long material, Long unit, Long asstUnit, Map<String, String> cache) {
        if (unit == null || asstUnit == null) {
            return null;
        }
        // The same unit needs no query and is not cached.
        if (unit.equals(asstUnit)) {
            return BigDecimal.ONE;
        }
        // A null material gives the key "null_unit_asstUnit".
        String key = material + "_" + unit + "_" + asstUnit;
        if (cache != null && cache.containsKey(key)) {
            return new BigDecimal(cache.get(key));
        }
        // A stub carrying only the id, which is all rate() reads from it.
        DynamicObject materialObj = material == null ? null : new DynamicObject(EntityMetadataCache.getDataEntityType("bd_material"));
        if (materialObj != null) {
            materialObj.set("id", material);
        }
        DynamicObject from = unitOf(unit);
        DynamicObject to = unitOf(asstUnit);
        BigDecimal[] rate = rate(materialObj, from, to);
        if (rate == null) {
            BigDecimal[] reverse = rate(materialObj, to, from);
            rate = reverse == null ? null : new BigDecimal[] {reverse[1], reverse[0]};
        }
        // A zero denominator counts as no conversion.
        if (rate == null || rate[1].signum() == 0) {
            return null;
        }
        // Rounds to 10 decimals half up and strips trailing zeros, so 12/1 gives 12 and 1/3 gives
        // 0.3333333333. toPlainString keeps 120 from being cached as 1.2E+2.
        BigDecimal result = rate[0].divide(rate[1], 10, RoundingMode.HALF_UP).stripTrailingZeros();
        if (cache != null) {
            cache.put(key, result.toPlainString());
        }
        return result;
    }

    private static DynamicObject unitOf(Long unitId) {
        DynamicObject unit = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_measureunits"));
        unit.set("id", unitId);
        return unit;
    }

    /** {numerator, denominator} of the material's conversion from one unit to the other, or null. */
    private static BigDecimal[] rate(DynamicObject material, DynamicObject from, DynamicObject to) {
        QFilter filter = new QFilter("srcunit", "=", from.getPkValue()).and("desunit", "=", to.getPkValue());
        if (material != null) {
            // The material's own conversion wins over a general one.
            DynamicObject own = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator, denominator",
                    new QFilter[] {filter, new QFilter("material", "=", material.getPkValue())});
            if (own != null) {
                return new BigDecimal[] {own.getBigDecimal("numerator"), own.getBigDecimal("denominator")};
            }
        }
        // Then a conversion without a material is tried; without a material only those count.
        QFilter ofMaterial = new QFilter("material", "is null", null);
        if (material != null) {
            ofMaterial.or("material", "=", material.getPkValue());
        }
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator, denominator", new QFilter[] {filter, ofMaterial});
        return conv == null ? null : new BigDecimal[] {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
    }

    /**
     * 业务数量与单位联动: on the screen's row, a changed quantity or unit (qty, unit) gives the
     * base quantity in the base unit; a changed base quantity gives the quantity in the unit.
     * The values are written without firing further changes.
     */
    public static void setBizQtyAndUnit(kd.bos.entity.datamodel.IDataModel model, int rowIndex, String propName, Object newValue) {
        linkQtyAndBaseQty(model, rowIndex, propName, "qty");
    }

    /**
     * As setBizQtyAndUnit on an apply bill, whose base quantity follows the approved quantity
     * (auditqty): a changed approved quantity or unit gives baseqty = auditqty in the base unit
     * (a changed base quantity gives the approved quantity).
     */
    public static void setBizQtyAndUnitWithAuditQty(kd.bos.entity.datamodel.IDataModel model, int rowIndex, String propName,
            Object newValue) {
        linkQtyAndBaseQty(model, rowIndex, propName, "auditqty");
    }

    /** Keeps the row's quantity field and base quantity in step, without firing further changes. */
    private static void linkQtyAndBaseQty(kd.bos.entity.datamodel.IDataModel model, int rowIndex, String propName, String qtyField) {
        DynamicObject row = model.getEntryRowEntity("billentry", rowIndex);
        DynamicObject material = row.getDynamicObject("material");
        // The master material is used when the row's material has one. containsProperty guards
        // materials that lack that field.
        if (material != null && material.containsProperty("masterid") && material.getDynamicObject("masterid") != null) {
            material = material.getDynamicObject("masterid");
        }
        DynamicObject unit = row.getDynamicObject("unit");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        if (unit == null || baseUnit == null) {
            return;
        }
        // beginInit stops these writes from firing change events, so the written field does not
        // recompute the changed one. The finally block restores events even when the conversion
        // throws.
        model.beginInit();
        try {
            // A changed base quantity gives the quantity field, a changed quantity field or unit
            // gives the base quantity, and other properties change nothing.
            if ("baseqty".equals(propName)) {
                model.setValue(qtyField, getDesQtyConv(material, baseUnit, row.getBigDecimal("baseqty"), unit), rowIndex);
            } else if (qtyField.equals(propName) || "unit".equals(propName)) {
                model.setValue("baseqty", getDesQtyConv(material, unit, row.getBigDecimal(qtyField), baseUnit), rowIndex);
            }
        } finally {
            model.endInit();
        }
    }

    /**
     * As getUnitRateConv with a cache, the rates kept in the screen's page cache by
     * "material_unit_asstUnit".
     */
    public static BigDecimal getUnitRateConv(Long material, Long unit, Long asstUnit, kd.bos.form.IPageCache pageCache) {
        String key = material + "_" + unit + "_" + asstUnit;
        String cached = pageCache == null ? null : pageCache.get(key);
        // Only non-null rates are cached, so any hit is a number.
        if (cached != null) {
            return new BigDecimal(cached);
        }
        BigDecimal rate = getUnitRateConv(material, unit, asstUnit, (Map<String, String>) null);
        // A missing conversion is not cached, so each call queries again.
        if (rate != null && pageCache != null) {
            pageCache.put(key, rate.toPlainString());
        }
        return rate;
    }
}
