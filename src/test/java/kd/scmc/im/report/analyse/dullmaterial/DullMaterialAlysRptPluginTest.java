package kd.scmc.im.report.analyse.dullmaterial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class DullMaterialAlysRptPluginTest {

    private static Map<String, Object> run(String... more) throws Exception {
        DataStore.load(Path.of("src/test/resources/reports/dullmaterial.json"));
        // The hidden columns asserted below are always drawn from this fixed column set.
        String[] base = {"report", "im_dullmaterialrpt", DullMaterialAlysRptPlugin.class.getName(), "--columns", "material,warehouse,lotnumber,owner,tracknumber"};
        return Launcher.run(Stream.concat(Stream.of(base), Stream.of(more)).toArray(String[]::new));
    }

    /** The default bill ranges map to their enabled, updating schemes; the summary basis shows its columns. */
    @Test
    @SuppressWarnings("unchecked")
    void queryMapsBillTypesToSchemes() throws Exception {
        // The leading comma gives an empty first basis; with warehouse and lotnumber shown, owner
        // and tracknumber are hidden.
        Map<String, Object> printed = run("--set", "summarybasis=,warehouse,lotnumber", "--set", "dulldays=30");
        assertEquals(true, printed.get("queried"));
        Map<String, Object> filter = (Map<String, Object>) printed.get("filter");
        assertEquals(List.of(100L), filter.get("orghead"));
        Map<String, Object> in = (Map<String, Object>) filter.get("inBillToInvschemes");
        // Six in bill types map to schemes; im_otherinbill keeps an empty list because no scheme
        // is found for it.
        assertEquals(6, in.size());
        assertEquals(List.of(9101L), in.get("im_purinbill"));
        assertEquals(List.of(), in.get("im_otherinbill"));
        assertEquals(List.of(9103L), ((Map<String, Object>) filter.get("outBillToInvschemes")).get("im_saloutbill"));
        assertEquals(List.of("owner", "tracknumber"), printed.get("hidden"));
    }

    /** A bill type's row without schemes (none in the system either) is followed by rows picking schemes: their schemes count. */
    @Test
    @SuppressWarnings("unchecked")
    void laterRowsOfATypeKeepTheirSchemes() throws Exception {
        // Rows 6 and 7 come after the default rows 0 to 5; both pick 9104.
        Map<String, Object> printed = run("--addrow", "inentryentity", "--set", "inbilltype#6=im_otherinbill", "--set", "inbillinvscheme#6=[9104]",
            "--addrow", "inentryentity", "--set", "inbilltype#7=im_otherinbill", "--set", "inbillinvscheme#7=[9104]");
        Map<String, Object> in = (Map<String, Object>) ((Map<String, Object>) printed.get("filter")).get("inBillToInvschemes");
        // The two rows' picks give 9104 once, not twice, and the earlier empty row does not clear
        // them.
        assertEquals(List.of(9104L), in.get("im_otherinbill"));
    }

    /** An empty org, negative dull days and, by bill, an empty deadline are shown together and stop the query. */
    @Test
    @SuppressWarnings("unchecked")
    void filterChecks() throws Exception {
        // Three faults at once: negative days, analysis by bill with no deadline, and a cleared
        // org.
        Map<String, Object> printed = run("--set", "dulldays=-1", "--set", "dullanalyseobj=1", "--set", "orghead=null");
        assertEquals(false, printed.get("queried"));
        Object tip = ((List<Map<String, Object>>) printed.get("shown")).get(0).get("text");
        // All tips come in one message, joined by newlines in the order org, days, deadline.
        assertEquals("库存组织必须有值。\n呆滞天数必须是大于或等于0的整数。\n截止日期必须要有值。", tip);
    }
}
