package kd.epm.epbs.business.permission;

/**
 * @Description 模型管理员权限设置帮助类
 */
public class ModelAdminAssignHelper {
}
