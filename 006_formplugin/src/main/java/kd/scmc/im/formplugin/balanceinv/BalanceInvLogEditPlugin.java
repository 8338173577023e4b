/*
 * Shows the progress and outcome of a run log on a bill form. afterBindData starts the progress
 * bar when the status is running and sets its percent from processrate. It picks the bar's colour,
 * label text and success or failure image through setProgressBarColorAndStatus, colours each
 * stepresult cell through setCellColor, and stops the bar once the status is no longer running.
 * While the bar runs, each onProgress callback refreshes the view and feeds processrate back to
 * the bar.
 */
package kd.scmc.im.formplugin.balanceinv;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

/**
 * 运算日志表单
 */
public class BalanceInvLogEditPlugin extends AbstractBillPlugIn implements ProgresssListener {
	/** 失败图片 */
	private final static String IMAGE_FAIL = "imgerror";
	/** 成功图片 */
	private final static String IMAGE_SUCCESS = "imgsuccess";
	/** 进度条KEY */
	public final static String PROGRESSBAR= "progressbar";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is attached only when the form has a progressbar control, matching the null
		// check in afterBindData.
		ProgressBar progressBar=(ProgressBar)this.getControl(PROGRESSBAR);
		if(progressBar!=null){
			progressBar.addProgressListener(this);
		}
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		// The view is refreshed before processrate is read, so the percent comes from the reloaded
		// log.
		this.getView().invokeOperation("refresh");
		// 重新设置进度条百分比
		Integer processRate = (Integer)this.getModel().getValue("processrate");
		evt.setProgress(processRate);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ProgressBar progressBar=(ProgressBar)this.getControl(PROGRESSBAR);
		if(progressBar!=null){
			String status = (String)this.getModel().getValue("status");
			// The status comparison ignores case, and only the running status starts the bar.
			if (StringUtils.equalsIgnoreCase(status, BalanceInvLogConstants.STATUS_RUNNING)) {
				progressBar.start();
			}
			
			Integer processRate = (Integer)this.getModel().getValue("processrate");
			setProgressBarColorAndStatus(status);
			progressBar.setPercent(processRate);
			
			// 单据明细颜色区分
			Map<String, String> value2ColorMap = new HashMap<String, String>();
			// Step results A, B, C and E get colours, with B and C sharing the failure red; any
			// other result keeps the default colour.
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_A, "#1BA854");
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_B, "rgba(255,0,0,0.7)");
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_C, "rgba(255,0,0,0.7)");
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_E, "#fdc200");
			setCellColor(this.getView(), "entryentity", "stepresult", value2ColorMap);
			// 运算结束， 进度条停止
			if(!StringUtils.equalsIgnoreCase(status, BalanceInvLogConstants.STATUS_RUNNING)){
				progressBar.stop();
			}
		}
		
	}

	/**
	 * 设置进度条的颜色，和运算状态描述
	 */
	private void setProgressBarColorAndStatus(String cStatus) {
		// Green is the default and is applied only for non-running states, because the running
		// branch never calls updateControlMetadata.
		String color = "#1BA854";
		Label processDescription = (Label)this.getControl("processdescription");
		if (StringUtils.equalsIgnoreCase(cStatus, BalanceInvLogConstants.STATUS_RUNNING)) {
			// "运算中..."
			processDescription.setText(ResManager.loadKDString("运算中...", "BalanceInvLogEditPlugin_0", "scmc-im-formplugin", new Object[0]));
			this.getView().setVisible(Boolean.FALSE, new String[]{IMAGE_FAIL, IMAGE_SUCCESS});
		} else {
			// A user stop is shown the same way as a failure: red bar, failure text and the
			// failure image.
			if (StringUtils.equalsIgnoreCase(cStatus, BalanceInvLogConstants.STATUS_FAIL) || StringUtils.equalsIgnoreCase(cStatus, BalanceInvLogConstants.STATUS_USER_STOP)) {
				color = "rgba(255,0,0,0.7)";
				// "运算失败"
				processDescription.setText(ResManager.loadKDString("运算失败", "BalanceInvLogEditPlugin_1", "scmc-im-formplugin", new Object[0]));
				this.getView().setVisible(Boolean.FALSE, new String[]{IMAGE_SUCCESS});
				this.getView().setVisible(Boolean.TRUE, new String[]{IMAGE_FAIL});
			} else {
				// "运算成功"
				processDescription.setText(ResManager.loadKDString("运算成功", "BalanceInvLogEditPlugin_2", "scmc-im-formplugin", new Object[0]));
				this.getView().setVisible(Boolean.FALSE, new String[]{IMAGE_FAIL});
				this.getView().setVisible(Boolean.TRUE, new String[]{IMAGE_SUCCESS});
			}

			// The fc key carries the chosen colour to the bar through updateControlMetadata.
			HashMap<String, Object> fieldMap = new HashMap<String, Object>();
			fieldMap.put("fc", color);
			this.getView().updateControlMetadata(PROGRESSBAR, fieldMap);
		}
	}
	
	/**
	 *
	 * @param entryKey 分录字段标识
	 * @param fieldKey 字段标识
	 * @param value2ColorMap 值与颜色的字典
	 */
	private void setCellColor(IFormView fv, String entryKey, String fieldKey, Map<String, String> value2ColorMap) {
		// A null view, a blank key or a missing grid makes the method do nothing.
		if(fv != null && !StringUtils.isBlank(entryKey) && !StringUtils.isBlank(fieldKey)) {
			IDataModel dm = (IDataModel)fv.getModel();
			EntryGrid entryGrid = (EntryGrid)fv.getControl(entryKey);
			if (entryGrid == null) {
				return;
			}

			int rows = dm.getEntryRowCount(entryKey);
			List<CellStyle> cells = new ArrayList<CellStyle>();
			for(int i = 0; i < rows;++i) {
				Object data = dm.getValue(fieldKey, i);
				// Each row's value is matched by its toString against the map, and an unmapped
				// value gives no style.
				String color = (String)value2ColorMap.get(data.toString());
				if (!StringUtils.isEmpty(color)) {
					CellStyle cell = new CellStyle();
					cell.setFieldKey(fieldKey);
					cell.setRow(i);
					cell.setForeColor(color);
					cells.add(cell);
				}
			}

			// The grid is restyled and the entry redrawn only when at least one cell matched.
			if (!cells.isEmpty()) {
				entryGrid.setCellStyle(cells);
				fv.updateView(entryKey);
			}

		}
	}
}
