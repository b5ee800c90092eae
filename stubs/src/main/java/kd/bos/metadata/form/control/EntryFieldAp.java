// Stand-in for the host API: designer metadata of an entry column.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
