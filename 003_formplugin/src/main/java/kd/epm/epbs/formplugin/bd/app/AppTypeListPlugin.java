/*
 * Clears the AppUtils cache after a new or delete operation on this list succeeds; other or failed
 * operations leave the cache as it is.
 */
package kd.epm.epbs.formplugin.bd.app;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.util.AppUtils;

public class AppTypeListPlugin extends AbstractListPlugin  implements ClickListener {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Needs one of the two operate keys and a non-null result that reports success.
        if ( (e.getOperateKey().equals("new") || e.getOperateKey().equals("delete")) && e.getOperationResult() != null && e.getOperationResult().isSuccess() ) {
            AppUtils.removeCache();
        }
    }
}
