// Stand-in for the host API: button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
