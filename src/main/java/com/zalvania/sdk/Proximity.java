package com.zalvania.sdk;

/**
 * 带有三级信号强度多银子的枚举类型
 * <li>{@link Proximity#NEAR}</li>
 * <li>{@link Proximity#FAR}</li>
 * <li>{@link Proximity#IMMEDIATE}</li>
 */
public enum Proximity {
    /**
     * 未知信号强度
     */
    UNKNOWN,

    /**
     * 非常近
     */
    IMMEDIATE,

    /**
     * 近
     */
    NEAR,

    /**
     * 远
     */
    FAR

}
