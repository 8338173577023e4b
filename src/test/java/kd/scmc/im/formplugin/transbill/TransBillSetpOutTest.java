package kd.scmc.im.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class TransBillSetpOutTest {

    /** A scheme that updates both sides makes the goods in transit the out side's: each row's transit owner is its out owner. */
    @Test
    void bothSidesSchemeMakesTransitFollowTheOutOwner() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/trans.json"));

        // Scheme 9110 updates both sides, and setting it must turn the bill's transit field to A.
        Map<?, ?> bill = (Map<?, ?>) Launcher.run("form", "im_transoutbill", TransBillSetpOut.class.getName(),
                "--pk", "2", "--set", "invscheme=9110").get("bill");

        assertEquals("A", bill.get("transit"));
        // Ids are compared row by row rather than against a fixed value, so the check holds
        // whatever owners the rows carry.
        for (Object row : (List<?>) bill.get("billentry")) {
            assertEquals(((Map<?, ?>) ((Map<?, ?>) row).get("outowner")).get("id"), ((Map<?, ?>) ((Map<?, ?>) row).get("transitowner")).get("id"));
        }
    }

    /** A new out org gives each org-owned row that org's owner. */
    @Test
    void outOrgChangeRederivesTheOutOwners() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/trans.json"));

        // Every row must end with owner 200, so every row of bill 2 has to be org-owned in the
        // data.
        Map<?, ?> bill = (Map<?, ?>) Launcher.run("form", "im_transoutbill", TransBillSetpOut.class.getName(),
                "--pk", "2", "--set", "org=200").get("bill");

        for (Object row : (List<?>) bill.get("billentry")) {
            assertEquals(200L, ((Map<?, ?>) ((Map<?, ?>) row).get("outowner")).get("id"));
        }
    }
}
