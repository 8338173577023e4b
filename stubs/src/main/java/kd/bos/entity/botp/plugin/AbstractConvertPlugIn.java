/*
 * Stand-in for the host platform's convert plug-in base: a plug-in of a conversion (push or draw)
 * from a source bill to a target bill, told of the built targets (afterConvert). The launcher's
 * convert kind (kd.bos.standin.Converts) sets the two bills' types before the events.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;

    private MainEntityType tgtMainType;

    /** Set by the conversion before its events: the source and target bills' types. */
    public void initialize(MainEntityType srcMainType, MainEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** The target bills are built (fields mapped, entries filled); the host's default does nothing more. */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
