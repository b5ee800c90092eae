// Stand-in for the host API: an operation run on a form.
package kd.bos.entity.operate;

public class FormOperate {
}
