package kd.scmc.im.business.helper.invquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** Inventory-query configurations made from bill metadata, on biz/invqueryupgrade.json. */
class InvqueryCfgUpgradeHelperTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/biz/invqueryupgrade.json"));
    }

    @Test
    void aBillsInventoryQueryBecomesANewConfiguration() {
        // The new configuration is written for the bill's invquery operation.
        Map<String, Object> printed = call("syncMetadataCfg", "\"im_purinbill\"", "false");

        assertNull(printed.get("error"));
        DynamicObject cfg = cfg("im_purinbill");
        // IM_PURINBILL_U1 is taken by the bill's configuration of another operation
        assertEquals("IM_PURINBILL_U2", cfg.getString("number"));
        assertEquals("billentry", cfg.getString("srcbillentry"));
        // material is always filtered, written back and matched; a quantity is never filtered; a
        // header field is neither written back nor matched; lot is never synced, unit maps nothing
        assertEquals(List.of("material:true:true:true:3", "avbqty:false:true:false:6", "org:true:false:false:2"), rows(cfg));
    }

    @Test
    void syncingAllTakesOnlyBillsWithAVisibleButton() {
        call("syncAllMetadataCfg");

        // the purchase-in bill's operation sits in a drop-down item; the other-in bill's button is hidden
        assertEquals("IM_PURINBILL_U2", cfg("im_purinbill").getString("number"));
        // The other-in bill keeps only the lot row it had, because its button is hidden.
        assertEquals(List.of("lot:true:true:true:0"), rows(cfg("im_otherinbill")));
    }

    @Test
    void anExistingConfigurationIsRebuiltInPlace() {
        call("syncMetadataCfg", "\"im_otherinbill\"", "false");

        DynamicObject cfg = cfg("im_otherinbill");
        // Rebuilding keeps the pk and the header settings, and replaces only the entry rows.
        assertEquals(31L, cfg.getPkValue());
        assertEquals("popconfirm", cfg.getString("matchshortage"));
        assertEquals(false, cfg.getBoolean("saveshortagerow"));
        assertEquals(List.of("material:true:true:true:3", "qty:false:true:false:5"), rows(cfg));
    }

    private static DynamicObject cfg(String billtype) {
        // The test assumes exactly one configuration per bill for the invquery operation, and
        // get(0) fails if there is none.
        QFilter filter = new QFilter("srcbillobj", "=", billtype).and("operatekey", "=", "invquery");
        return DataStore.select("im_invqueryconf", filter.toArray()).get(0);
    }

    private static List<String> rows(DynamicObject cfg) {
        // Each row reads as column:filter:update:match:returnorder, for example
        // "material:true:true:true:3".
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : cfg.getDynamicObjectCollection("entryentity")) {
            rows.add(row.getString("invacccol") + ":" + row.getBoolean("qfilter") + ":" + row.getBoolean("update") + ":"
                    + row.getBoolean("match") + ":" + row.getInt("returnorder"));
        }
        return rows;
    }

    private static Map<String, Object> call(String method, String... args) {
        String[] all = new String[args.length + 3];
        all[0] = "call";
        all[1] = InvqueryCfgUpgradeHelper.class.getName();
        all[2] = method;
        System.arraycopy(args, 0, all, 3, args.length);
        return Launcher.run(all);
    }
}
