/*
 * Redirects a set of source form ids to target forms. After data binds, it looks up the current
 * form id in a static map and, on a hit, opens the target in place of the current form. List pages
 * are matched by their bill form id and reopened as lists; other pages are matched by form id and
 * reopened as plain forms. The caller's custom params are carried over, and the target's fixed
 * params are added after them.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 表单重定向中转插件
 *
 */
public class ForwardPlugin extends AbstractFormPlugin {

    /**
     * Maps each source form id to its redirect target; it is filled once in the static block and
     * only read afterwards.
     */
    private static final Map<String, TargetForm> FORM_MAP = new HashMap(16);

    static {
        FORM_MAP.put("epm_datasource", new TargetForm("epbs_datasource"));
        FORM_MAP.put("bcm_datasourceedit", new TargetForm("epbs_datasource"));
        FORM_MAP.put("eb_param_setting", new TargetForm("epbs_param_setlist"));
        // One target is shared by two source keys, and both open the log form with the custom
        // param type set to "1".
        TargetForm auditLogForm = new TargetForm("epbs_olap_log");
        auditLogForm.addCustomParams("type",  "1");
        FORM_MAP.put("eb_olapdataauditlog", auditLogForm);
        FORM_MAP.put("bcm_audit_log", auditLogForm);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // A list view names its real page in the bill form id, so that id is the lookup key here.
        if ( formShowParameter instanceof ListShowParameter ) {
            ListShowParameter showParameter;
            String formId = ((ListShowParameter) formShowParameter).getBillFormId();
            TargetForm targetForm = FORM_MAP.get(formId);
            // Forms with no map entry stay open as they are.
            if ( targetForm != null ) {
                showParameter = new ListShowParameter();
                showParameter.setHasRight(true);
                // The target replaces the current form in place. It is marked as having right and
                // keeps the caller's custom params, plus the target's own.
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setBillFormId(targetForm.getFormId());
                showParameter.setCustomParams(customParams);
                targetForm.getCustomParams().forEach(showParameter::setCustomParam);
                getView().showForm(showParameter);
            }
        } else {
            FormShowParameter showParameter;
            String formId = formShowParameter.getFormId();
            TargetForm targetForm = FORM_MAP.get(formId);
            if ( targetForm != null ) {
                // A non-list page opens its target as a plain form, also marked as having right
                // and shown in the current form.
                showParameter = new FormShowParameter();
                showParameter.setHasRight(true);
                showParameter.setFormId(targetForm.getFormId());
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setCustomParams(customParams);
                targetForm.getCustomParams().forEach(showParameter::setCustomParam);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Holds a target form id plus fixed custom params added to every redirect to it; instances are
     * shared across all views, and getCustomParams returns the mutable map itself.
     */
    static class TargetForm {
        private String formId;
        private Map<String, Object> customParams = new HashMap(16);
        public TargetForm( String formId) {
            this.formId = formId;
        }

        public void addCustomParams(String paramKey, Object param) {
            this.customParams.put(paramKey, param);
        }

        public String getFormId() {
            return formId;
        }

        public Map<String, Object> getCustomParams() {
            return customParams;
        }
    }

}
