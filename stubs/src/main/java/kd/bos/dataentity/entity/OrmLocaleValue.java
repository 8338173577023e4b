/*
 * Stand-in for the host platform's multi-language text value of a field: the text in the current language.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
