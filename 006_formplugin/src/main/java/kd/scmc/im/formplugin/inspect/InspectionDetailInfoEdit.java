/*
 * Fills the form's "entryentity" grid, when new data is created, with inspection-related records
 * linked to receipt entries passed in by the calling form. The entry ids arrive as a JSON list in
 * the custom parameter "recbillentryid" and are widened to all downstream entry ids. Those ids
 * filter three queries, each limited to billstatus "C": incoming inspections, bad-goods handling
 * and urgent passes. Urgent-pass rows get a localized result text, then all records are copied
 * into the grid between beginInit and endInit, and the grid view is refreshed.
 */
package kd.scmc.im.formplugin.inspect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.BotpPushHepler;
import kd.scmc.im.business.helper.InspectionHelper;

/**
 * description:收货单入库明细检验信息编辑plug, 入库明细检验信息--编辑界面
 *
 */
public class InspectionDetailInfoEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e){
        this.showInpsectionDetailInfo();
    }
    /**
     * 显示入库明细检验信息
     */
    private void showInpsectionDetailInfo() {
        // 获取父界面传递过来的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryIdStr = (String)customParams.get("recbillentryid");
        // With no parameter the method returns before fillInspectionInfo runs, so the grid is
        // neither cleared nor filled.
        if (StringUtils.isEmpty(entryIdStr)) {
            return;
        }

        List<DynamicObject> allEntries = new ArrayList<>(64);

        List<Long> purRecEntryIds = (List<Long>) SerializationUtils.fromJsonString(entryIdStr, List.class);
        // 拉取所有的下游单据分录id
        Set<Long> allTrackDownEntryIds = BotpPushHepler.getAllTrackDowBillInfo("im_purreceivebill",
                "billentry", purRecEntryIds);

        // 进货检验
        QFilter[] incomingInspFilter = new QFilter("matintoentity.id", "in", allTrackDownEntryIds).and("billstatus", "=", "C").toArray();
        DynamicObjectCollection incoming  = InspectionHelper.getIncomingInspectInfo(incomingInspFilter);
        allEntries.addAll(incoming);
        
        // 货损处理单
        QFilter[] badDealFilter = new QFilter("materialentry.id", "in", allTrackDownEntryIds).and("billstatus", "=", "C").toArray();
        DynamicObjectCollection badDeal = InspectionHelper.getBadDealInfo(badDealFilter);
        allEntries.addAll(badDeal);
        
        // 紧急放行单
        QFilter[] passFilter = new QFilter("materialentry.id", "in", allTrackDownEntryIds).and("billstatus", "=", "C").toArray();
        DynamicObjectCollection passList = InspectionHelper.getUrgentpassInfo(passFilter);
        // Only urgent-pass rows have their result overwritten; incoming-inspection and bad-goods
        // rows keep the value their query returned.
        if(CollectionUtils.isNotEmpty(passList)) {
            String inspectionResult = ResManager.loadKDString("合格", "InspectionDetailInfoEdit_0", "scmc-im-formplugin");
            for (int i = 0; i < passList.size(); i ++) {
                DynamicObject dynamicObject = passList.get(i);
                dynamicObject.set("inspectionresult", inspectionResult);
            }
            allEntries.addAll(passList);
        }
        // The grid rows follow this list order: incoming inspections first, then bad-goods
        // records, then urgent passes.
        fillInspectionInfo(allEntries);
    }

    /**
     * 填充入库明细检验信息
     *
     * @param resultInfos 检验信息
     */
    private void fillInspectionInfo(List<DynamicObject> resultInfos) {
        // 获取数据模型
        IDataModel model = this.getModel();
        // 首先清空分录信息
        this.getModel().deleteEntryData("entryentity");
        // 要填充的集合为空时不再处理
        if (resultInfos == null || resultInfos.isEmpty()) {
            // The grid was cleared just above, so an empty result list leaves an empty grid rather
            // than stale rows.
            return;
        }

        model.getDataEntity(true);
        model.beginInit();

        // One new row is created per record, e.g. 5 records yield 5 row indexes that are filled in
        // order below.
        int[] rowIndexs = this.getModel().batchCreateNewEntryRow("entryentity", resultInfos.size());
        Iterator<DynamicObject> rows = resultInfos.iterator();
        for (int index : rowIndexs) {
            // Stops writing if the returned indexes outnumber the records; endInit below is still
            // reached.
            if (!rows.hasNext()) {
                break;
            }
            DynamicObject row = rows.next();

            model.setValue("inspmaterial", row.get("materialid"), index);
            model.setValue("inspbaseunit", row.get("unit"), index);
            model.setValue("inspbaseqty", row.get("qty"), index);
            model.setValue("inspectionresult", row.get("inspectionresult"), index);
            model.setValue("inspsrcbillentity", row.get("inspsrcbillentity"), index);
            // The record's "billid" and "billno" fields feed the grid's inspsrcbillid and
            // inspsrcbillno columns.
            model.setValue("inspsrcbillid", row.get("billid"), index);
            model.setValue("inspsrcbillno", row.get("billno"), index);

        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }


}
