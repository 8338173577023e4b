package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The replacement-material picker of a feed order's rows. */
class MftReqOutBillComponentsEditTest {

    @BeforeEach
    void load() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens12/components.json"));
    }

    private static Map<String, Object> open(String... actions) {
        String[] args = new String[actions.length + 5];
        System.arraycopy(new String[] {"form", "im_mdc_mftfeedorder", MftReqOutBillComponentsEdit.class.getName(), "--pk", "1"}, 0, args, 0, 5);
        System.arraycopy(actions, 0, args, 5, actions.length);
        return Launcher.run(args);
    }

    private static Map<?, ?> row(Map<String, Object> printed, int index) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(index);
    }

    @Test
    void pickedStockRowFillsTheReplacement() {
        Map<?, ?> row = row(open("--click", "materialreplace", "--return", "[9001]"), 0);
        assertEquals("M-2 9001 3 STK-001", row.get("materialreplace") + " " + row.get("stockentryid") + " "
                + row.get("stockentryseq") + " " + row.get("stockbillno"));
    }

    /** A new outbound type takes the scheme's owner and keeper types; clearing the replacement clears what it filled. */
    @Test
    void outTypeAndClearedReplacement() {
        Map<?, ?> row = row(open("--selrows", "billentry#0", "--set", "outinvtype#0=42",
                "--set", "materialreplace#0=M-2", "--set", "materialreplace#0="), 0);
        assertEquals("bd_supplier bd_supplier", row.get("outownertype") + " " + row.get("outkeepertype"));
        assertNull(row.get("materialrep"));
    }

    /** A change is handled on the row it happened on, whichever row is selected, and with none selected. */
    @Test
    void outTypeChangeOnAnUnselectedRow() {
        assertEquals("bd_supplier", row(open("--selrows", "billentry#0", "--set", "outinvtype#1=42"), 1).get("outownertype"));
        assertEquals("bd_supplier", row(open("--set", "outinvtype#0=42"), 0).get("outownertype"));
    }

    /** Before a scheme is chosen a new outbound type copies nothing and raises nothing. */
    @Test
    void outTypeWithoutSchemeCopiesNothing() {
        Map<String, Object> printed = open("--set", "invscheme=", "--selrows", "billentry#0", "--set", "outinvtype#0=42");
        assertEquals(List.of(), printed.get("shown"));
        assertEquals("bos_org", row(printed, 0).get("outownertype"));
    }

    /** A click on a row's field focuses that row: the row without a work order cannot pick. */
    @Test
    void clickOnASecondRowReadsThatRow() {
        Map<String, Object> printed = open("--click", "materialreplace#1");
        assertEquals(List.of(Map.of("kind", "tip", "text", "请先选择manubill。")), printed.get("shown"));
    }
}
