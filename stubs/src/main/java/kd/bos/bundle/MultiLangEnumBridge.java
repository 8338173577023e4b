/*
 * Stand-in for the host platform's multi-language text of an enum constant: the text given is the
 * one shown (the stand-in has one language).
 */
package kd.bos.bundle;

public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String systemType, Object... args) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
