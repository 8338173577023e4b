/*
 * Submits purchase-in bills with StartDateValidator. The validator compares each bill's computed
 * book date with its warehouse's start date and can move the book date past a warehouse close.
 * After the run the test reloads bill 1 to read the book date the run left on it.
 */
package kd.scmc.im.validator.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.scmc.im.utils.DateUtils;

class StartDateValidatorTest {

    @Test
    void bookDateAfterTheCloseDateIsComparedWithTheStartDate() throws Exception {
        DataStore.load(Path.of("src/test/resources/inspect/startdate.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "submit", StartDateValidator.class.getName());

        // PIN-101's warehouse is closed up to 03-05, so its book date moves to 03-06, after the start date
        assertEquals(List.of(1L), printed.get("successPkIds"));
        // The book date is read back from storage, so the assertion sees the date the validator
        // changed, not the one in the JSON.
        assertEquals("2026-03-06", DateUtils.getDateString(BusinessDataServiceHelper.loadSingle(1L, "im_purinbill").getDate("bookdate")));
        // The two tips go opposite ways: PIN-102 must be on or after the start date, while PIN-103
        // must be before it. Which side is required therefore depends on the bill.
        assertEquals(List.of("PIN-102 当前计算后记账日期[2026-02-20]必须大于等于仓库[Returns]的启用日期[2026-03-01]。",
                "PIN-103 当前计算后记账日期[2026-03-10]必须小于仓库[Returns]的启用日期[2026-03-01]。"),
                ((List<?>) printed.get("messages")).stream().map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("message"))
                        .collect(Collectors.toList()));
    }
}
