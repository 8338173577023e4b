/*
 * Stand-in for the host platform's multi-language text interface: one language here.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
