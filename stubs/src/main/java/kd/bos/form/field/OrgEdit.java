/*
 * Stand-in for the host platform's org field control: a base-data field of bos_org (the launcher's
 * --f7 calls its listeners).
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class OrgEdit extends BasedataEdit {

    public OrgEdit(String key, IFormView view) {
        super(key, view);
    }
}
