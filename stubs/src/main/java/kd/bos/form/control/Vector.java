// Stand-in for the host API: a clickable icon.
package kd.bos.form.control;

public class Vector extends Control {
}
