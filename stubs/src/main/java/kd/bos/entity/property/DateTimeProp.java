// Stand-in for the host API: a date-and-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
