package kd.scmc.im.report.invacc;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.scmc.im.report.common.ReportPropChanged;

/**
 * 库存汇总表值变化: the inventory summary's filter fields kept consistent as every report panel's;
 * a new query mode (by org A, owner B, keeper C) shows its org field and makes it and its type
 * must-input, hiding the others.
 */
public class InvAccRptPropChanged extends ReportPropChanged {

    public InvAccRptPropChanged(IFormView view) {
        super(view);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The mode change returns early, so the shared handling never sees it.
        if (InvAccRptPlugin.RADIOGROUPFIELD.equals(e.getProperty().getName())) {
            Object mode = e.getChangeSet()[0].getNewValue();
            boolean byOwner = InvAccRptPlugin.RADIOGROUPFIELD_B.equals(mode);
            boolean byKeeper = InvAccRptPlugin.RADIOGROUPFIELD_C.equals(mode);
            // Any mode but B or C, null included, counts as by org.
            view.setVisible(!byOwner && !byKeeper, "multiorghead");
            view.setVisible(byOwner, InvAccRptPlugin.MULTIORGHEADBYOWNER);
            view.setVisible(byKeeper, InvAccRptPlugin.MULTIORGHEADBYKEEPER);
            ((FieldEdit) view.getControl("multiorghead")).setMustInput(!byOwner && !byKeeper);
            ((FieldEdit) view.getControl("ownertypehead")).setMustInput(byOwner);
            ((FieldEdit) view.getControl("keepertypehead")).setMustInput(byKeeper);
            return;
        }
        super.propertyChanged(e);
    }
}
