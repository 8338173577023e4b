package kd.scmc.im.formplugin.outbill.saloutbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class SaleOutBillPluginTest {

    private static final String DATA = "src/test/resources/screens/salout.json";

    /**
     * The first action must be the pk value, since args[3] is "--pk" with no value of its own.
     */
    private static Map<String, Object> open(String... actions) throws IOException {
        DataStore.load(Path.of(DATA));
        String[] args = new String[actions.length + 4];
        args[0] = "form";
        args[1] = "im_saloutbill";
        args[2] = SaleOutBillPlugin.class.getName();
        args[3] = "--pk";
        System.arraycopy(actions, 0, args, 4, actions.length);
        return Launcher.run(args);
    }

    private static Map<?, ?> row(Map<String, Object> printed) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
    }

    /** A customer with functions 1,2,3 receives, settles and pays on every row; a discount above the line total is refused. */
    @Test
    void customerFillsRowsAndDiscountAboveTotalIsRefused() throws IOException {
        // Customer 801 has functions 1, 2 and 3 in the data, so it fills all three customer fields
        // of the row.
        Map<String, Object> printed = open("1", "--set", "customer={\"ref\":\"bd_customer\",\"id\":801}",
                "--set", "discounttype#0=B", "--set", "discountamount#0=30");

        for (String field : List.of("reccustomer", "settlecustomer", "payingcustomer")) {
            assertEquals(801L, ((Map<?, ?>) row(printed).get(field)).get("id"), field);
        }
        // A refused discount is set back to zero, and the tip names the row by its 1-based number.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row(printed).get("discountamount")));
        assertEquals(List.of(Map.of("kind", "tip", "text", "第1行价税合计不能小于0。")), printed.get("shown"));
    }

    /** The tax rate is a percentage: at 13 % the line total of 4 × 5 is 22.6, so a discount of 25 is refused. */
    @Test
    void discountCapTakesTheTaxRateAsPercentage() throws IOException {
        // 4 x 5 = 20, plus 13 % tax = 22.6, so 25 is refused. Read as a plain factor, 13 would
        // make the total 280, and 25 would pass.
        Map<String, Object> printed = open("1", "--set", "taxrate#0=13", "--set", "discounttype#0=B",
                "--set", "discountamount#0=25");

        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row(printed).get("discountamount")));
        assertEquals(List.of(Map.of("kind", "tip", "text", "第1行价税合计不能小于0。")), printed.get("shown"));
    }

    /**
     * The host's change event of several rows at once (a batch fill), fired on bill 1 opened on the
     * screen after the rows took the new values; the focused row stays row 0.
     */
    private static FormView changeRows(String field, BigDecimal... newValues) throws IOException {
        DataStore.load(Path.of(DATA));
        BillModel model = new BillModel("im_saloutbill");
        model.load(1L);
        FormView view = new FormView("im_saloutbill", model, new FormShowParameter());
        SaleOutBillPlugin plugin = new SaleOutBillPlugin();
        view.addPlugin(plugin);
        // These follow the host's order (initialize, listeners, load) before any change fires.
        plugin.initialize();
        plugin.registerListener(new java.util.EventObject(view));
        plugin.afterLoadData(new java.util.EventObject(view));
        DynamicObjectCollection rows = model.getEntryEntity("billentry");
        ChangeData[] changes = new ChangeData[newValues.length];
        for (int i = 0; i < newValues.length; i++) {
            // The old value is read before the set, so each ChangeData holds a real old and new
            // pair. The model already holds the new values when the event fires.
            Object old = rows.get(i).get(field);
            rows.get(i).set(field, newValues[i]);
            changes[i] = new ChangeData(i, rows.get(i), old, newValues[i]);
        }
        plugin.propertyChanged(new PropertyChangedArgs(model.getProperty(field), changes));
        return view;
    }

    /** A batch change whose first row is unchanged still checks the second: a discount of 30 on a total of 5 is refused. */
    @Test
    void batchChangeGoesOnPastAnUnchangedRow() throws IOException {
        // Row 0 keeps a zero discount. Row 1's 30 is over its total of 5 and must be refused even
        // though row 0 changed nothing.
        FormView view = changeRows("discountamount", BigDecimal.ZERO, new BigDecimal(30));

        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("discountamount", 1)));
        assertEquals(List.of(Map.of("kind", "tip", "text", "第2行价税合计不能小于0。")), view.getShown());
    }

    /** The unit material cost of row 1 is row 1's material cost over its quantity, whichever row has the focus. */
    @Test
    void unitMaterialCostIsTheChangedRows() throws IOException {
        // Row 1's unit cost of 3 from cost 3 means its quantity is 1. Row 0's 20 must not leak in
        // while row 0 has the focus.
        FormView view = changeRows("materialcost", new BigDecimal(20), new BigDecimal(3));

        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) view.getModel().getValue("unitmaterialcost", 1)));
    }
}
