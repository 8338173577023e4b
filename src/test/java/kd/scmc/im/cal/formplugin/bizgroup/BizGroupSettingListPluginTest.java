/*
 * Drives the im_bizgroupsetting list with BizGroupSettingListPlugin through Launcher's list mode.
 * Each run clicks toolbar items, answers confirmations or returns dialog values. In both tests the
 * dispatched job is read as the first argument of the first recorded call, with its task class,
 * job type, task define id and params.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BizGroupSettingListPluginTest {

    /** Answering Yes to the upgrade warning dispatches the realtime upgrade job. */
    @Test
    @SuppressWarnings("unchecked")
    void upgradeConfirmedDispatchesJob() throws IOException {
        DataStore.load(Path.of("src/test/resources/services/bizgrouplists.json"));

        // "--answer Yes" replies to the confirmation that bar_updatebiz raises; the job is only
        // expected after that reply.
        Map<String, Object> printed = Launcher.run("list", "im_bizgroupsetting", BizGroupSettingListPlugin.class.getName(),
                "--item", "bar_updatebiz", "--answer", "Yes");

        List<Map<String, Object>> calls = (List<Map<String, Object>>) printed.get("calls");
        Map<String, Object> job = (Map<String, Object>) ((List<Object>) calls.get(0).get("args")).get(0);
        assertEquals("kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordUpdateTask", job.get("taskClassname"));
        assertEquals("REALTIME", job.get("jobType"));
    }

    /** The manual-creation dialog's map becomes the job's parameters; a setting of type other than A cannot be copied. */
    @Test
    @SuppressWarnings("unchecked")
    void manualCreateAndCopyCheck() throws IOException {
        DataStore.load(Path.of("src/test/resources/services/bizgrouplists.json"));

        // Steps run in order. manualcreate gets the returned map as its dialog result, then
        // setting 77 is selected and tblcopy is clicked.
        Map<String, Object> printed = Launcher.run("list", "im_bizgroupsetting", BizGroupSettingListPlugin.class.getName(),
                "--item", "manualcreate", "--return", "{\"bizdate\":\"2026-01-01\"}", "--select", "77", "--item", "tblcopy");

        List<Map<String, Object>> calls = (List<Map<String, Object>>) printed.get("calls");
        Map<String, Object> job = (Map<String, Object>) ((List<Object>) calls.get(0).get("args")).get(0);
        assertEquals("2TEENXPOQMPO", job.get("taskDefineId"));
        // The params value is compared through String.valueOf, so its printed form "2026-01-01" is
        // what counts.
        assertEquals("2026-01-01", String.valueOf(((Map<String, Object>) job.get("params")).get("bizdate")));
        // The refused copy is reported by its item key in the printed "cancelled" list.
        assertEquals(List.of("tblcopy"), printed.get("cancelled"));
    }
}
