// Stand-in for the host API: a date field.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
    }

    public void setMaxDate(Date maxDate) {
    }
}
