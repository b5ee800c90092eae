// Stand-in for the host API: marker of an app's upgrade service.
package kd.bos.service.upgrade;

public interface IUpgradeService {
}
