/*
 * Drives a progress dialog that launches backflush tasks for the rows selected in the parent
 * form's billentry grid and reports how far they have got. After data binding, start collects the
 * rows, seeds page-cache keys, pre-allocates a key for a backflush log object and hands the rows
 * to tasks on a static pool. The progress bar then calls onProgress on each tick, and onProgress
 * reads those keys to choose the text and percentage and to decide when to close. beforeClosed and
 * confirmCallBack use the same cache to decide whether closing needs confirmation and to pass the
 * log entry to the parent's page cache.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBackFlush;
import kd.scmc.im.opplugin.mdc.backflush.OMTaskBackFlush;

/**
 * @desc 倒冲生成进度条
 */
public class BackFlushProgressEdit extends AbstractFormPlugin implements ProgresssListener {
  /**
   * The pool is static, so every dialog shares these 11 threads; start's per-row branch creates at
   * most 11 tasks and its split branch at most 10.
   */
  private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BackFlushProgressEdit",11);

  private static final Log logger = LogFactory.getLog(BackFlushProgressEdit.class);

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    ProgressBar bar = getView().getControl("progressbarap");
    bar.addProgressListener(this);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    start();
  }

  public void onProgress(ProgressEvent progressEvent) {
    // start writes "0" only after seeding the other keys, so a blank value means setup is
    // unfinished; confirmCallBack later changes it to "1".
    String startProgress = getPageCache().get("opProgressStop");
    if (StringUtils.isBlank(startProgress)) {
      progressEvent.setProgress(0);
      progressEvent.setText(ResManager.loadKDString(" 未开始 ", "BackFlushProgressEdit_0", "scmc-mm-mdc"));
      return;
    }
    int progress = 0;
    String text = ResManager.loadKDString(" 进行中 ...", "BackFlushProgressEdit_1", "scmc-mm-mdc");
    String bfException = getPageCache().get("bfexception");
    // start seeds an empty string, so any other value is a recorded failure; the tag "1" lets
    // beforeClosed close without asking.
    if (!"".equals(bfException)) {
      setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。", "BackFlushProgressEdit_2", "scmc-mm-mdc"));
      progressEvent.setText(ResManager.loadKDString("出现异常 ", "BackFlushProgressEdit_3", "scmc-mm-mdc"));
      getPageCache().put("bfexceptionTag","1");
      logger.info("倒冲异常："+bfException);
      return;
    }
    String cacheProgress = getPageCache().get("opProgressPro");
    if(StringUtils.isNotBlank(cacheProgress)){
      progress =  Integer.parseInt(cacheProgress);
    }

    String numStr=getPageCache().get("backflushnum");
    int indexNum=Integer.parseInt(getPageCache().get("backflushfinishnum"));
    String bflog = getPageCache().get("backflushlog");

    // Completion needs both a finished count equal to the total (or 100 percent) and a
    // backflushlog entry in the cache; only then is iscomplete set and the view closed.
    if (progress >= 100 || Integer.parseInt(numStr) == indexNum) {
      if(bflog != null){
        getPageCache().put("iscomplete", "1");//标识完成
        progress = 100;
        text = ResManager.loadKDString(" 完成 ", "BackFlushProgressEdit_4", "scmc-mm-mdc");
        long start1 = System.currentTimeMillis();
        getView().close();
        logger.info("生产倒冲平台进度条页面关闭，耗时："+(System.currentTimeMillis()-start1));

      }

    }
    // Without the log the bar is held at 99: with 5 rows all finished but no backflushlog, it
    // shows 99.
    if ((progress >= 100 || Integer.parseInt(numStr) == indexNum)&&bflog==null){
      progress = 99;
    }


    // After the user confirms leaving, each tick only shows the cancelled text and tip and leaves
    // the percentage unchanged.
    if ("1".equals(startProgress)) {
      text = ResManager.loadKDString(" 已取消执行 ", "BackFlushProgressEdit_5", "scmc-mm-mdc");
      progressEvent.setText(text);
      setProgressTip(ResManager.loadKDString("当前任务已经终止，正在准备倒冲日志，请稍后。", "BackFlushProgressEdit_6", "scmc-mm-mdc"));
      return;
    }
    int num =(numStr==null)?0:Integer.parseInt(numStr);
    setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s", "BackFlushProgressEdit_13",
    		"scmc-mm-mdc"),indexNum,num));
    progressEvent.setProgress(progress);
    progressEvent.setText(text);
  }

  private void start() {
    logger.info("生产倒冲平台进度条开始：");
    IFormView parentView = getView().getParentView();
    EntryGrid entryGrid = getView().getParentView().getControl("billentry");
    int[] selectRows = entryGrid.getSelectRows();
    List<DynamicObject> selectDym=new ArrayList<>(selectRows.length);
    for (int i = 0; i < selectRows.length; i++) {
      selectDym.add(parentView.getModel().getEntryRowEntity("billentry", selectRows[i]));
    }
    // Both parent fields must hold values, because toString is called on them.
    getView().getPageCache().put("pagecachebfinvqty", parentView.getModel().getValue("bfinvqty").toString());
    getView().getPageCache().put("batchbfqty", parentView.getModel().getValue("batchbfqty").toString());
    getView().getPageCache().put("backflushnum",Integer.toString(selectRows.length));
    getView().getPageCache().put("backflushfinishnum","0");
    getView().getPageCache().put("bfexception","");
    
    
    // 进度条重置
    ProgressBar progressBar = getView().getControl("progressbarap");
    progressBar.setPercent(0, ResManager.loadKDString(" 开始执行 ...", "BackFlushProgressEdit_15", "scmc-mm-mdc"));
    progressBar.start();
    progressBar.run(true);

    // 缓存置零
    getPageCache().put("opProgressStop", "0");
    getPageCache().put("opProgressPro", "0");
    getPageCache().put("bfexceptionTag","0");

    String name = parentView.getModel().getDataEntityType().getName();
	FormShowParameter formShowParameter = getView().getFormShowParameter();
	String operateKey = (String) formShowParameter.getCustomParam("opKey");// get参数，使用变量接收
	// opKey must be present; "generate" is treated as "backflush", and only that key allows the
	// parallel batches below.
	if (operateKey.equals("generate")){
        operateKey="backflush";
    }

    // 倒冲日志单据，预先分配主键
	ORM orm = ORM.create();
    DynamicObject backFlushLog = orm.newDynamicObject("im_mdc_backflushlog");
    IDataEntityType type = backFlushLog.getDataEntityType();
    DBRoute rt = new DBRoute(type.getDBRouteKey());
    SequenceReader seqReader = new SequenceReader(rt);
    // The log object gets its primary key from the sequence before any task runs, so billno can be
    // built from it and every task receives this same object.
    seqReader.autoSetPrimaryKey(new DynamicObject[]{backFlushLog}, type);

	backFlushLog.set("billstatus", "C");
	backFlushLog.set("billno", "mo"+backFlushLog.getPkValue());
	backFlushLog.set("createtime", TimeServiceHelper.now());//创建日期
	backFlushLog.set("modifytime", TimeServiceHelper.now());//修改日期
	backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));//当前用户
	backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));//当前用户

    // For the parent form im_mdc_ombackflushform, one task processes all rows and receives neither
    // the log object nor the counter.
    if ("im_mdc_ombackflushform".equals(name)) {
        OMTaskBackFlush myTask = new OMTaskBackFlush(RequestContext.get(), getView().getPageId(), selectDym,operateKey);
        threadPool.execute(myTask);
    } else {
        Integer batchbfqty = (Integer) parentView.getModel().getValue("batchbfqty");
        AtomicInteger finishActomicInteger = new AtomicInteger();
        // Parallel mode requires batchbfqty equal to 1, and the cast above requires that field to
        // hold an Integer; all tasks share the counter and the log object.
        if (batchbfqty.intValue() == 1 && "backflush".equals(operateKey)) {
            int size = selectDym.size();
            if (size <= 11) {
                for (int i = 0; i < size; i++) {
                    List<DynamicObject> selectDymBs=new ArrayList<>(16);
                    selectDymBs.add(selectDym.get(i));
                    MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), getView().getPageId(), selectDymBs,operateKey,backFlushLog,finishActomicInteger);
                    threadPool.execute(myTask);
                }
            } else {
                //每个list的条数，约拆分为10个list(一个线程对应一个list)
                int sum =(size+9)/10;
                List<List<DynamicObject>> batchNeedPushList = splitList(selectDym,sum);
                for (int i = 0; i < batchNeedPushList.size(); i++) {
                    MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), getView().getPageId(), batchNeedPushList.get(i),operateKey,backFlushLog,finishActomicInteger);
                    threadPool.execute(myTask);
                }
            }
        }else{
            // In every other case, all selected rows go to a single task.
            MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), getView().getPageId(), selectDym,operateKey,backFlushLog,finishActomicInteger);
            threadPool.execute(myTask);
        }
    }
    setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s", "BackFlushProgressEdit_14",
			"scmc-mm-mdc"),selectRows.length));
  }

  /**
   * @description 设置进度提示
   */
  private void setProgressTip(String tip) {
    Label lblTip = getControl("lblprogress");
    lblTip.setText(tip);
  }

  /**
   * Returns consecutive subList views of the input, each len long except possibly the last; null
   * or empty input, or len below 1, gives an empty list, and the input must not be structurally
   * changed while the views are in use.
   */
  public static <T> List<List<T>> splitList(List<T> list, int len) {
    if (list == null || list.isEmpty() || len < 1) {
      return Collections.emptyList();
    }

    List<List<T>> result = new ArrayList<>(16);

    int size = list.size();
    // This is ceiling division: size 7 with len 3 gives 3 views, [0,3), [3,6) and [6,7).
    int count = (size + len - 1) / len;

    for (int i = 0; i < count; i++) {
      List<T> subList = (list.subList(i * len, ((i + 1) * len > size ? size : len * (i + 1))));
      result.add(subList);
    }
    return result;
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    boolean finished = "1".equals(this.getPageCache().get("iscomplete"));
    // Closing is cancelled and a confirm is shown unless the run completed, the user already
    // confirmed, or an exception was flagged.
    if (!finished && !("1".equals(this.getPageCache().get("afterconfirm"))) && "0".equals(this.getPageCache().get("bfexceptionTag"))) {
      ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
      this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？", "BackFlushProgressEdit_10",
    		  "scmc-mm-mdc"), MessageBoxOptions.YesNo, listener);
      e.setCancel(true);
      return;
    }
    // After confirmation, if no log has reached the cache, the close goes ahead but nothing is
    // copied to the parent.
    if("1".equals(this.getPageCache().get("afterconfirm")) && null == this.getPageCache().get("backflushlog")){
      logger.info("生产倒冲平台进度条关闭失败，日志未生成");
      return;
    }
    // The value copied here may be null, for example when closing after an exception before any
    // log arrived.
    this.getView().getParentView().getPageCache().put("backflushlog",this.getPageCache().get("backflushlog"));
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    if ("checkContinue".equals(callBackId)) {
      MessageBoxResult result = messageBoxClosedEvent.getResult();
      // Any answer other than No sets the two flags, so the next close passes beforeClosed's first
      // check; the running tasks are not touched here.
      if (!MessageBoxResult.No.equals(result)) {
        this.getPageCache().put("afterconfirm", "1");
        this.getPageCache().put("opProgressStop", "1");
      }
    }
  }
}
