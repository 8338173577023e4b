/*
 * Calls ShelfLifeWarnMsgCompiler.getSingleMessage through Launcher with four JSON arguments: a
 * template with placeholders, the list of fields, a reference to condition row 1, and an
 * early-warn setting that names the data source and the condition form.
 */
package kd.scmc.im.formplugin.warn.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ShelfLifeWarnMsgCompilerTest {

    /** The message's fields are read against the condition form, so a condition row's values render. */
    @Test
    void messageRendersConditionFormFields() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/warn.json"));

        Object message = Launcher.run("call", ShelfLifeWarnMsgCompiler.class.getName(), "getSingleMessage",
                "\"{material.name} 低于 {warnqty}\"", "[\"material.name\", \"warnqty\"]", "{\"ref\": \"im_shelflifewarncond\", \"id\": 1}",
                "{\"earlyWarn\": {\"dataSourceId\": \"im_shelflifewarnds\", \"conditionFormId\": \"im_shelflifewarncond\"}}").get("result");

        // The quantity prints as 10.0, so warnqty reaches the template as a decimal and not as an
        // integer.
        assertEquals("Bolt 低于 10.0", message);
    }
}
