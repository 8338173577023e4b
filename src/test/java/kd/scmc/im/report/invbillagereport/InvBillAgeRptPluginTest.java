package kd.scmc.im.report.invbillagereport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvBillAgeRptPluginTest {

    /**
     * Every test but elevenGroupsKeepRowOrder loads this file as is; that test loads an edited
     * copy.
     */
    private static final String FILE = "src/test/resources/reports/invbillage.json";

    private static Map<String, Object> run(String... more) throws Exception {
        // run does not load data, so each caller must load the store first.
        String[] base = {"report", "im_invbillagereport", InvBillAgeRptPlugin.class.getName(), "--columns", "material,warehouse,qty,baseqty,unit,baseunit"};
        return Launcher.run(Stream.concat(Stream.of(base), Stream.of(more)).toArray(String[]::new));
    }

    /** The default age groups give the interval filter and one quantity column each; the excluded bill goes to nostatistical. */
    @Test
    @SuppressWarnings("unchecked")
    void queryAddsAgeColumns() throws Exception {
        DataStore.load(Path.of(FILE));
        // Bill type 11 with business type 21 is excluded from the statistics.
        Map<String, Object> printed = run("--set", "displayinvunit=true", "--set", "billtypeentry#0=11", "--set", "biztypeentry#0=21");
        Map<String, Object> filter = (Map<String, Object>) printed.get("filter");
        // Two groups: a 7-day interval, then the open tail written as 0.
        assertEquals("7,0", filter.get("intervaldays"));
        // The excluded pair comes out as the bill form id and business type id joined by a colon.
        assertEquals("im_purinbill:21", filter.get("nostatistical"));
        Map<String, Object> captions = (Map<String, Object>) printed.get("captions");
        assertEquals("0到6天", captions.get("qtyrang0"));
        assertEquals("7天及以上", captions.get("qtyrang1"));
        // With the stock unit shown, the base-unit columns and their age columns are hidden.
        assertEquals(List.of("warehouse", "baseqty", "baseunit", "baseqtyrang0", "baseqtyrang1"), printed.get("hidden"));
    }

    /** With eleven age groups the columns follow the groups' order (qtyrang2 before qtyrang10). */
    @Test
    @SuppressWarnings("unchecked")
    void elevenGroupsKeepRowOrder() throws Exception {
        String rows = String.join(",", java.util.Collections.nCopies(11, "{\"invagegroup\": \"\", \"intervaldays\": 0}"));
        // [^]]* stops at the first "]", so this only works while entry2's rows hold no nested
        // arrays.
        DataStore.loadJson(Files.readString(Path.of(FILE)).replaceFirst("\"entry2\": \\[[^]]*\\]", "\"entry2\": [" + rows + "]"));
        Map<String, Object> captions = (Map<String, Object>) run("--set", "displayinvunit=true").get("captions");
        List<String> expected = new ArrayList<>();
        for (String prefix : new String[] {"qtyrang", "baseqtyrang"}) {
            for (int i = 0; i < 11; i++) {
                expected.add(prefix + i);
            }
        }
        // The caption keys must keep insertion order; string sorting would put qtyrang10 right
        // after qtyrang1.
        assertEquals(expected, new ArrayList<>(captions.keySet()));
    }

    /** A row added after the tail starts at its start plus the interval typed there; deleting a middle row renames the groups in a chain. */
    @Test
    @SuppressWarnings("unchecked")
    void addedAndDeletedRowsRenameGroups() throws Exception {
        DataStore.load(Path.of(FILE));
        // Row 1 starts at day 7; with interval 10 the new row 2 starts at 17.
        Map<String, Object> added = run("--set", "intervaldays#1=10", "--addrow", "entry2");
        assertEquals("17天及以上", ((Map<String, Object>) added.get("captions")).get("qtyrang2"));
        // The added row's group name stays editable.
        assertEquals(false, ((Map<String, Object>) added.get("locked")).get("invagegroup#2"));
        DataStore.load(Path.of(FILE));
        // After the edits the rows run 0 to 6, 7 to 16, 17 to 21 and a tail from 22; deleting row
        // 2 shifts the later starts back to 17.
        Map<String, Object> deleted = run("--set", "intervaldays#1=10", "--addrow", "entry2", "--set", "intervaldays#2=5", "--addrow", "entry2",
            "--delrow", "entry2#2");
        assertEquals(List.of("0到6天", "7到16天", "17天及以上"), List.copyOf(((Map<String, Object>) deleted.get("captions")).values()).subList(0, 3));
    }

    /** An English caption before the new row: a range is read after its connector "to", an open tail from its start. */
    @Test
    @SuppressWarnings("unchecked")
    void englishCaptionsBeforeAddedRow() throws Exception {
        DataStore.load(Path.of(FILE));
        // The range's end 16 plus the interval 10 gives 26.
        Map<String, Object> range = run("--set", "invagegroup#1=7 to 16 days", "--set", "intervaldays#1=10", "--addrow", "entry2");
        assertEquals("26天及以上", ((Map<String, Object>) range.get("captions")).get("qtyrang2"));
        DataStore.load(Path.of(FILE));
        // The tail's start 17 plus the interval 10 gives 27.
        Map<String, Object> tail = run("--set", "invagegroup#1=17 days and above", "--set", "intervaldays#1=10", "--addrow", "entry2");
        assertEquals("27天及以上", ((Map<String, Object>) tail.get("captions")).get("qtyrang2"));
    }

    /** Age analysis up to a date without an end date stops the query. */
    @Test
    @SuppressWarnings("unchecked")
    void filterChecks() throws Exception {
        DataStore.load(Path.of(FILE));
        // Age analysis up to a date needs an end date, so the query stops here.
        Map<String, Object> printed = run("--set", "ageanalysis=1");
        assertEquals(false, printed.get("queried"));
        assertEquals("日期必须要有值", ((List<Map<String, Object>>) printed.get("shown")).get(0).get("text"));
    }
}
