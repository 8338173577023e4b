/*
 * Stand-in for the host platform's bill statuses: A saved, B submitted, C audited, D (used by
 * account closing as the reverse-close mark); toString gives the letter.
 */
package kd.bos.entity.operate;

public enum EnumBillStatus {
    A, B, C, D
}
