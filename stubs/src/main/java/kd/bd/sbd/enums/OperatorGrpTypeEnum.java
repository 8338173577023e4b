/*
 * Stand-in for the base-data application's operator-group types (bd_operatorgroup's
 * operatorgrouptype): inventory "KCZ".
 */
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {

    INVENTORYGRP("KCZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
