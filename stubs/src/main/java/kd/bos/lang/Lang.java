/*
 * Stand-in for the host platform's languages: the stand-in runs in Chinese (zh_CN) alone.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The language of the current request. */
    public static Lang get() {
        return zh_CN;
    }
}
