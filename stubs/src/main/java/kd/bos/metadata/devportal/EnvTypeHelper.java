// Stand-in for the host API: the environment type, from system property epbs.env.type
// (Develop|Test|Product, default Test).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public enum EnvType { Develop, Test, Product }

    public static EnvType getCurrentEnvType() {
        return EnvType.valueOf(System.getProperty("epbs.env.type", "Test"));
    }
}
