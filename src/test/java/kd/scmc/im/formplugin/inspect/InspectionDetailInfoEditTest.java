/*
 * Opens the inspection detail form with recbillentryid holding receipt row 11. It checks which
 * audited records InspectionDetailInfoEdit lists and in what order.
 */
package kd.scmc.im.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InspectionDetailInfoEditTest {

    /** The audited inspection and urgent-pass records below receipt row 11 are listed; an urgent pass reads 合格. */
    @Test
    void listsTheAuditedRecordsBelowTheReceiptRows() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/inspection-detail.json"));

        // The parameter value is quoted JSON text, so the id array travels as a string.
        Map<String, Object> printed = Launcher.run("form", "im_inspectiondetail", InspectionDetailInfoEdit.class.getName(),
                "--param", "recbillentryid=\"[11]\"");

        List<?> rows = (List<?>) ((Map<?, ?>) printed.get("bill")).get("entryentity");
        // Order matters: the inspection record IQC-001 comes before the urgent pass UP-001.
        assertEquals(List.of("IQC-001", "UP-001"), rows.stream().map(r -> ((Map<?, ?>) r).get("inspsrcbillno")).toList());
        // Each row keeps its own result; the urgent-pass row reads 合格 even though the inspection
        // failed.
        assertEquals(List.of("不合格", "合格"), rows.stream().map(r -> ((Map<?, ?>) r).get("inspectionresult")).toList());
    }
}
