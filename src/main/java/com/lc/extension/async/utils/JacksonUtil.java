/*
 * Holds one ObjectMapper, configured once in a static initializer, so every caller of mapper
 * shares the same instance and date handling. java.util.Date values use the pattern yyyy-MM-dd
 * HH:mm:ss. LocalDateTime is written and read with the same pattern through a registered module.
 */
package com.lc.extension.async.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * it is thread-safe
 */
public class JacksonUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // 全局配置序列化返回 JSON 处理
        String datatimeStr = "yyyy-MM-dd HH:mm:ss";
        mapper.setDateFormat(new SimpleDateFormat(datatimeStr));

        // LocalDateTime 序列化
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(datatimeStr)));
        // Reading a LocalDateTime requires that exact pattern; an ISO string with a T between date
        // and time does not parse.
        simpleModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern(datatimeStr)));
        // 日期类型字符串处理
        mapper.registerModule(simpleModule);
    }

    public static ObjectMapper mapper() {
        return mapper;
    }
}
