/*
 * Checks each submitted material-request bill row by row before it is accepted, and reports each
 * failed rule once per bill with the row numbers that broke it. For every bill it builds one
 * filter on material production info, scoped to the bill's org with status "C" and enable "1". It
 * then walks the bill's entries in order and files each 1-based row number into a list per rule:
 * rework rows flagged as added, materials with no matching production info, and materials whose
 * master needs an auxiliary property, configuration code or version that the row lacks. After the
 * loop, each non-empty list becomes one error message on that bill.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MdcApplyBillSubmitOnAddVal extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {

            DynamicObject reqBill = rowDataEntity.getDataEntity();

            // Built once per bill and reused for every entry, so all rows are matched against
            // production info visible to the bill's own org; the bill must carry an org, or
            // getDynamicObject("org") yields nothing to read an id from.
            QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
                reqBill.getDynamicObject("org").getLong("id"));
            qfilter.and(new QFilter("status", "=", "C"));
            qfilter.and(new QFilter("enable", "=", "1"));

            DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");

            // One list per error kind, each holding 1-based row numbers in entry order, so a row
            // can appear in several lists and a bill can receive several messages.
            List<Integer> auxList = new ArrayList<>(16);
            List<Integer> configList = new ArrayList<>(16);
            List<Integer> versionList = new ArrayList<>(16);
            List<Integer> reworkList = new ArrayList<>(16);
            List<Integer> mftList = new ArrayList<>(16);
            List<Integer> noStockList = new ArrayList<>(16);
            List<Integer> qtyList = new ArrayList<>(16);

            // The context is closed by try-with-resources once the entry loop ends, before any
            // message is built.
            try(AlgoContext algoContext = Algo.newContext()){
                for (int i = 0; i < entrys.size(); i++) {

                    DynamicObject entry = entrys.get(i);
                    // 返工物料明细不允许申请
                    if (entry.getBoolean("rework") && entry.getBoolean("isadd")) {
                        // Stored as i+1 so the message shows row numbers counted from 1, e.g. the
                        // third entry (i = 2) is reported as row 3.
                        reworkList.add(i+1);
                    }

                    DynamicObject material = entry.getDynamicObject("material");

                    // The rework check above runs first, so a rework row with no material is still
                    // reported, but it skips every material-based check below.
                    if(material == null){
                        continue;
                    }

                    // Matches on the material's master id, not the material id itself; together
                    // with the org filter this makes one exists query per entry.
                    QFilter qf = new QFilter("masterid", "=",
                        material.getDynamicObject("masterid").getLong("id"));
                    // 生产信息存在校验。
                    if (!QueryServiceHelper.exists("bd_materialmftinfo", new QFilter[]{qfilter, qf})) {
                        mftList.add(i+1);
                    }

                    // 物料信息的辅助属性控制校验
                    if (material != null && material.getDynamicObject("masterid")
                        .getBoolean("isuseauxpty")) {
                        DynamicObject auxpro = entry.getDynamicObject("auxpty");
                        // A missing property counts both as null and as a key equal to the string
                        // "0".
                        if (auxpro == null || "0".equals(auxpro.getPkValue())) {
                            auxList.add(i+1);
                        }
                    }

                    // 物料信息的配置属性控制校验
                    if (material != null && "2".equals(
                        material.getDynamicObject("masterid").getString("configproperties"))) {
                        DynamicObject configuredcode = entry.getDynamicObject("configuredcode");
                        if (configuredcode == null) {
                            configList.add(i+1);
                        }
                    }
                    // 物料信息的版本控制校验
                    if (material != null && material.getDynamicObject("masterid")
                        .getBoolean("isenablematerialversion")) {
                        DynamicObject mversion = entry.getDynamicObject("mversion");

                        if (mversion == null) {
                            versionList.add(i+1);
                        }

                    }
                }
            }

            // List.toString gives "[2, 5]" and stripping the brackets leaves "2, 5", which fills
            // the %s, so one message lists every failing row.
            if(!mftList.isEmpty()){
                addErrorMessage(rowDataEntity,
                    String.format(ResManager.loadKDString(
                        "第%s行分录为物料不存在可用的物料生产信息。",
                                "MdcApplyBillSubmitOnAddVal_0", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(mftList.toString(), "[]")));
            }

            // The message order on a bill is fixed: production info, rework, auxiliary property,
            // configuration code, version, then the last two lists.
            if (!reworkList.isEmpty()) {
                addErrorMessage(rowDataEntity,
                    String.format(ResManager.loadKDString(
                        "第%s行分录为返工物料明细，不允许组件外领料申请。",
                        "MdcApplyBillSubmitOnAddVal_1", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(reworkList.toString(), "[]")));
            }

            // Raised when a row's material master has isuseauxpty set but the row's auxpty is
            // empty or "0".
            if (!auxList.isEmpty()) {
                addErrorMessage(rowDataEntity,
                    String.format(ResManager.loadKDString(
                        "第%s行分录物料启用辅助属性，辅助属性必填。",
                        "MdcApplyBillSubmitOnAddVal_2", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(auxList.toString(), "[]")));
            }
            // Raised for configured materials (configproperties "2") whose row has no
            // configuredcode.
            if (!configList.isEmpty()) {
                addErrorMessage(rowDataEntity,
                    String.format(ResManager.loadKDString(
                        "第%s行分录物料为配置件，配置号必填。",
                        "MdcApplyBillSubmitOnAddVal_3", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(configList.toString(), "[]")));
            }
            // Raised when the material master enables versions and the row's mversion is empty.
            if (!versionList.isEmpty()) {
                addErrorMessage(rowDataEntity,
                    String.format(ResManager.loadKDString(
                        "第%s行分录物料启用版本管理，物料版本必填。",
                        "MdcApplyBillSubmitOnAddVal_4", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(versionList.toString(), "[]")));
            }
            if (!noStockList.isEmpty()) {
                addErrorMessage(rowDataEntity,
                    String.format(ResManager.loadKDString(
                        "第%s行分录无对应组件清单或组件清单在制数量等于0。",
                        "MdcApplyBillSubmitOnAddVal_5", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(noStockList.toString(), "[]")));
            }
            if (!qtyList.isEmpty()) {
                addErrorMessage(rowDataEntity,
                    String.format(ResManager.loadKDString(
                        "第%s行分录核准数量超过组件清单在制数量，不允许提交。",
                        "MdcApplyBillSubmitOnAddVal_6", "scmc-mm-mdc", new Object[0]),
                        StringUtils.strip(qtyList.toString(), "[]")));
            }

        }

    }

}
