// Stand-in for the host API: actions of an OLAP metadata command.
package kd.bos.olap.common;

public enum CommandTypes {
    create
}
