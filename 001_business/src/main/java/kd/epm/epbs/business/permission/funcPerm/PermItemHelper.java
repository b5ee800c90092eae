package kd.epm.epbs.business.permission.funcPerm;

/**
 * Shared access to the function permission-item check.
 */
public class PermItemHelper {
    public static final FuncPermItemService SERVICE = new FuncPermItemService();

    private PermItemHelper() {
    }

    /**
     * Whether this installation is the edition whose function permissions are granted per
     * organisation rather than per model (system property epbs.galaxy=true).
     */
    public static boolean isGalaxySystem() {
        return Boolean.getBoolean("epbs.galaxy");
    }
}
