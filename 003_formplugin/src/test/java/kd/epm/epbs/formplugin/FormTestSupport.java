package kd.epm.epbs.formplugin;

import java.util.ArrayList;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormView;

/** What the form tests share: data put in by SQL, the active view, and closing every shown form. */
public final class FormTestSupport {

    private FormTestSupport() {
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("epbs"), sql, params);
    }

    public static FormView active() {
        return FormView.SHOWN.get(FormView.SHOWN.size() - 1);
    }

    /** Closes every shown form without asking about unsaved changes, and clears the output. */
    public static void closeShownForms() {
        new ArrayList<>(FormView.SHOWN).forEach(v -> {
            v.getModel().setDataChanged(false);
            v.close();
        });
        FormView.OUT.clear();
    }
}
