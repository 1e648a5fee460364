/*
 * Holds the settings of the async queue extension as a Spring bean bound from properties under
 * PREFIX. The bean is created unless com.lc.extension.async.enabled is set to false, because a
 * missing property counts as a match. Properties that fail to convert are ignored, so the field
 * defaults stay in force. Most accessors pass values through unchanged. The storage getters build
 * names by joining the storage prefix, an underscore and a fixed name from AsyncStorage, then
 * lowercasing the result.
 */
package com.lc.extension.async.config;

import com.lc.extension.async.constants.AsyncStatus;
import com.lc.extension.async.constants.AsyncStorage;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 配置
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = com.lc.extension.async.config.AsyncConfig.PREFIX, value = "enabled", matchIfMissing = true)
@ConfigurationProperties(prefix = com.lc.extension.async.config.AsyncConfig.PREFIX, ignoreInvalidFields = true)
public class AsyncConfig {

    /**
     * 配置前缀
     */
    public static final String PREFIX = "com.lc.extension.async";

    /**
     * 应用名称
     */
    private String applicationName;

    /**
     * 功能启用禁用
     */
    private Boolean enabled = true;

    /**
     * 并发模式 true:并发 false:顺序
     */
    private Boolean parallel = false;

    /**
     * 完成或跳过，自动移除队列数据
     */
    private Boolean queueDataRemovable = true;

    /**
     * 令牌桶限流-流速
     */
    private Long rate = 100L;

    /**
     * 令牌桶限流-执行时间间隔（秒）
     */
    private Long rateIntervalSeconds = 5L;

    /**
     * 令牌桶限流-等待超时（秒）
     */
    private Long tryAcquireTimeoutSeconds = 3L;

    /**
     * 有界队列容量
     */
    private Integer boundedCapacity = 1024;

    /**
     * 有界队列入列超时（秒）
     */
    private Long boundedTimeoutSeconds = 3L;

    /**
     * 数据读取-读取间隔时间（秒）
     */
    private Long readIntervalSeconds = 5L;

    /**
     * 数据读取-读取大小
     */
    private Integer readSize = 100;

    /**
     * 数据读取-时间跨度(毫秒)
     */
    private Integer readOffsetMs = 0;

    /**
     * 数据读取-重试次数
     */
    private Integer readRetry = 3;

    /**
     * 数据执行-执行间隔时间（秒）
     */
    private Long execIntervalSeconds = 5L;

    /**
     * 数据执行-线程池核心线程池数
     */
    private Integer execCoreSize = 32;

    /**
     * 数据执行-重试次数
     */
    private Integer execRetry = 3;

    /**
     * 执行中断-间隔时间（分钟）
     */
    private Long interruptedIntervalMinutes = 10L;

    /**
     * 执行中断-恢复状态
     */
    private AsyncStatus interruptedRecoverStatus = AsyncStatus.FAILURE;

    /**
     * 执行中断-恢复内容
     */
    private String interruptedRecoverCause = "失败，执行中断。";

    /**
     * 延时执行-间隔时间（分钟）
     */
    private Long delayedIntervalMinutes = 10L;

    /**
     * 延时执行-分批大小
     */
    private Integer delayedSize = 100;

    /**
     * 延时执行-时间跨度(毫秒)
     */
    private Integer delayedOffsetMs = 0;

    /**
     * 存储-前缀
     */
    private String storagePrefix;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Binding fills this field too, but whether the bean exists is decided by the enabled property
     * at startup, so setting the field later does not remove the bean.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getParallel() {
        return parallel;
    }

    public void setParallel(Boolean parallel) {
        this.parallel = parallel;
    }

    public Boolean getQueueDataRemovable() {
        return queueDataRemovable;
    }

    public void setQueueDataRemovable(Boolean queueDataRemovable) {
        this.queueDataRemovable = queueDataRemovable;
    }

    public Long getRate() {
        return rate;
    }

    public void setRate(Long rate) {
        this.rate = rate;
    }

    public Long getRateIntervalSeconds() {
        return rateIntervalSeconds;
    }

    public void setRateIntervalSeconds(Long rateIntervalSeconds) {
        this.rateIntervalSeconds = rateIntervalSeconds;
    }

    /**
     * The wait is in seconds and defaults to 3, which is shorter than the default
     * rateIntervalSeconds of 5.
     */
    public Long getTryAcquireTimeoutSeconds() {
        return tryAcquireTimeoutSeconds;
    }

    public void setTryAcquireTimeoutSeconds(Long tryAcquireTimeoutSeconds) {
        this.tryAcquireTimeoutSeconds = tryAcquireTimeoutSeconds;
    }

    public Integer getBoundedCapacity() {
        return boundedCapacity;
    }

    public void setBoundedCapacity(Integer boundedCapacity) {
        this.boundedCapacity = boundedCapacity;
    }

    public Long getBoundedTimeoutSeconds() {
        return boundedTimeoutSeconds;
    }

    public void setBoundedTimeoutSeconds(Long boundedTimeoutSeconds) {
        this.boundedTimeoutSeconds = boundedTimeoutSeconds;
    }

    /**
     * The value comes back as a raw number with no unit conversion; the unit, seconds, is only in
     * the name, so the default 5 means five seconds to a caller that converts it.
     */
    public Long getReadIntervalSeconds() {
        return readIntervalSeconds;
    }

    public void setReadIntervalSeconds(Long readIntervalSeconds) {
        this.readIntervalSeconds = readIntervalSeconds;
    }

    public Integer getReadSize() {
        return readSize;
    }

    public void setReadSize(Integer readSize) {
        this.readSize = readSize;
    }

    /**
     * This offset is in milliseconds, while the neighbouring intervals are in seconds, and it
     * defaults to 0.
     */
    public Integer getReadOffsetMs() {
        return readOffsetMs;
    }

    public void setReadOffsetMs(Integer readOffsetMs) {
        this.readOffsetMs = readOffsetMs;
    }

    public Integer getReadRetry() {
        return readRetry;
    }

    public void setReadRetry(Integer readRetry) {
        this.readRetry = readRetry;
    }

    public Long getExecIntervalSeconds() {
        return execIntervalSeconds;
    }

    public void setExecIntervalSeconds(Long execIntervalSeconds) {
        this.execIntervalSeconds = execIntervalSeconds;
    }

    public Integer getExecCoreSize() {
        return execCoreSize;
    }

    public void setExecCoreSize(Integer execCoreSize) {
        this.execCoreSize = execCoreSize;
    }

    public Integer getExecRetry() {
        return execRetry;
    }

    public void setExecRetry(Integer execRetry) {
        this.execRetry = execRetry;
    }

    /**
     * The unit is minutes, not seconds: the default 10 means ten minutes, the same as
     * delayedIntervalMinutes.
     */
    public Long getInterruptedIntervalMinutes() {
        return interruptedIntervalMinutes;
    }

    public void setInterruptedIntervalMinutes(Long interruptedIntervalMinutes) {
        this.interruptedIntervalMinutes = interruptedIntervalMinutes;
    }

    public AsyncStatus getInterruptedRecoverStatus() {
        return interruptedRecoverStatus;
    }

    /**
     * Spring Boot binds enum properties by constant name, not through AsyncStatus.to, so the
     * property must spell a constant such as FAILURE or PENDDING, ignoring case. For the default
     * FAILURE, AsyncStatus.preStatus lists pendding and running as the states it may replace.
     */
    public void setInterruptedRecoverStatus(AsyncStatus interruptedRecoverStatus) {
        this.interruptedRecoverStatus = interruptedRecoverStatus;
    }

    public String getInterruptedRecoverCause() {
        return interruptedRecoverCause;
    }

    public void setInterruptedRecoverCause(String interruptedRecoverCause) {
        this.interruptedRecoverCause = interruptedRecoverCause;
    }

    public Long getDelayedIntervalMinutes() {
        return delayedIntervalMinutes;
    }

    public void setDelayedIntervalMinutes(Long delayedIntervalMinutes) {
        this.delayedIntervalMinutes = delayedIntervalMinutes;
    }

    public Integer getDelayedSize() {
        return delayedSize;
    }

    public void setDelayedSize(Integer delayedSize) {
        this.delayedSize = delayedSize;
    }

    public Integer getDelayedOffsetMs() {
        return delayedOffsetMs;
    }

    public void setDelayedOffsetMs(Integer delayedOffsetMs) {
        this.delayedOffsetMs = delayedOffsetMs;
    }

    public String getStoragePrefix() {
        // A null, empty or whitespace-only prefix falls back to
        // AsyncStorage.DEFAULT_STORAGE_NAME_PREFIX. Either way an underscore is appended, so the
        // default yields "asp_" and "app" yields "app_". Case is kept here and is only lowered by
        // the storage-name getters.
        return (StringUtils.isBlank(storagePrefix) ? AsyncStorage.DEFAULT_STORAGE_NAME_PREFIX : storagePrefix) + "_";
    }

    /**
     * This stores the raw value, but the getter returns it with the underscore added, so a set
     * followed by a get does not give back the same string.
     */
    public void setStoragePrefix(String storagePrefix) {
        this.storagePrefix = storagePrefix;
    }

    public String getStorageNameQueueRecordEntity() {
        // Example: prefix "MyApp" gives "MyApp_" plus "queue_record_entity", lowercased to
        // "myapp_queue_record_entity"; with no prefix the name is "asp_queue_record_entity".
        String name = getStoragePrefix() + AsyncStorage.STORAGE_NAME_QUEUE_RECORD_ENTITY;
        return name.toLowerCase();
    }

    public String getStorageNameQueueParamEntity() {
        // This is built the same way with "queue_param_entity", so both names share one prefix,
        // e.g. "asp_queue_param_entity" by default.
        String name = getStoragePrefix() + AsyncStorage.STORAGE_NAME_QUEUE_PARAM_ENTITY;
        return name.toLowerCase();
    }

}
