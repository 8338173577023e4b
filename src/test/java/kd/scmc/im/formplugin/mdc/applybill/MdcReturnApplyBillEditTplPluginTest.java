package kd.scmc.im.formplugin.mdc.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The return-apply screen: RA-001's row returns Gear (M-1) against order MO-001, whose product it is. */
class MdcReturnApplyBillEditTplPluginTest {

    @BeforeEach
    void load() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens12/returnapply.json"));
    }

    private static Map<String, Object> open(String... actions) {
        // Every run opens the same entity with this plugin, and the actions follow in the order
        // given.
        List<String> args = new ArrayList<>(List.of("form", "im_mdc_mftreturnapplybill", MdcReturnApplyBillEditTplPlugin.class.getName()));
        args.addAll(List.of(actions));
        return Launcher.run(args.toArray(new String[0]));
    }

    private static Map<?, ?> bill(Map<String, Object> printed) {
        return (Map<?, ?>) printed.get("bill");
    }

    private static Map<?, ?> row(Map<String, Object> printed) {
        return (Map<?, ?>) ((List<?>) bill(printed).get("billentry")).get(0);
    }

    /** A new approved quantity gives the base quantities and what is left to pick (3 less 1 used). */
    @Test
    void approvedQuantityRecomputesBaseAndUnpicked() {
        Map<?, ?> row = row(open("--pk", "1", "--set", "auditqty#0=3"));
        // Compared as printed text, so the scales of 5.0 and 2.0 are fixed too; 3 less 1 used
        // leaves 2.0 to pick.
        assertEquals("3 5.0 2.0", row.get("auditbaseqty") + " " + row.get("baseqty") + " " + row.get("unpickqty"));
    }

    @Test
    void changedStockOrgClearsTheRowsOnYes() {
        // Changing the stock org asks first; answering Yes empties the rows and keeps org 200.
        Map<String, Object> printed = open("--pk", "1", "--set", "invorg=200", "--answer", "Yes");
        assertEquals(List.of(), bill(printed).get("billentry"));
        assertEquals(200L, ((Map<?, ?>) bill(printed).get("invorg")).get("id"));
    }

    /** In the production app a new bill takes the production return type, WX110, the company and the user. */
    @Test
    void newBillInProductionApp() {
        // Without --pk the bill is new, and --app pom opens it in the production app.
        Map<?, ?> bill = bill(open("--app", "pom"));
        assertEquals("A im_mdc_mftreturnapplybill_BT_S WX110 100 1", bill.get("materialtype") + " "
                + ((Map<?, ?>) bill.get("billtype")).get("number") + " " + ((Map<?, ?>) bill.get("biztype")).get("number") + " "
                + ((Map<?, ?>) bill.get("accountorg")).get("id") + " " + ((Map<?, ?>) bill.get("applyuser")).get("id"));
    }

    /** Another order takes its component list onto the row; its product is not the row's material, so the row is no rework. */
    @Test
    void otherOrderFillsTheRowAndClearsRework() {
        Map<?, ?> row = row(open("--pk", "1", "--set", "orderno#0=MO-002"));
        // MO-002 brings order 7002, entry 70021 and stock number STK-002 onto row 0, and rework
        // turns false.
        assertEquals("7002 70021 STK-002 false", row.get("orderid") + " " + row.get("orderentryid") + " "
                + row.get("mainbillnumber") + " " + row.get("rework"));
    }

    /** The warehouses offered are those of the stock org whose initialisation is finished. */
    @Test
    void warehouseF7OffersInitialisedWarehouses() {
        Map<?, ?> f7 = (Map<?, ?>) ((List<?>) open("--pk", "1", "--f7", "warehouse#0").get("f7")).get(0);
        // Only warehouse 72 of the stock org is offered.
        assertEquals(List.of(72L), f7.get("selectable"));
    }
}
