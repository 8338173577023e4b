package kd.scmc.im.opplugin.mdc.backflush;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 委外倒冲任务: the outsourcing counterpart of MyTaskBackFlush, started by BackFlushProgressEdit for
 * the outsourcing backflush form with every selected row in one task. It pushes the outsourcing
 * pick list lines (om_mftstock) to outsourcing pick bills (im_mdc_omproorder) with the host's
 * default conversion rule, or unaudits and deletes them, and reports through the same page cache
 * keys. The caller hands it no log, so it makes its own backflush log (im_mdc_backflushlog).
 */
public class OMTaskBackFlush extends MyTaskBackFlush {

	public OMTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym, String operateKey) {
		// Arguments to super(...) cannot use the instance, so the log is built by a static helper.
		// Each task gets its own log and a counter starting at 0.
		super(rc, pageId, selectDym, operateKey, newBackFlushLog(), new AtomicInteger(), "om_mftstock", "im_mdc_omproorder", null);
	}

	/** A backflush log with its primary key given beforehand, as the progress form makes it. */
	private static DynamicObject newBackFlushLog() {
		DynamicObject backFlushLog = ORM.create().newDynamicObject("im_mdc_backflushlog");
		IDataEntityType type = backFlushLog.getDataEntityType();
		// The primary key is assigned before any save so that billno can be built from it.
		new SequenceReader(new DBRoute(type.getDBRouteKey())).autoSetPrimaryKey(new DynamicObject[]{backFlushLog}, type);
		backFlushLog.set("billstatus", "C");
		// For example, a primary key of 123 gives billno "mo123".
		backFlushLog.set("billno", "mo" + backFlushLog.getPkValue());
		backFlushLog.set("createtime", TimeServiceHelper.now());
		backFlushLog.set("modifytime", TimeServiceHelper.now());
		backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
		backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));
		return backFlushLog;
	}

	/** Outsourced products come in on the outsourcing inbound bill (im_mdc_ominbill), whose entries the pick bills name. */
	@Override
	protected String getSourceEntity(String sourceBillEntry) {
		// Only source "A" is redirected; every other value resolves as in the parent.
		return "A".equals(sourceBillEntry) ? "im_mdc_ominbill" : super.getSourceEntity(sourceBillEntry);
	}
}
