// Stand-in for the host API: kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
