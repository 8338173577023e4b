package kd.scmc.im.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.form.IFormView;

/**
 * 库存事务方案服务工厂：按单据标识取对应的方案服务
 */
public class InvSchemeServiceFactory {

    /**
     * Keys are bill entity numbers. Each entry holds a constructor, so every lookup builds a new
     * service and no two screens share one through setView.
     */
    private static final Map<String, Supplier<AbstractSchemeService>> SERVICES = new HashMap<>(32);

    static {
        SERVICES.put("im_saloutbill", SaleOutInvSchemeService::new);
        SERVICES.put("im_otherinbill", OtherInInvSchemeService::new);
        SERVICES.put("im_otheroutbill", OtherOutInvSchemeService::new);
        SERVICES.put("im_productinbill", ProductInvSchemeService::new);
        SERVICES.put("im_materialreqoutbill", MReqOutInvSchemeService::new);
        // The subcontract material-request bill follows the same rules as the material-request
        // bill.
        SERVICES.put("im_osmaterialreqoutbill", MReqOutInvSchemeService::new);
        SERVICES.put("im_transinbill", TransInvSchemeService::new);
        SERVICES.put("im_transoutbill", TransInvSchemeService::new);
        SERVICES.put("im_transdirbill", TransInvSchemeService::new);
        SERVICES.put("im_mdc_mftmanuinbill", ManuinInvSchemeService::new);
        SERVICES.put("im_mdc_omcmplinbill", OmInInvSchemeService::new);
        // All six manufacturing and subcontract order entities share one service.
        for (String entity : new String[] {"im_mdc_mftproorder", "im_mdc_mftfeedorder", "im_mdc_mftreturnorder",
            "im_mdc_omproorder", "im_mdc_omfeedorder", "im_mdc_omreturnorder"}) {
            SERVICES.put(entity, MFTProOrderInvSchemeService::new);
        }
    }

    /**
     * The service of the bill's entity, set on the screen; bills without a service of their own
     * get the base rules. Null for no screen.
     */
    public static InvSchemeService getService(IFormView view) {
        if (view == null) {
            return null;
        }
        // An unknown entity yields the default service, so the service is never null here.
        InvSchemeService service = getService(view.getModel().getDataEntityType().getName());
        service.setView(view);
        return service;
    }

    /** A new service of the entity, without a screen yet (setView gives it one). */
    public static InvSchemeService getService(String entityId) {
        Supplier<AbstractSchemeService> supplier = SERVICES.get(entityId);
        // A missing key falls back to the base rules instead of returning null.
        return supplier == null ? new DefaultSchemeService() : supplier.get();
    }

    /** The base rules, for bills that have no service of their own (purchase-in, receiving...). */
    private static final class DefaultSchemeService extends AbstractSchemeService {
    }
}
