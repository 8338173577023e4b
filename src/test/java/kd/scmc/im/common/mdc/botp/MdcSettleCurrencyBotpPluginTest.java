/*
 * Runs a conversion with MdcSettleCurrencyBotpPlugin on settlecurrency.json. It then reads each
 * target bill's org number and settlement currency number into one "org:currency" string each.
 */
package kd.scmc.im.common.mdc.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MdcSettleCurrencyBotpPluginTest {

    @Test
    void theSettlementCurrencyIsTheMainBookCurrencyOfTheOrgsCompany() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/settlecurrency.json"));
        // The source and target entity are the same bill type.
        Map<String, Object> printed = Launcher.run("convert", "im_mdc_omcmplinbill", "im_mdc_omcmplinbill",
                MdcSettleCurrencyBotpPlugin.class.getName());

        // PLANT's company CO has two books, the main one in CNY; NOBOOK has none and is cleared.
        assertEquals(List.of("PLANT:CNY", "NOBOOK:null"), ((List<?>) printed.get("bills")).stream().map(b -> (Map<?, ?>) b)
                .map(b -> ((Map<?, ?>) b.get("org")).get("number") + ":"
                        + (b.get("settlecurrency") == null ? null : ((Map<?, ?>) b.get("settlecurrency")).get("number"))).toList());
    }
}
