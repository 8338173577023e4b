package kd.scmc.im.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 列表物料名称: fills the material name of a list page's bill rows from their material when the
 * row carries none.
 */
public class MaterialNameProvider {

    private MaterialNameProvider() {
    }

    /**
     * Each entry row of the page's bills (billentry) with a material and no material name gets the
     * material's name (a business material's name is its master's).
     */
    public static void setMaterialName(DynamicObjectCollection pageData) {
        for (DynamicObject bill : pageData) {
            // Bills without a billentry collection pass unchanged.
            if (!bill.containsProperty("billentry")) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject material = row.getDynamicObject("material");
                String name = row.getString("materialname");
                // A name of spaces only counts as no name. A row without a material is left
                // untouched.
                if (material == null || name != null && !name.trim().isEmpty()) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                // Falls back to the material's own name when it has no master.
                row.set("materialname", (master != null ? master : material).getString("name"));
            }
        }
    }
}
