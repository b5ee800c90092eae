// Stand-in for the host API: designer metadata of a date-time field.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {
}
