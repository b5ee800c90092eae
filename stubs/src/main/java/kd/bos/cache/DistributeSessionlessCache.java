// Stand-in for the host API: the shared (cross-node) cache, held in this process's memory.
package kd.bos.cache;

public class DistributeSessionlessCache extends LocalMemoryCache {
}
