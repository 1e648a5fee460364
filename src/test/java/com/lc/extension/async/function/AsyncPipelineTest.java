/*
 * Runs the example application's executions by calling apply(null) on them directly, then re-reads
 * each record from storage to check its status, retry counters and rescheduled create time. Each
 * context gets a random application name, which keeps these records apart from others in the same
 * storage and Redis. Further tests run the retry runnables, the scheduled executor helper and the
 * bounded Redis queue on their own.
 */
package com.lc.extension.async.function;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.constants.AsyncStatus;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.example.AsyncExampleApplication;
import com.lc.extension.async.storage.AsyncStoragePolicy;
import com.lc.extension.async.thread.ExecRetryRunnable;
import com.lc.extension.async.thread.ReadRetryRunnable;
import com.lc.extension.async.thread.ScheduledUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The example's handler, driven step by step; the engine's own schedule first fires 60 s after the context starts.
 */
@SpringBootTest(classes = AsyncExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"com.lc.extension.async.application-name=test-${random.uuid}",
                "com.lc.extension.async.queue-data-removable=false"})
@ExtendWith(OutputCaptureExtension.class)
class AsyncPipelineTest {

    @Autowired
    private AsyncConfig asyncConfig;

    @Autowired
    private AsyncStoragePolicy asyncStoragePolicy;

    @Autowired
    private AsyncRedissonEngine asyncRedissonEngine;

    // These are the executions defined by AsyncExampleApplication. The tests call them directly
    // instead of waiting for the engine's schedule.
    @Autowired
    private ReadExecution readExecution;

    @Autowired
    private ExecExecution execExecution;

    @Autowired
    private InterruptedExecution interruptedExecution;

    @Autowired
    private ReadDiffExecution readDiffExecution;

    // Sets only the fields the executions filter on. The id is assigned by insert, and a null
    // createTime is left for the storage to fill.
    private QueueRecordEntity insert(String bizId, String param, AsyncStatus status, LocalDateTime createTime) {
        QueueRecordEntity record = new QueueRecordEntity();
        record.setApplicationName(asyncConfig.getApplicationName());
        record.setUniqueHandlerKey(AsyncExampleApplication.HANDLER);
        record.setBizId(bizId);
        record.setParam(param);
        record.setStatus(status.getValue());
        record.setCreateTime(createTime);
        asyncStoragePolicy.insert(record);
        return record;
    }

    // Reads the record back by id so that assertions see the persisted state rather than the
    // entity held by the test.
    private QueueRecordEntity stored(QueueRecordEntity record) {
        return asyncStoragePolicy.get(record.getId());
    }

    @Test
    void readRecordIsExecutedWithItsBizIdAndParam(CapturedOutput output) throws InterruptedException {
        QueueRecordEntity record = insert("biz-read", "hello", AsyncStatus.PENDDING, null);
        // the read window ends at the read's own clock: step past the record's createTime
        Thread.sleep(5);

        // Read runs before exec because exec only runs what the read step has queued.
        readExecution.apply(null);
        execExecution.apply(null);

        assertThat(stored(record).getStatus()).isEqualTo(AsyncStatus.SUCCESSFUL.getValue());
        assertThat(output).contains("执行任务 biz-read，参数：hello");
    }

    // The record's param is "fail", so ExampleExecuteService marks it FAILURE and hands it to the
    // exec retry function.
    @Test
    void failingTaskIsRetriedWithBackOff() throws InterruptedException {
        QueueRecordEntity record = insert("biz-fail", "fail", AsyncStatus.PENDDING, null);
        // the read window ends at the read's own clock: step past the record's createTime
        Thread.sleep(5);

        readExecution.apply(null);
        execExecution.apply(null);

        // The status returns to PENDDING asynchronously, so the test polls for up to 10 s instead
        // of asserting at once.
        await().atMost(Duration.ofSeconds(10)).until(() -> AsyncStatus.PENDDING.getValue().equals(stored(record).getStatus()));
        QueueRecordEntity retried = stored(record);
        assertThat(retried.getExecRetryTimes()).isEqualTo(1);
        assertThat(retried.getCause()).isEqualTo("任务失败：fail");
        // The first back-off moves the create time between 100 s and 2 min into the future. The
        // counter becomes 1, and the cause written by the failing execution is kept.
        assertThat(retried.getCreateTime()).isBetween(LocalDateTime.now().plusSeconds(100), LocalDateTime.now().plusMinutes(2));
    }

    @Test
    void readDiffQueuesARecordOlderThanTheDelay() {
        // The create time lies one minute past the configured delay, so read-diff can select the
        // record without the sleep used by the read tests.
        QueueRecordEntity record = insert("biz-diff", "late", AsyncStatus.PENDDING,
                LocalDateTime.now().minusMinutes(asyncConfig.getDelayedIntervalMinutes() + 1));

        readDiffExecution.apply(null);
        execExecution.apply(null);

        assertThat(stored(record).getStatus()).isEqualTo(AsyncStatus.SUCCESSFUL.getValue());
    }

    @Test
    void interruptedRunningRecordGetsTheRecoverStatus() {
        // A RUNNING record older than the interrupted interval by one minute should be rewritten
        // with the configured recover status and cause.
        QueueRecordEntity record = insert("biz-interrupted", "stuck", AsyncStatus.RUNNING,
                LocalDateTime.now().minusMinutes(asyncConfig.getInterruptedIntervalMinutes() + 1));

        interruptedExecution.apply(null);

        QueueRecordEntity recovered = stored(record);
        assertThat(recovered.getStatus()).isEqualTo(asyncConfig.getInterruptedRecoverStatus().getValue());
        assertThat(recovered.getCause()).isEqualTo(asyncConfig.getInterruptedRecoverCause());
    }

    // An exec retry starting from counter 2 ends at counter 3 with the create time 7 to 8 min
    // ahead. A first read retry lands 100 s to 2 min ahead. Once the counters reach their limits,
    // a further run leaves the record FAILURE.
    @Test
    void retryRunnablesBackOffExponentiallyAndStopPastTheConfiguredRetries() {
        QueueRecordEntity execRetry = insert("biz-exec-retry", "x", AsyncStatus.FAILURE, LocalDateTime.now());
        execRetry.setExecRetryTimes(2);
        new ExecRetryRunnable(asyncConfig, asyncStoragePolicy, execRetry).run();
        QueueRecordEntity retried = stored(execRetry);
        assertThat(retried.getStatus()).isEqualTo(AsyncStatus.PENDDING.getValue());
        assertThat(retried.getExecRetryTimes()).isEqualTo(3);
        assertThat(retried.getCreateTime()).isBetween(LocalDateTime.now().plusMinutes(7), LocalDateTime.now().plusMinutes(8));

        // The status is reset to FAILURE and saved so that the next run sees a failed record
        // again, this time with the counter at 3.
        retried.setStatus(AsyncStatus.FAILURE.getValue());
        asyncStoragePolicy.update(retried);
        new ExecRetryRunnable(asyncConfig, asyncStoragePolicy, retried).run();
        assertThat(stored(retried).getStatus()).isEqualTo(AsyncStatus.FAILURE.getValue());

        QueueRecordEntity readRetry = insert("biz-read-retry", "x", AsyncStatus.FAILURE, LocalDateTime.now());
        new ReadRetryRunnable(asyncConfig, asyncStoragePolicy, readRetry).run();
        QueueRecordEntity reread = stored(readRetry);
        assertThat(reread.getStatus()).isEqualTo(AsyncStatus.PENDDING.getValue());
        assertThat(reread.getReadRetryTimes()).isEqualTo(1);
        assertThat(reread.getCreateTime()).isBetween(LocalDateTime.now().plusSeconds(100), LocalDateTime.now().plusMinutes(2));

        // The counter is set to the configured readRetry limit, so this run must not reschedule
        // the record.
        readRetry.setReadRetryTimes(asyncConfig.getReadRetry());
        readRetry.setStatus(AsyncStatus.FAILURE.getValue());
        asyncStoragePolicy.update(readRetry);
        new ReadRetryRunnable(asyncConfig, asyncStoragePolicy, readRetry).run();
        assertThat(stored(readRetry).getStatus()).isEqualTo(AsyncStatus.FAILURE.getValue());
    }

    @Test
    void scheduledRunGoesOnAfterAnException() {
        AtomicInteger runs = new AtomicInteger();
        // The first run throws. The test waits for a second run within 5 s, which only happens if
        // the exception does not cancel the schedule.
        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, 0, 100, TimeUnit.MILLISECONDS, t -> {
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("once");
            }
            return null;
        });

        await().atMost(Duration.ofSeconds(5)).until(() -> runs.get() > 1);
    }

    @Test
    void boundedQueueKeepsItsRecordsWhenStartedAgainWithASmallerCapacity() {
        // The ".restart" suffix keeps this queue separate from the queue used by the application
        // itself.
        String appName = asyncConfig.getApplicationName() + ".restart";
        asyncRedissonEngine.initBoundedQueue(appName, 3, null);
        for (String data : new String[]{"a", "b", "c"}) {
            asyncRedissonEngine.publishBounded(appName, data, 1, TimeUnit.SECONDS, null);
        }

        // Reinitialising with capacity 2 while the queue holds 3 items must keep all three. They
        // are then consumed in insertion order a, b, c.
        asyncRedissonEngine.initBoundedQueue(appName, 2, null);

        assertThat(asyncRedissonEngine.consumeBounded(appName, 1, TimeUnit.SECONDS)).isEqualTo("a");
        assertThat(asyncRedissonEngine.consumeBounded(appName, 1, TimeUnit.SECONDS)).isEqualTo("b");
        assertThat(asyncRedissonEngine.consumeBounded(appName, 1, TimeUnit.SECONDS)).isEqualTo("c");
    }
}
