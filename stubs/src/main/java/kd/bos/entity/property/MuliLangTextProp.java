// Stand-in for the host API: a multilingual text field (default value in the main table, all languages in <table>_l).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof ILocaleString) {
            return v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public Object newValue(DynamicObject owner) {
        return new LocaleString();
    }
}
