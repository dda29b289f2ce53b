/*
 * Holds one names list at a time: owning sets it for the span of a piece of work, and
 * takeForFailedLift reads and clears it.
 */
package com.drarano

/**
 * 记录当前正在执行的一次操作所涉及的名字集合，供失败路径取用。
 */
class RunningLiftNames {
    /**
     * 仅在`owning`执行期间非空；初值`emptyList()`表示当前没有登记。
     */
    @Volatile
    private var names: List<String> = emptyList()

    /**
     * 登记`liftNames`后执行`work`；`finally`保证返回或抛错后都会清空登记。
     * 覆写而非累加。
     */
    fun <T> owning(liftNames: List<String>, work: () -> T): T {
        names = liftNames
        try {
            // Code running inside work, including its own failure handling, can still take the
            // names, since clearing waits for finally.
            return work()
        } finally {
            names = emptyList()
        }
    }

    /**
     * 取走并清空登记；没有登记时返回空列表。
     */
    fun takeForFailedLift(): List<String> {
        val names = this.names
        this.names = emptyList()
        return names
    }
}
