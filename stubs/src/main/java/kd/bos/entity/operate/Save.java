// Stand-in for the host API: the save operation.
package kd.bos.entity.operate;

public class Save extends FormOperate {
}
