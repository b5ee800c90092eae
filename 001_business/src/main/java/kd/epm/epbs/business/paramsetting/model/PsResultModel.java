package kd.epm.epbs.business.paramsetting.model;

import java.util.List;

/**
 * What a parameter edit form returns on OK: the value (one typed value, or the field map of a JSON
 * parameter), whether the list shows it, and one operation-log text per entry.
 */
public class PsResultModel {
    private final Object params;
    private final boolean show;
    private final List<String> operationLogs;

    public PsResultModel(Object params, boolean show, List<String> operationLogs) {
        this.params = params;
        this.show = show;
        this.operationLogs = operationLogs;
    }

    public PsResultModel(Object params, List<String> operationLogs) {
        this(params, false, operationLogs);
    }

    public Object getParams() {
        return params;
    }

    public boolean isShow() {
        return show;
    }

    public List<String> getOperationLogs() {
        return operationLogs;
    }
}
