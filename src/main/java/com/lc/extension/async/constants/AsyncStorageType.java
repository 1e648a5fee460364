/*
 * Enumerates the two storage backends, each with a label, a lowercase value and a color, and
 * Jackson writes each one as an object. isValid and to resolve a backend from its value, ignoring
 * case.
 */
package com.lc.extension.async.constants;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * 存储类型
 */
@JsonFormat(
        shape = JsonFormat.Shape.OBJECT
)
public enum AsyncStorageType {

    /**
     * Elasticsearch
     */
    ELASTICSEARCH("Elasticsearch", "elasticsearch", "#7DDA58"),

    /**
     * 关系型数据库
     */
    DBMS("关系型数据库", "dbms", "#FE9900");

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
     * The value is the second argument, so "dbms" is the value of DBMS.
     */
    private AsyncStorageType(final String label, final String value, final String color) {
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
        return getValue();
    }

    /**
     * 枚举是否存在（忽略大小写）
     */
    public static boolean isValid(final String value) {
        for (AsyncStorageType p : values()) {
            if (value != null && p.value.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 枚举转换（忽略大小写）
     */
    public static AsyncStorageType to(final String value) {
        for (AsyncStorageType p : values()) {
            // Null or unknown input returns null: to("DBMS") gives DBMS, but to("mysql") gives
            // null.
            if (value != null && p.value.equalsIgnoreCase(value)) {
                return p;
            }
        }
        return null;
    }
}
