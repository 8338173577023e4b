/*
 * After a bill conversion, sets each converted target bill's settlement currency to the base
 * currency of its organisation. The code first collects the distinct org ids of the target
 * entities. For each org it asks CurrencyHelper for the currency and exchange-rate table and keeps
 * its "baseCurrencyID" entry. It then loads all those currencies from the bd_currency cache in one
 * query and writes the matching object into "settlecurrency". Bills whose org is null are skipped
 * in both passes.
 */
package kd.scmc.im.common.mdc.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class MdcSettleCurrencyBotpPlugin extends AbstractConvertPlugIn {
    
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();        
        String tgtMainType = getTgtMainType().toString();
        // Only entities of the target main entity type are read and changed here.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // A set, so an org shared by many converted bills is looked up only once.
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity entity :entitys) {
            DynamicObject obj = entity.getDataEntity();
            if(obj.getDynamicObject("org") != null){
                orgIds.add(obj.getDynamicObject("org").getLong("id"));
            }
        }
        Map<Long, Long> currencyMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(orgIds)){
            for (Long orgId : orgIds) {
                Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
                if(MapUtils.isNotEmpty(currencyAndExRateMap)){
                    // An org whose table comes back empty gets no entry, so its bills receive a
                    // null currency in the second pass.
                    currencyMap.put(orgId, currencyAndExRateMap.get("baseCurrencyID"));
                }
            }
        }
        Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
        QFilter filter = new QFilter("id", "in", baseCurrencyIds);
        // One cached load for all base currency ids; the result is keyed by currency id, which is
        // how the second pass finds each bill's currency.
        Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[]{filter});
        for (ExtendedDataEntity entity :entitys) {
            DynamicObject obj = entity.getDataEntity();
            if(obj.getDynamicObject("org") != null){
                Long currencyId = currencyMap.get(obj.getDynamicObject("org").getLong("id"));
                // If the org had no base currency, currencyId is null and the lookup gives null,
                // so "settlecurrency" is overwritten with null.
                obj.set("settlecurrency", bdCurrency.get(currencyId));
            }    
        }
    }

}
