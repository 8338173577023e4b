package kd.scmc.im.report.algox.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * Runs the shared helper through a minimal report panel.
 */
class RptFormTest {

    /** A report panel that hands its events to the shared form helper, as the project's reports do. */
    public static class Panel extends AbstractReportFormPlugin implements BeforeF7SelectListener {
        private RptForm form;

        @Override
        public void registerListener(EventObject e) {
            // The helper is only built here, so propertyChanged and beforeF7Select rely on
            // registerListener having run first.
            form = new RptForm(getView());
            form.register(this);
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            form.propertyChanged(e);
        }

        @Override
        public void beforeF7Select(BeforeF7SelectEvent e) {
            form.beforeF7Select(e);
        }
    }

    private static Map<String, Object> run(String... more) throws Exception {
        DataStore.load(Path.of("src/test/resources/reports/rptform.json"));
        String[] base = {"report", "im_realbalrpt", Panel.class.getName()};
        return Launcher.run(java.util.stream.Stream.concat(java.util.stream.Stream.of(base), java.util.stream.Stream.of(more)).toArray(String[]::new));
    }

    /** Owner and material group chosen as columns bring their owner type and material beside them. */
    @Test
    @SuppressWarnings("unchecked")
    void showKeyColsGetTheirCoupleColumns() throws Exception {
        Map<String, Object> printed = run("--set", "showkeycols=owner,materialgroup,qty");
        // Each couple column follows its key column, and the result keeps a trailing comma.
        assertEquals("owner,ownertype,materialgroup,material,qty,", ((Map<String, Object>) printed.get("filter")).get("showkeycols"));
    }

    /** The org F7 lists the permitted orgs, the login org (200) moved to the front. */
    @Test
    @SuppressWarnings("unchecked")
    void orgF7ListsPermittedOrgsLoginOrgFirst() throws Exception {
        Map<String, Object> printed = run("--f7", "invorg");
        Map<String, Object> f7 = ((List<Map<String, Object>>) printed.get("f7")).get(0);
        // The login org 200 comes before 100 in the id list.
        assertEquals(List.of("id in [200, 100]"), f7.get("filters"));
    }
}
