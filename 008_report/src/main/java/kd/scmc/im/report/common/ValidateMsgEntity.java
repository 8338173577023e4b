package kd.scmc.im.report.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.report.IReportView;

/**
 * 查询条件校验消息: collects the errors of a report's filter check so that all are shown at once.
 */
public class ValidateMsgEntity {

	/**
	 * Errors keep the order they were added, duplicates included.
	 */
	private final List<String> errorMsgs = new ArrayList<>();

	/** Adds one error of the check. */
	public void addErrorMsg(String msg) {
		errorMsgs.add(msg);
	}

	/** True when no error was added. */
	public boolean isCheckSuccess() {
		return errorMsgs.isEmpty();
	}

	/** Shows the errors as one tip on the report, one per line. */
	public void showCkErrMsgs(IReportView view) {
		// Call only when isCheckSuccess is false, or an empty tip is shown.
		view.showTipNotification(String.join("\n", errorMsgs));
	}
}
