/*
 * Spring Boot host that wires one handler, HANDLER, into an AsyncEngine built from read, exec,
 * interrupted-recovery and read-diff executions, with records kept through the AsyncStoragePolicy
 * bean and coordination through a Redisson client. At startup the taskWriter runner inserts one
 * queue record per non-option program argument. ExamplePublishService loads the handler's pending
 * records page by page for the read and read-diff steps, and ExampleExecuteService runs each
 * record. The single ReadRetryExecution bean is shared by the read, exec and read-diff executions,
 * and the single ExamplePublishService bean is shared by read and read-diff.
 */
package com.lc.extension.async.example;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.constants.AsyncStatus;
import com.lc.extension.async.dto.ExecuteParamDTO;
import com.lc.extension.async.dto.PublishParamDTO;
import com.lc.extension.async.engine.AsyncEngine;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.entity.QueryVO;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.function.ExecExecution;
import com.lc.extension.async.function.ExecRetryExecution;
import com.lc.extension.async.function.InterruptedExecution;
import com.lc.extension.async.function.ReadDiffExecution;
import com.lc.extension.async.function.ReadExecution;
import com.lc.extension.async.function.ReadRetryExecution;
import com.lc.extension.async.service.AbsAsyncExecuteService;
import com.lc.extension.async.service.AbsAsyncPublishService;
import com.lc.extension.async.storage.AsyncStoragePolicy;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;

import java.util.List;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * 示例宿主应用：一个处理器，每个程序参数写入一条任务，参数为 fail 的任务执行失败
 */
@SpringBootApplication
public class AsyncExampleApplication {
    /**
     * Shared by the nested services as well. AsyncPipelineTest captures output and looks for the
     * "执行任务" line logged during execution.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncExampleApplication.class);

    /**
     * 处理器唯一标识
     */
    public static final String HANDLER = "example";

    /**
     * The properties set the application name and turn queue-data-removable off. AsyncPipelineTest
     * sets the same switch and expects executed records to stay in storage with status SUCCESSFUL.
     */
    public static void main(String[] args) {
        new SpringApplicationBuilder(AsyncExampleApplication.class)
                .properties("com.lc.extension.async.application-name=async-example",
                        "com.lc.extension.async.queue-data-removable=false")
                .run(args);
    }

    /**
     * Spring calls shutdown on the client when the context closes. The address comes from
     * example.redis-address and falls back to a Redis server on the local host at port 6379.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${example.redis-address:redis://127.0.0.1:6379}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    /**
     * A single instance of this bean is injected into readExecution, execExecution and
     * readDiffExecution.
     */
    @Bean
    public ReadRetryExecution readRetryExecution(AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine,
                                                 AsyncStoragePolicy asyncStoragePolicy) {
        return new ReadRetryExecution(asyncConfig, asyncRedissonEngine, asyncStoragePolicy);
    }

    /**
     * This bean and readDiffExecution receive the same publish service. They differ only in the
     * "read" and "read-diff" arguments and in their execution types.
     */
    @Bean
    public ReadExecution readExecution(AsyncConfig asyncConfig, IConcurrentCollectionManager concurrentCollectionManager,
                                       AsyncRedissonEngine asyncRedissonEngine, ReadRetryExecution readRetryExecution,
                                       ExamplePublishService examplePublishService) {
        return new ReadExecution(HANDLER, "read", asyncConfig, concurrentCollectionManager, asyncRedissonEngine,
                readRetryExecution, examplePublishService);
    }

    /**
     * The execute service and its ExecRetryExecution are created inline rather than as beans. That
     * retry function is reachable only through this service, which also needs the storage policy
     * so it can update or remove records.
     */
    @Bean
    public ExecExecution execExecution(AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine,
                                       AsyncStoragePolicy asyncStoragePolicy,
                                       IConcurrentCollectionManager concurrentCollectionManager,
                                       ReadRetryExecution readRetryExecution) {
        ExampleExecuteService executeService = new ExampleExecuteService(asyncStoragePolicy,
                new ExecRetryExecution(asyncConfig, asyncRedissonEngine, asyncStoragePolicy));
        return new ExecExecution(HANDLER, asyncConfig, asyncRedissonEngine, executeService, concurrentCollectionManager,
                readRetryExecution);
    }

    @Bean
    public InterruptedExecution interruptedExecution(AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine,
                                                     AsyncStoragePolicy asyncStoragePolicy) {
        return new InterruptedExecution(HANDLER, asyncConfig, asyncRedissonEngine, asyncStoragePolicy);
    }

    @Bean
    public ReadDiffExecution readDiffExecution(AsyncConfig asyncConfig, IConcurrentCollectionManager concurrentCollectionManager,
                                               AsyncRedissonEngine asyncRedissonEngine, ReadRetryExecution readRetryExecution,
                                               ExamplePublishService examplePublishService) {
        return new ReadDiffExecution(HANDLER, "read-diff", asyncConfig, concurrentCollectionManager, asyncRedissonEngine,
                readRetryExecution, examplePublishService);
    }

    @Bean
    public ExamplePublishService examplePublishService(AsyncConfig asyncConfig, AsyncStoragePolicy asyncStoragePolicy) {
        return new ExamplePublishService(asyncConfig, asyncStoragePolicy);
    }

    /**
     * All four executions given to the engine are bound to the single HANDLER key.
     */
    @Bean
    public AsyncEngine asyncEngine(AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine, ReadExecution readExecution,
                                   ExecExecution execExecution, InterruptedExecution interruptedExecution,
                                   ReadDiffExecution readDiffExecution) {
        return new AsyncEngine(HANDLER, asyncConfig, asyncRedissonEngine, readExecution, execExecution,
                interruptedExecution, readDiffExecution, null);
    }

    /**
     * Each non-option argument becomes one record, and the bizId is the 1-based position of that
     * argument. For example, arguments "hello fail" produce task-1 with param hello and task-2
     * with param fail. Status and create time are left unset. The id is logged after insert
     * because insert assigns it to the entity.
     */
    @Bean
    public ApplicationRunner taskWriter(AsyncConfig asyncConfig, AsyncStoragePolicy asyncStoragePolicy) {
        return args -> {
            List<String> params = args.getNonOptionArgs();
            for (int idx = 0; idx < params.size(); idx++) {
                QueueRecordEntity queueRecordEntity = new QueueRecordEntity();
                queueRecordEntity.setApplicationName(asyncConfig.getApplicationName());
                queueRecordEntity.setUniqueHandlerKey(HANDLER);
                queueRecordEntity.setBizId("task-" + (idx + 1));
                queueRecordEntity.setParam(params.get(idx));
                asyncStoragePolicy.insert(queueRecordEntity);
                LOGGER.info("任务 {} 已写入：{}", queueRecordEntity.getBizId(), queueRecordEntity.getId());
            }
        };
    }

    /**
     * 示例读取服务：分页读取处理器在时间窗口内的等待中数据
     */
    public static class ExamplePublishService extends AbsAsyncPublishService {

        /**
         * 配置
         */
        private final AsyncConfig asyncConfig;

        /**
         * 存储策略
         */
        private final AsyncStoragePolicy asyncStoragePolicy;

        public ExamplePublishService(AsyncConfig asyncConfig, AsyncStoragePolicy asyncStoragePolicy) {
            this.asyncConfig = asyncConfig;
            this.asyncStoragePolicy = asyncStoragePolicy;
        }

        /**
         * Builds one query from the configured application name, the publish parameters' handler
         * key, PENDDING status, the start/end window and readSize as the page size. It then
         * appends pages to the caller's list until a page comes back shorter than the page size.
         * For example, with readSize 100 and 250 matching records it fetches 100, 100 and 50 rows
         * and stops. With exactly 200 records it makes a third call that returns an empty page.
         */
        @Override
        protected void whileLoad(List<QueueRecordEntity> queueRecordEntitys, PublishParamDTO publishParamDTO) {
            QueryVO queryVO = new QueryVO();
            queryVO.setApplicationName(asyncConfig.getApplicationName());
            queryVO.setUniqueHandlerKey(publishParamDTO.getUniqueHandlerKey());
            queryVO.setStatus(AsyncStatus.PENDDING.getValue());
            queryVO.setStart(publishParamDTO.getStart());
            queryVO.setEnd(publishParamDTO.getEnd());
            queryVO.setPageSize(publishParamDTO.getReadSize());
            List<QueueRecordEntity> page;
            do {
                // Passing true makes list include each record's param. DbmsAsyncStoragePolicyTest
                // shows that false returns the records with a null param.
                page = asyncStoragePolicy.list(queryVO, true);
                queueRecordEntitys.addAll(page);
                // The page number is advanced after every fetch, including the last one. The loop
                // condition therefore compares against the unchanged page size, not the page
                // number.
                queryVO.setPageNum(queryVO.getPageNum() + 1);
            } while (page.size() == queryVO.getPageSize());
        }
    }

    /**
     * 示例执行服务：记录任务并保存结果，参数为 fail 的任务失败并重试
     */
    public static class ExampleExecuteService extends AbsAsyncExecuteService {

        /**
         * 存储策略
         */
        private final AsyncStoragePolicy asyncStoragePolicy;

        /**
         * 执行重试函数
         */
        private final ExecRetryExecution execRetryExecution;

        public ExampleExecuteService(AsyncStoragePolicy asyncStoragePolicy, ExecRetryExecution execRetryExecution) {
            this.asyncStoragePolicy = asyncStoragePolicy;
            this.execRetryExecution = execRetryExecution;
        }

        /**
         * Takes the record from getUeueRecordEntity and chooses between three outcomes. If the
         * param is "fail", the record is marked FAILURE with a cause, saved, and then passed to
         * the exec retry function. Otherwise, if the removable flag is set, the record is deleted.
         * Otherwise the record is saved as SUCCESSFUL.
         */
        @Override
        protected void execute(ExecuteParamDTO executeParamDTO, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine) {
            QueueRecordEntity queueRecordEntity = executeParamDTO.getUeueRecordEntity();
            LOGGER.info("执行任务 {}，参数：{}", queueRecordEntity.getBizId(), queueRecordEntity.getParam());
            // Comparing on the literal keeps a null param out of the failure branch without a null
            // check.
            if ("fail".equals(queueRecordEntity.getParam())) {
                queueRecordEntity.setStatus(AsyncStatus.FAILURE.getValue());
                queueRecordEntity.setCause("任务失败：" + queueRecordEntity.getParam());
                // The failure status and cause are saved before the retry function receives the
                // same entity. AsyncPipelineTest later reads that cause back from the retried
                // record.
                asyncStoragePolicy.update(queueRecordEntity);
                execRetryExecution.apply(queueRecordEntity);
            } else if (Boolean.TRUE.equals(executeParamDTO.getQueueDataRemovable())) {
                asyncStoragePolicy.remove(queueRecordEntity.getId());
            } else {
                queueRecordEntity.setStatus(AsyncStatus.SUCCESSFUL.getValue());
                asyncStoragePolicy.update(queueRecordEntity);
            }
        }
    }
}
