/*
 * Tests the F7 filters set up for a requisition bill: the applicant list through Launcher.run
 * under ImApplyBillEditPlugin, and the material list by calling ApplyBillBeforeF7SelectListener
 * directly with a ListShowParameter that collects its filters.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.scmc.im.formplugin.ImApplyBillEditPlugin;

class ApplyBillBeforeF7SelectListenerTest {

    private static final String DATA = "src/test/resources/screens8/apply.json";

    /** The applicant F7 of a requisition offers the users of its apply department. */
    @Test
    void applicantF7OffersTheDepartmentsUsers() throws IOException {
        DataStore.load(Path.of(DATA));

        // Opens bill 1 and triggers the F7 of applyuser.
        Map<String, Object> printed = Launcher.run("form", "im_materialreqbill", ImApplyBillEditPlugin.class.getName(),
                "--pk", "1", "--f7", "applyuser");

        Map<?, ?> f7 = (Map<?, ?>) ((List<?>) printed.get("f7")).get(0);
        // 300 is the bill's apply department, so the list is limited to that department's users.
        assertEquals(List.of("entryentity.dpt in [300]"), f7.get("filters"));
        assertEquals(List.of(1L), f7.get("selectable"));
    }

    /** A business type whose category names no material types still limits the materials to audited, enabled ones. */
    @Test
    void materialF7KeepsStatusAndEnableWithoutMaterialTypes() throws IOException {
        DataStore.load(Path.of(DATA));
        BillModel model = new BillModel("im_materialreqbill");
        model.load(1L);
        FormView view = new FormView("im_materialreqbill", model, new FormShowParameter());
        ListShowParameter list = new ListShowParameter();

        // The event is fired for row 0 of materialmasterid, and the listener writes its filters
        // into list.
        new ApplyBillBeforeF7SelectListener(view).beforeF7Select(
                new BeforeF7SelectEvent(view, model.getProperty("materialmasterid"), 0, list));

        // Only the status and enable filters remain when the category names no material types.
        assertEquals("[status = C, enable = 1]", String.valueOf(list.getListFilterParameter().getQFilters()));
    }
}
