/*
 * Checks that the audit-time plug-in rewrites rows of t_im_audittimerecord through DB, read back
 * by a plain SQL query. After bill 1 of im_purinbill is audited, its row carries the run's trace
 * id and the bill's audit date, and the row of bill 2 is untouched. With the parameter value
 * switched from "1" to "0", nothing is written.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BillTplAuditTimeSaveOpTest {

    /**
     * Runs a parameterised query against route scm and returns its first row, or null when it
     * returns none.
     */
    private static Row record(long fid) {
        for (Row row : DB.queryDataSet("test", new DBRoute("scm"), "select * from t_im_audittimerecord where fid = ?", new Object[] {fid})) {
            return row;
        }
        return null;
    }

    @Test
    void auditRewritesTheBillsAuditTimeRow() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplaudit/audittime.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "audit", BillTplAuditTimeSaveOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        Row row = record(1L);
        assertEquals("trace-0001", row.getString("ftraceid"));
        // The times are compared as epoch milliseconds, so the record must keep the audit date
        // down to the millisecond.
        assertEquals(DataStore.find("im_purinbill", 1L).getDate("auditdate").getTime(), row.getDate("faudittime").getTime());
        // Bill 2 was not audited, so its row keeps the old trace id.
        assertEquals("trace-old", record(2L).getString("ftraceid"));
    }

    @Test
    void parameterOffWritesNothing() throws Exception {
        String text = Files.readString(Path.of("src/test/resources/tplaudit/audittime.json"), StandardCharsets.UTF_8);
        // The replace flips every "fvalue": "1" in the file to "0", which turns the parameter off.
        DataStore.loadJson(text.replace("\"fvalue\": \"1\"", "\"fvalue\": \"0\""));

        Launcher.run("op", "im_purinbill", "audit", BillTplAuditTimeSaveOp.class.getName());

        // Even bill 1, which was audited, keeps the old trace id.
        assertEquals("trace-old", record(1L).getString("ftraceid"));
    }
}
