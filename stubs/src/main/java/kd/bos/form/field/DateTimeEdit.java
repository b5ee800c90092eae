// Stand-in for the host API: a date field.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
