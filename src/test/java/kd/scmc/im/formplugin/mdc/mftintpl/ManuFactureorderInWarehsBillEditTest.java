package kd.scmc.im.formplugin.mdc.mftintpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The completion-inbound screen: plant 100 settles through accounting org 200; row 2 is backflushed by PRO-009. */
class ManuFactureorderInWarehsBillEditTest {

    @BeforeEach
    void load() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens12/manuin.json"));
    }

    private static Map<String, Object> open(String... actions) {
        List<String> args = new ArrayList<>(List.of("form", "im_mdc_mftmanuinbill", ManuFactureorderInWarehsBillEdit.class.getName()));
        args.addAll(List.of(actions));
        return Launcher.run(args.toArray(new String[0]));
    }

    private static Map<?, ?> bill(Map<String, Object> printed) {
        return (Map<?, ?>) printed.get("bill");
    }

    private static Object id(Map<?, ?> object, String field) {
        return ((Map<?, ?>) object.get(field)).get("id");
    }

    private static Map<?, ?> row(Map<String, Object> printed, int index) {
        return (Map<?, ?>) ((List<?>) bill(printed).get("billentry")).get(index);
    }

    /** A new bill: the plant produces, its currency and shipper follow, and a new row settles with org 200. */
    @Test
    void newBillDefaults() {
        Map<String, Object> printed = open("--addrow", "billentry");
        assertEquals(List.of(100L, 1L, 200L, 200L), List.of(id(bill(printed), "productionorg"), id(bill(printed), "settlecurrency"),
                id(bill(printed), "shipper"), id(row(printed, 0), "entrysettleorg")));
    }

    /** Row 1 is in packs of 6: 3 packs make 18 base pieces, which a row added by hand also receives. */
    @Test
    void qtyInRowUnitConvertsToBaseQty() {
        Map<?, ?> row = row(open("--pk", "1", "--selrows", "billentry#0", "--set", "qty#0=3.0"), 0);
        assertEquals(List.of("18", "18"), List.of(row.get("baseqty").toString(), row.get("receivalqty").toString()));
    }

    /** A change is handled on its own row with no grid row selected. */
    @Test
    void changeWithoutSelectedRowIsHandled() {
        assertEquals(115L, id(row(open("--pk", "1", "--set", "qualitystatus#0=B"), 0), "invstatus"));
    }

    /** A backflushed row is locked and cannot be deleted; the other stays editable. */
    @Test
    void backflushedRowIsLockedAndKept() {
        Map<String, Object> printed = open("--pk", "1", "--delrow", "billentry#1");
        assertEquals(List.of(Map.of("kind", "tip", "text", "第[2]行分录，已经倒冲,倒冲领料单编号[PRO-009]，不允许删除\n")), printed.get("shown"));
        assertEquals(2, ((List<?>) bill(printed).get("billentry")).size());
        Map<?, ?> locked = (Map<?, ?>) printed.get("locked");
        assertTrue(locked.containsKey("qty#1") && !locked.containsKey("qty#0"), locked.toString());
    }

    /** A work order picked while no row is selected is dropped, and later changes are still handled. */
    @Test
    void pickWithoutSelectedRowKeepsChangesHandled() {
        Map<String, Object> printed = open("--pk", "1", "--click", "manubill", "--return", "[7001]",
                "--selrows", "billentry#0", "--set", "qualitystatus#0=B");
        assertEquals(115L, id(row(printed, 0), "invstatus"));
    }
}
