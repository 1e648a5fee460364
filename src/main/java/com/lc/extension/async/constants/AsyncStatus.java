/*
 * Defines the four task states, each carrying a display label, a lowercase value used for matching
 * and for toString, and a color. Jackson writes them as objects through the getters. Static
 * helpers look a state up by value ignoring case, list the states counted as valid, and map a
 * state to the earlier states it may overwrite.
 */
package com.lc.extension.async.constants;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * 状态
 */
@JsonFormat(
        shape = JsonFormat.Shape.OBJECT
)
public enum AsyncStatus {

    /**
     * 处理中
     */
    RUNNING("处理中", "running", "#7DDA58"),

    /**
     * 等待中
     */
    PENDDING("等待中", "pendding", "#FE9900"),

    /**
     * 成功
     */
    SUCCESSFUL("成功", "successful", "#009966"),

    /**
     * 失败
     */
    FAILURE("失败", "failure", "#ff0000");

    /**
     * 枚举值
     */
    private final String value;

    /**
     * 枚举名称
     */
    private final String label;

    /**
     * 枚举颜色
     */
    private final String color;

    /**
     * Arguments arrive as label, value, color, so the second literal in each constant, such as
     * "running", is its value.
     */
    private AsyncStatus(final String label, final String value, final String color) {
        this.value = value;
        this.label = label;
        this.color = color;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        // String conversion gives the value, e.g. "failure"; name() still gives "FAILURE".
        return getValue();
    }

    /**
     * 有效状态列表
     * @param includeSuccessful 是否包含成功状态
     */
    public static List<AsyncStatus> getValidStatuses(boolean includeSuccessful) {
        // With true, SUCCESSFUL comes first. Each call returns a new mutable list.
        if (includeSuccessful) {
            return Lists.newArrayList(SUCCESSFUL, RUNNING, PENDDING, FAILURE);
        }
        return Lists.newArrayList(RUNNING, PENDDING, FAILURE);
    }

    /**
     * 枚举是否存在（忽略大小写）
     */
    public static boolean isValid(final String value) {
        for (AsyncStatus p : values()) {
            // A null argument matches nothing and gives false. Matching is on value, ignoring
            // case, so "SUCCESSFUL" and "successful" both match.
            if (value != null && p.value.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 枚举转换（忽略大小写）
     */
    public static AsyncStatus to(final String value) {
        for (AsyncStatus p : values()) {
            if (value != null && p.value.equalsIgnoreCase(value)) {
                return p;
            }
        }
        // Unknown or null input gives null rather than an exception, unlike valueOf.
        return null;
    }

    /**
     * 执行中断，状态恢复
     * PENDDING --->PENDDING
     * RUNNING --->PENDDING
     * SUCCESSFUL --->PENDDING,RUNNING
     * FAILURE --->PENDDING,RUNNING
     * @param current 当前状态
     */
    public static List<String> preStatus(final AsyncStatus current) {
        // Example: preStatus(SUCCESSFUL) returns ["pendding", "running"]. A null current falls
        // through every branch and returns an empty list.
        List<String> list = Lists.newArrayList();
        if (PENDDING.equals(current)) {
            list.add(PENDDING.getValue());
        } else if (RUNNING.equals(current)) {
            list.add(PENDDING.getValue());
        } else if (SUCCESSFUL.equals(current)) {
            list.add(PENDDING.getValue());
            list.add(RUNNING.getValue());
        } else if (FAILURE.equals(current)) {
            list.add(PENDDING.getValue());
            list.add(RUNNING.getValue());
        }
        return list;
    }
}
