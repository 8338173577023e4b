package kd.scmc.im.business.helper;

import java.math.BigDecimal;

/**
 * 单据数量与单位: conversion rates between the units of a material.
 */
public class BillQtyAndUnitHelper {

    /**
     * How many units of the target unit make one unit (unit 1 = rate target), by the material's
     * conversion (bd_measureunitconv) either way round; null without one.
     */
    public static BigDecimal getUnitRateConv(Long material, Long unit, Long targetUnit) {
        // The cast picks the Map overload, which a bare null would make ambiguous with the
        // IPageCache one. No cache is kept.
        return BillUnitAndQtytHelper.getUnitRateConv(material, unit, targetUnit, (java.util.Map<String, String>) null);
    }
}
