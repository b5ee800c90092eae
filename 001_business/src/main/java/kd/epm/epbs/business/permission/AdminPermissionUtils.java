package kd.epm.epbs.business.permission;

/**
 * @Description 模型管理员权限工具类
 */
public class AdminPermissionUtils {
}
