/*
 * Takes no input and returns nothing, so it acts only through side effects.
 */
package kd.epm.epbs.common.cache;

/**
 * 加锁执行的操作
 */
@FunctionalInterface
public interface IOperation {
    void operateEvent();
}
