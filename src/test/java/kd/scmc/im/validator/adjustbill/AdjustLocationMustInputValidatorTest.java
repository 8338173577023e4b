/*
 * Submits adjustment bills with AdjustLocationMustInputValidator set to the after-row fields
 * warehouse1 and location1. Bill 2 passes. ADJ-011 gets one tip per after row: a location is
 * required where the warehouse manages locations and refused where it does not.
 */
package kd.scmc.im.validator.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AdjustLocationMustInputValidatorTest {

    @Test
    void afterRowLocationFollowsTheWarehouse() throws Exception {
        DataStore.load(Path.of("src/test/resources/adjust/location.json"));

        // The parenthesised pair after the class name names the warehouse and location fields the
        // validator reads.
        Map<String, Object> printed = Launcher.run("op", "im_adjustbill", "submit",
                AdjustLocationMustInputValidator.class.getName() + "(warehouse1,location1)");

        assertEquals(List.of(2L), printed.get("successPkIds"));
        assertEquals(List.of("ADJ-011 billentry第1行分录中，afterentity第[1]行仓库已启用仓位管理，请填写分录仓位！",
                "ADJ-011 billentry第1行分录中，afterentity第[2]行仓库未启用仓位管理，分录仓位不能有值。"),
                AdjustBillSubmitValidatorTest.messages(printed));
    }
}
