package kd.epm.epbs.common.member.f7;

/**
 * 标记接口：可据其参数构建成员树
 */
public interface ITreeBuilder {
}
