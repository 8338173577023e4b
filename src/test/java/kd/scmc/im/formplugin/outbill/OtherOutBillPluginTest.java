/*
 * Tests the other-outbound bill form, both through Launcher.run for field changes and new-bill
 * defaults, and through a FormView and BillModel built by hand to fire a grid-binding event
 * directly. For locks, the map from view.getLocks holds the enable flag per "field#row": FALSE
 * disabled, TRUE enabled, and null for fields the plugin never touched.
 */
package kd.scmc.im.formplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class OtherOutBillPluginTest {

    private static final String DATA = "src/test/resources/screens/otherout.json";

    /** A material chosen on a row fills name and units; qty 2 at price 5 gives amount 10. */
    @Test
    void materialFillsTheRowAndQuantityTimesPriceGivesAmount() throws IOException {
        DataStore.load(Path.of(DATA));

        // The changes are applied in order: material first, so the row has units before quantity
        // and price arrive.
        Map<String, Object> printed = Launcher.run("form", "im_otheroutbill", OtherOutBillPlugin.class.getName(),
                "--pk", "1", "--set", "material#0=601", "--set", "qty#0=2", "--set", "price#0=5");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        assertEquals("Bolt", row.get("materialname"));
        assertEquals(31L, ((Map<?, ?>) row.get("baseunit")).get("id"));
        // compareTo ignores scale, so 2 and 2.00 both pass.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) row.get("baseqty")));
        // Amount is qty times price: 2 x 5 = 10.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) row.get("amount")));
    }

    /** A new bill keeps the started org and takes its base currency as settlement currency. */
    @Test
    void newBillTakesOrgAndBaseCurrency() throws IOException {
        DataStore.load(Path.of(DATA));

        // No --pk is given, so the form opens a new bill.
        Map<String, Object> printed = Launcher.run("form", "im_otheroutbill", OtherOutBillPlugin.class.getName());

        Map<?, ?> bill = (Map<?, ?>) printed.get("bill");
        assertEquals(100L, ((Map<?, ?>) bill.get("org")).get("id"));
        assertEquals("CNY", ((Map<?, ?>) bill.get("settlecurrency")).get("number"));
    }

    /** On a drawn bill of the price-only business type, a grid page of row 1 locks row 1 but its price and amount. */
    @Test
    void pageOfDrawnRowsLocksThoseRows() throws IOException {
        // Bill 2 is the drawn bill of the price-only business type.
        DataStore.load(Path.of(DATA));
        BillModel model = new BillModel("im_otheroutbill");
        model.load(2L);
        FormView view = new FormView("im_otheroutbill", model, new FormShowParameter());
        OtherOutBillPlugin plugin = new OtherOutBillPlugin();
        view.addPlugin(plugin);

        // The event carries a page with row 1 only, so only row 1 may be touched.
        plugin.entryGridBindData(new EntryGridBindDataEvent((EntryGrid) view.getControl("billentry"),
                List.of(new RowDataEntity(1, model.getEntryRowEntity("billentry", 1)))));

        // Quantity is disabled, but price stays enabled.
        assertEquals(Boolean.FALSE, view.getLocks().get("qty#1"));
        assertEquals(Boolean.TRUE, view.getLocks().get("price#1"));
        // Row 0 was not in the page, so no flag was set for it.
        assertEquals(null, view.getLocks().get("qty#0"));
    }
}
