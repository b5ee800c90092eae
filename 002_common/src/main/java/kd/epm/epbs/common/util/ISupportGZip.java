package kd.epm.epbs.common.util;

/**
 * 标记接口：实现类经 ObjectSerialUtil.toByteSerialized 序列化后再做 gzip 压缩
 */
public interface ISupportGZip {
}
