// Stand-in for the host API: marker of list plug-ins for the PC client.
package kd.bos.list.plugin;

public interface IPCListPlugin {
}
