/*
 * Runs DbmsAsyncStoragePolicy against an in-memory H2 database that is new for each test. It
 * checks the defaults that insert fills in, filtering and paging by application, handler, status
 * and time window, removal from both storages or from one named storage, and bulk status recovery
 * for stale records.
 */
package com.lc.extension.async.storage;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.collect.Lists;
import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.constants.AsyncStatus;
import com.lc.extension.async.entity.PageList;
import com.lc.extension.async.entity.QueryVO;
import com.lc.extension.async.entity.QueueRecordEntity;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class DbmsAsyncStoragePolicyTest {

    /**
     * A default AsyncConfig, so the storage names passed to remove are the default table names.
     */
    private final AsyncConfig asyncConfig = new AsyncConfig();

    /**
     * Truncated to milliseconds so that window bounds built from it still equal the stored create
     * times. The boundary checks depend on that exact equality.
     */
    private final LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);

    private AsyncStoragePolicy storage;

    @BeforeEach
    void setUp() {
        // A random database name isolates each test. DB_CLOSE_DELAY=-1 keeps the H2 in-memory
        // database alive between connections.
        storage = new DbmsAsyncStoragePolicy(asyncConfig,
                new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"));
        storage.initiation();
        // a restart finds the tables in place
        storage.initiation();
    }

    /**
     * The bizId is set to the param so that records stay identifiable even when list or page is
     * called without params.
     */
    private QueueRecordEntity record(String applicationName, String handler, String status, LocalDateTime createTime, String param) {
        QueueRecordEntity record = new QueueRecordEntity();
        record.setApplicationName(applicationName);
        record.setUniqueHandlerKey(handler);
        record.setBizId(param);
        record.setStatus(status);
        record.setCreateTime(createTime);
        record.setParam(param);
        return record;
    }

    private QueryVO query(LocalDateTime start, LocalDateTime end, int pageNum, int pageSize) {
        QueryVO queryVO = new QueryVO();
        queryVO.setApplicationName("app");
        queryVO.setUniqueHandlerKey("handler");
        queryVO.setStatus(AsyncStatus.PENDDING.getValue());
        queryVO.setStart(start == null ? null : Timestamp.valueOf(start));
        queryVO.setEnd(Timestamp.valueOf(end));
        queryVO.setPageNum(pageNum);
        queryVO.setPageSize(pageSize);
        return queryVO;
    }

    /**
     * Reads the bizId, which the helper sets equal to the param. This works even when params are
     * not loaded.
     */
    private List<String> params(List<QueueRecordEntity> records) {
        return records.stream().map(QueueRecordEntity::getBizId).toList();
    }

    /**
     * With status and createTime null on insert, the stored record gets a non-blank id, PENDDING
     * status, a create time and a permit amount of 1. Update then persists status, cause and exec
     * retry count.
     */
    @Test
    void insertFillsDefaultsAndUpdateKeepsTheFields() {
        QueueRecordEntity record = record("app", "handler", null, null, "payload");
        storage.insert(record);

        QueueRecordEntity stored = storage.get(record.getId());
        assertThat(stored.getId()).isNotBlank();
        assertThat(stored.getStatus()).isEqualTo(AsyncStatus.PENDDING.getValue());
        assertThat(stored.getCreateTime()).isNotNull();
        assertThat(stored.getParam()).isEqualTo("payload");
        assertThat(stored.getPermitAmount()).isEqualTo(1);

        stored.setStatus(AsyncStatus.FAILURE.getValue());
        stored.setCause("boom");
        stored.setExecRetryTimes(2);
        storage.update(stored);
        QueueRecordEntity updated = storage.get(record.getId());
        assertThat(updated.getStatus()).isEqualTo(AsyncStatus.FAILURE.getValue());
        assertThat(updated.getCause()).isEqualTo("boom");
        assertThat(updated.getExecRetryTimes()).isEqualTo(2);
    }

    @Test
    void listAndPageFilterByApplicationHandlerStatusAndWindow() {
        // Null-status records default to PENDDING, so up to now only "old" and "recent" match app,
        // handler and PENDDING. The others differ in application, handler or status, or lie past
        // the end of the window.
        storage.inserts(Lists.newArrayList(
                record("app", "handler", null, now.minusMinutes(10), "recent"),
                record("app", "handler", null, now.minusMinutes(30), "old"),
                record("app", "handler", null, now.plusMinutes(5), "future"),
                record("other", "handler", null, now.minusMinutes(20), "other-app"),
                record("app", "other", null, now.minusMinutes(20), "other-handler"),
                record("app", "handler", AsyncStatus.SUCCESSFUL.getValue(), now.minusMinutes(20), "done")));

        List<QueueRecordEntity> all = storage.list(query(null, now, 1, 10), true);
        // Results come oldest first: the record at -30 min precedes the one at -10 min.
        assertThat(params(all)).containsExactly("old", "recent");
        assertThat(all).extracting(QueueRecordEntity::getParam).containsExactly("old", "recent");
        assertThat(storage.list(query(null, now, 1, 10), false)).extracting(QueueRecordEntity::getParam).containsOnlyNulls();
        // the start is exclusive, the end inclusive
        assertThat(params(storage.list(query(now.minusMinutes(30), now.minusMinutes(10), 1, 10), true))).containsExactly("recent");
        // Page 2 with size 1 skips "old" and returns "recent". The page below reports total 2
        // while returning a single row.
        assertThat(params(storage.list(query(null, now, 2, 1), true))).containsExactly("recent");

        PageList<QueueRecordEntity> page = storage.page(query(null, now, 1, 1), false);
        assertThat(page.getTotal()).isEqualTo(2L);
        assertThat(params(page.getList())).containsExactly("old");
    }

    @Test
    void removeFromBothStoragesOrFromTheNamedOne() {
        List<QueueRecordEntity> records = Lists.newArrayList(record("app", "handler", null, now, "a"),
                record("app", "handler", null, now, "b"), record("app", "handler", null, now, "c"),
                record("app", "handler", null, now, "d"), record("app", "handler", null, now, "e"));
        storage.inserts(records);

        // Removing by one id or by a list of ids deletes both the record and its param.
        storage.remove(records.get(0).getId());
        storage.remove(Lists.newArrayList(records.get(1).getId(), records.get(2).getId()));
        assertThat(storage.get(records.get(0).getId())).isNull();
        assertThat(storage.get(records.get(1).getId())).isNull();
        assertThat(storage.get(records.get(2).getId())).isNull();

        // Removing only from the param storage keeps the record but leaves its param null.
        storage.remove(asyncConfig.getStorageNameQueueParamEntity(), records.get(3).getId());
        assertThat(storage.get(records.get(3).getId()).getParam()).isNull();

        // Naming only the record storage still makes get return null. Afterwards "d" is the only
        // record left, hence total 1.
        storage.remove(Lists.newArrayList(asyncConfig.getStorageNameQueueRecordEntity()), Lists.newArrayList(records.get(4).getId()));
        assertThat(storage.get(records.get(4).getId())).isNull();
        assertThat(storage.page(query(null, now, 1, 10), false).getTotal()).isEqualTo(1L);
    }

    @Test
    void recoverStatusMarksStaleRecordsOfTheHandler() {
        List<QueueRecordEntity> records = Lists.newArrayList(
                record("app", "handler", AsyncStatus.RUNNING.getValue(), now.minusMinutes(20), "stale-running"),
                record("app", "handler", AsyncStatus.PENDDING.getValue(), now.minusMinutes(20), "stale-pending"),
                record("app", "handler", AsyncStatus.SUCCESSFUL.getValue(), now.minusMinutes(20), "stale-done"),
                record("app", "handler", AsyncStatus.RUNNING.getValue(), now, "fresh-running"),
                record("app", "other", AsyncStatus.RUNNING.getValue(), now.minusMinutes(20), "other-handler"));
        storage.inserts(records);

        // The cutoff is now-10 min. The handler is passed as "app.handler" while the records store
        // "handler", yet the expectations show that only handler "handler" is affected.
        storage.recoverStatus("app", "app.handler", Timestamp.valueOf(now.minusMinutes(10)),
                AsyncStatus.FAILURE, "interrupted");

        // In order: stale RUNNING and stale PENDDING become FAILURE; SUCCESSFUL is untouched;
        // RUNNING records newer than the cutoff are untouched; another handler's record is
        // untouched.
        assertThat(records).extracting(r -> storage.get(r.getId()).getStatus()).containsExactly(
                AsyncStatus.FAILURE.getValue(), AsyncStatus.FAILURE.getValue(), AsyncStatus.SUCCESSFUL.getValue(),
                AsyncStatus.RUNNING.getValue(), AsyncStatus.RUNNING.getValue());
        assertThat(storage.get(records.get(0).getId()).getCause()).isEqualTo("interrupted");
    }
}
