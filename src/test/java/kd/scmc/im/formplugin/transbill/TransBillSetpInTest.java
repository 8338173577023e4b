/*
 * Exercises the transfer-in plugin TransBillSetpIn in two ways. One goes through Launcher, which
 * opens a stored bill, applies field sets, cache entries and a toolbar item, and prints the bill.
 * The other builds a BillModel and FormView by hand and calls afterCreateNewData on the plugin
 * directly. Each test reloads trans.json first so that changes from another test do not carry
 * over.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class TransBillSetpInTest {

    private static final String DATA = "src/test/resources/screens8/trans.json";

    /** Fill-down on the over-transfer flag of row 1 copies it to the rows below. */
    @Test
    void fillBatchCopiesOverTransferDown() throws IOException {
        DataStore.load(Path.of(DATA));

        // The cache entry tells the fillbatch item which field to copy down from row 0.
        Map<?, ?> bill = (Map<?, ?>) Launcher.run("form", "im_transinbill", TransBillSetpIn.class.getName(), "--pk", "3",
                "--set", "isovertrans#0=true", "--cache", "fillbatch.field=isovertrans", "--item", "fillbatch").get("bill");

        assertEquals(Boolean.TRUE, ((Map<?, ?>) ((List<?>) bill.get("billentry")).get(1)).get("isovertrans"));
    }

    /** A new type-A bill takes its in org as out org, and the settle currency from that out org. */
    @Test
    void newTypeABillTakesCurrencyOfTheOutOrgItSets() throws IOException {
        DataStore.load(Path.of(DATA));
        BillModel model = new BillModel("im_transinbill");
        model.createNewData();
        // The transfer type is set on the new data before the plugin is attached, so
        // afterCreateNewData already sees a type-A bill.
        model.getDataEntity().set("transtype", "A");
        FormView view = new FormView("im_transinbill", model, new FormShowParameter());
        TransBillSetpIn plugin = new TransBillSetpIn();
        view.addPlugin(plugin);

        plugin.afterCreateNewData(new EventObject(view));

        assertEquals(100L, ((DynamicObject) model.getValue("outorg")).getLong("id"));
        assertEquals(1L, ((DynamicObject) model.getValue("settlescurrency")).getLong("id"));
    }
}
