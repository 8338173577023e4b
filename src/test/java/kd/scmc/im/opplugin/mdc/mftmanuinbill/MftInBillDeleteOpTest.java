/*
 * Deletes manufacturing inbound bills from mftindelete.json through MftInBillDeleteOp. The bill
 * with a backflushed entry is kept with a message naming that row, and the other bill is deleted.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MftInBillDeleteOpTest {

    @Test
    void aBackflushedEntryKeepsItsBillAndTheOtherBillIsDeleted() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/mftindelete.json"));

        // Bill 1 is refused for row 2, named by sequence in brackets. Bill 2 passes and is gone
        // from the store.
        Map<String, Object> printed = Launcher.run("op", "im_mdc_mftmanuinbill", "delete", MftInBillDeleteOp.class.getName());

        assertEquals(List.of(2L), printed.get("successPkIds"));
        assertEquals("第[2]行分录已经倒冲，操作失败。", ((Map<?, ?>) ((List<?>) printed.get("messages")).get(0)).get("message"));
        assertNotNull(DataStore.find("im_mdc_mftmanuinbill", 1L));
        assertNull(DataStore.find("im_mdc_mftmanuinbill", 2L));
    }
}
