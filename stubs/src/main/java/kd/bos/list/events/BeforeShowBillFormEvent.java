// Stand-in for the host API: event before a list opens its bill form.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {
    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }
}
