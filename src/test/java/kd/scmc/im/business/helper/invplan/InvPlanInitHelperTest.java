/*
 * Tests InvPlanInitHelper's set-up of inventory-planning data for an org, calling the helper
 * through Launcher. The cases are creating init rows, running an org's init rows, copying presets
 * subject to a number clash and a reload flag, and giving a copied calc plan its own business
 * plan. Results are checked by querying DataStore with a single equality filter through of.
 */
package kd.scmc.im.business.helper.invplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvPlanInitHelperTest {

    @BeforeEach
    void load() throws Exception {
        // org 100 holds the preset calc plan, business plan and algorithm; org 200 has its three init rows
        DataStore.load(Path.of("src/test/resources/invplan/init.json"));
    }

    @Test
    void initConfigDataAddsOneRowPerInitKindOnce() {
        call("initConfigData", "100");
        // The second call must add nothing, so the org still has exactly three rows.
        call("initConfigData", "100");

        List<DynamicObject> rows = of("im_invplaninit", "org", 100L);
        assertEquals(3, rows.size());
        assertEquals("ResModule", rows.get(0).getString("inittype"));
        // The third row's status is 0 because creating init rows does not run them.
        assertEquals("0", rows.get(2).getString("initstatus"));
    }

    @Test
    void initMrpDataRunsEachInitRowAndMarksItDone() {
        // The init row ids go in as a JSON array; a missing error key means the call threw
        // nothing.
        assertNull(call("initMrpData", "200", "[301, 302, 303]", "0").get("error"));

        assertEquals("1", DataStore.find("im_invplaninit", 302L).getString("initstatus"));
        assertEquals(200L, DataStore.find("mrp_resourceregister_cf", 9601L).getLong("createorg"));
        assertEquals(1, of("mrp_calplanconfig", "createorg", 200L).size());
        // Running org 200's rows copies one calc plan and eight exception groups with org 200 as
        // their creating org.
        assertEquals(8, of("mrp_exceptiongroup", "createorg", 200L).size());
    }

    @Test
    void initDataSkipsAPresetWhoseNumberExistsUnlessReloaded() {
        // the file's resource 9611 already carries the preset number IM-ZYZC-01
        call("initData", "100", "\"mrp_resourceregister_cf\"", "false");
        // With the reload flag false, the existing number keeps preset 9601 from being created.
        assertNull(DataStore.find("mrp_resourceregister_cf", 9601L));

        call("initData", "100", "\"mrp_resourceregister_cf\"", "true");
        assertEquals("库存计划资源", DataStore.find("mrp_resourceregister_cf", 9601L).getString("name"));
        // Reloading also creates the related field transfer 9605 under org 100.
        assertEquals(100L, DataStore.find("mrp_billfieldtransfer", 9605L).getLong("createorg"));
    }

    @Test
    void privateCalcPlanCopyGetsTheOrgsOwnBusinessPlan() {
        call("initData", "200", "\"mrp_calplanconfig\"", "false");

        DynamicObject plan = of("mrp_calplanconfig", "createorg", 200L).get(0);
        DynamicObject bizPlan = plan.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("bizplan");
        // The copied plan points at a new business plan owned by org 200 that keeps the preset's
        // number, rather than at preset 9603.
        assertNotEquals(9603L, bizPlan.getLong("id"));
        assertEquals(200L, bizPlan.getLong("createorg.id"));
        assertEquals("IM-YWFA-Orignal", bizPlan.getString("number"));
    }

    private static List<DynamicObject> of(String entity, String field, Object value) {
        return DataStore.select(entity, new QFilter[] {new QFilter(field, "=", value)});
    }

    private static Map<String, Object> call(String method, String... args) {
        String[] all = new String[args.length + 3];
        all[0] = "call";
        all[1] = InvPlanInitHelper.class.getName();
        all[2] = method;
        System.arraycopy(args, 0, all, 3, args.length);
        return Launcher.run(all);
    }
}
