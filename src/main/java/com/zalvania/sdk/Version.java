package com.zalvania.sdk;

/**
 * <p>
 *     信标硬件版本枚举
 * </p>
 */
public enum Version {

    /**
     * Declaration order fixes the ordinals: UNKNOWN is 0, and V1 to V3 are 1 to 3.
     */
    UNKNOWN,
    V1,
    V2,
    V3
}
