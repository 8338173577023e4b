/*
 * Calls MdcBackFlushUpdateBFStatusServiceImpl.updateBFStatusByEntryId on entries of manufacture-in
 * bill 1 and reads back each entry's backflushstatus. The status helper finds an entry by id and
 * fails through Optional.get if that entry is absent.
 */
package kd.scmc.im.mservice.mdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MdcBackFlushUpdateBFStatusServiceImplTest {

    private static String status(long entryId) {
        return DataStore.find("im_mdc_mftmanuinbill", 1L).getDynamicObjectCollection("billentry").stream()
                .filter(row -> row.getLong("id") == entryId).findFirst().get().getString("backflushstatus");
    }

    @Test
    void entriesTakeTheStatusOfTheirBackflushedComponents() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/bfstatus.json"));

        Launcher.run("call", MdcBackFlushUpdateBFStatusServiceImpl.class.getName(), "updateBFStatusByEntryId", "[11,12]",
                "\"im_mdc_mftmanuinbill\"");

        // 11: both backflushed components fully issued (10 of 5*20/10, 5 of 5*10/10); 12: 3 of 8.
        assertEquals("C", status(11));
        assertEquals("B", status(12));
    }

    /**
     * With production order 50 deleted, nothing counts as issued. The call made with the
     * return-bill entity leaves the A from the data file in place, and only the manufacture-in
     * call writes D.
     */
    @Test
    void nothingIssuedGivesDAndOtherEntitiesAreLeftAlone() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/bfstatus.json"));
        DataStore.delete("im_mdc_mftproorder", 50L);

        Launcher.run("call", MdcBackFlushUpdateBFStatusServiceImpl.class.getName(), "updateBFStatusByEntryId", "[11]",
                "\"im_mdc_mftreturnbill\"");
        assertEquals("A", status(11));

        Launcher.run("call", MdcBackFlushUpdateBFStatusServiceImpl.class.getName(), "updateBFStatusByEntryId", "[11]",
                "\"im_mdc_mftmanuinbill\"");
        assertEquals("D", status(11));
    }
}
