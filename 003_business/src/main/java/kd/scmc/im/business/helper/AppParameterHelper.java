package kd.scmc.im.business.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.param.ParameterReader;

/**
 * 应用参数: the value of one application parameter at one org.
 */
public class AppParameterHelper {

    /**
     * The value of an application parameter at an org, or null when the org has no parameters of
     * the application or lacks this one.
     *
     * @param appId the application, as the callers name it
     * @param viewType the org view type, such as "05" (inventory)
     * @param orgId the org
     * @param key the parameter, such as fpeoplescop
     */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        // Loads the parameters of this one org only.
        Map<String, Map<String, Object>> parameters = ParameterReader.loadBatchSystemParameterByOrg(null, appId,
                viewType, Collections.singletonList(orgId), 0L);
        // The result is keyed by the org id as text, hence String.valueOf. An org missing from it
        // gives null.
        Map<String, Object> orgParameters = parameters.get(String.valueOf(orgId));
        return orgParameters == null ? null : orgParameters.get(key);
    }

    /**
     * The value of an application parameter (org view "05", inventory) at an org, for the
     * application of the form (the entity's application).
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        String appId = kd.bos.entity.EntityMetadataCache.getDataEntityType(formId).getAppId();
        // The view type is always "05", whatever the form.
        return getAppParameter(appId, "05", orgId, key);
    }
}
