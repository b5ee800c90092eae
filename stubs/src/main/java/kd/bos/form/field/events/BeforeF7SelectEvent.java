// Stand-in for the host API: event before a basedata lookup opens.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final ListShowParameter formShowParameter;
    private final Object originalValue;
    private final String sourceMethod;
    private final List<QFilter> customQFilters;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter, Object originalValue, String sourceMethod, List<QFilter> customQFilters) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.originalValue = originalValue;
        this.sourceMethod = sourceMethod;
        this.customQFilters = customQFilters;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
