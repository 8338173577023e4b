/*
 * Tests MftManuInBillBackWrite, which writes inbound and return quantities onto the first row of
 * work order 900. One test runs the plugin through the audit of a return bill. The other two call
 * its hooks in order: setContext, then afterCommitAmount with a row id and an amount, then
 * afterSaveSourceBill, after which the order row is read. The rows named in afterCommitAmount are
 * not in memory, so the plugin has to load them by id.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MftManuInBillBackWriteTest {

    /**
     * Reads the first row of order 900's treeentryentity fresh from the store on every call.
     */
    private static DynamicObject orderEntry() {
        return DataStore.find("pom_mftorder", 900L).getDynamicObjectCollection("treeentryentity").get(0);
    }

    @Test
    void auditingAReturnBillTakesItsQuantityOffTheWorkOrder() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/returnwriteback.json"));

        // After the audit, the order row's quainwaqty is 3 and its taskstatus is "D".
        Launcher.run("op", "im_mdc_mftreturnbill", "audit", MftManuInBillBackWrite.class.getName());

        assertEquals(0, new BigDecimal(3).compareTo(orderEntry().getBigDecimal("quainwaqty")));
        assertEquals("D", orderEntry().getString("taskstatus"));
    }

    /** Slip :172: a row reloaded by id was skipped when an earlier row of its bill came from a work order. */
    @Test
    void aReloadedRowIsWrittenBackWhenAnotherRowCameFromAWorkOrder() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/returnwriteback.json"));
        // Bill 1 gets scheme 9101 and a second row copied from its first: id 12, base quantity 4,
        // sourced from sfc_processreportbill. A copy of the bill is saved, so row 12 exists only
        // in the store.
        DynamicObject inBill = DataStore.find("im_mdc_mftmanuinbill", 1L);
        inBill.set("invscheme", DataStore.find("im_invscheme", 9101L));
        DynamicObject reported = DataStore.copy(inBill.getDynamicObjectCollection("billentry").get(0));
        reported.set("id", 12L);
        reported.set("baseqty", new BigDecimal(4));
        reported.set("srcbillentity", "sfc_processreportbill");
        inBill.getDynamicObjectCollection("billentry").add(reported);
        DataStore.save(DataStore.copy(inBill));

        MftManuInBillBackWrite plugin = new MftManuInBillBackWrite();
        // Target entity im_mdc_mftmanuinbill, operation "Save", link entry "billentry".
        plugin.setContext(new BillEntityType("im_mdc_mftmanuinbill"), "Save", new LinkSetItemElement("billentry"));
        // The row id names bill 1 and row 12, with 4 committed on baseqty. The target bill
        // argument is null, so the plugin has to load row 12 by id.
        plugin.afterCommitAmount(new AfterCommitAmountEventArgs(new WriteBackRuleElement("sfc_processreportbill", "im_mdc_mftmanuinbill"),
                null, new BFRowId(null, null, 1L, 12L), "baseqty", new BigDecimal(4)));
        // No source bills are passed; the write-back runs on what afterCommitAmount recorded.
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(new BillEntityType("sfc_processreportbill"), new DynamicObject[0]));

        // stockqty reaching 12 shows row 12 was written back, even though bill 1's first row came
        // from a work order.
        assertEquals(0, new BigDecimal(12).compareTo(orderEntry().getBigDecimal("stockqty")));
    }

    /** A return bill's row with no in-memory target row is reloaded from the return bills, not the inbound bills. */
    @Test
    void aReturnRowReloadedByIdIsTakenOffTheWorkOrder() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/returnwriteback.json"));

        MftManuInBillBackWrite plugin = new MftManuInBillBackWrite();
        // Return bill entity with "Audit". The committed row names bill 2 and row 21, with 5 on
        // baseqty.
        plugin.setContext(new BillEntityType("im_mdc_mftreturnbill"), "Audit", new LinkSetItemElement("billentry"));
        plugin.afterCommitAmount(new AfterCommitAmountEventArgs(new WriteBackRuleElement("im_mdc_mftmanuinbill", "im_mdc_mftreturnbill"),
                null, new BFRowId(null, null, 2L, 21L), "baseqty", new BigDecimal(5)));
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(new BillEntityType("im_mdc_mftmanuinbill"), new DynamicObject[0]));

        // quainwaqty ends at 3, the same as the full audit run, so row 21 was loaded from the
        // return bills.
        assertEquals(0, new BigDecimal(3).compareTo(orderEntry().getBigDecimal("quainwaqty")));
    }
}
