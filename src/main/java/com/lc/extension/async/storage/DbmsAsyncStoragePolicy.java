/*
 * Stores queue records in two relational tables that share the record id. The record table holds
 * status and scheduling columns; the parameter table holds each task's param text. Table names
 * come from AsyncConfig and are concatenated into the SQL, while values are bound as named
 * parameters. initiation must run before other calls. Inserts write both tables, reads join the
 * parameter table only on request, and the id-list removal deletes from both tables.
 */
package com.lc.extension.async.storage;

import cn.hutool.core.util.IdUtil;

import com.google.common.collect.Lists;
import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.constants.AsyncStatus;
import com.lc.extension.async.constants.AsyncStorageType;
import com.lc.extension.async.entity.PageList;
import com.lc.extension.async.entity.QueryVO;
import com.lc.extension.async.entity.QueueRecordEntity;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

/**
 * 关系型数据库存储策略：队列数据记录表与队列数据参数表
 */
public class DbmsAsyncStoragePolicy implements AsyncStoragePolicy {

    /**
     * 记录行映射
     */
    private static final RowMapper<QueueRecordEntity> ROW_MAPPER = new BeanPropertyRowMapper<>(QueueRecordEntity.class);

    /**
     * 记录表字段
     */
    private static final String RECORD_COLUMNS = "id, application_name, unique_handler_key, biz_id, permit_amount, "
            + "read_retry_times, exec_retry_times, status, cause, create_time";

    /**
     * 记录表字段对应的参数
     */
    private static final String RECORD_VALUES = ":id, :applicationName, :uniqueHandlerKey, :bizId, :permitAmount, "
            + ":readRetryTimes, :execRetryTimes, :status, :cause, :createTime";

    /**
     * 记录表名称
     */
    private final String recordTable;

    /**
     * 参数表名称
     */
    private final String paramTable;

    /**
     * 宿主数据源上的 JDBC 模板
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public DbmsAsyncStoragePolicy(AsyncConfig asyncConfig, DataSource dataSource) {
        // Both names are spliced into SQL text unquoted, so they must be valid table identifiers
        // for the target database.
        this.recordTable = asyncConfig.getStorageNameQueueRecordEntity();
        this.paramTable = asyncConfig.getStorageNameQueueParamEntity();
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    @Override
    public String getStorageType() {
        return AsyncStorageType.DBMS.getValue();
    }

    @Override
    public void initiation() {
        // IF NOT EXISTS lets this run on every startup. An existing table is left as it is, so
        // column changes here are not applied to it.
        jdbcTemplate.getJdbcOperations().execute("CREATE TABLE IF NOT EXISTS " + recordTable + " ("
                + "id VARCHAR(64) NOT NULL PRIMARY KEY, application_name VARCHAR(255), unique_handler_key VARCHAR(255), "
                + "biz_id VARCHAR(255), permit_amount INT, read_retry_times INT, exec_retry_times INT, "
                + "status VARCHAR(32), cause VARCHAR(2000), create_time TIMESTAMP(6) NULL)");
        // One parameter row per record, keyed by the same id as the record row.
        jdbcTemplate.getJdbcOperations().execute("CREATE TABLE IF NOT EXISTS " + paramTable + " ("
                + "id VARCHAR(64) NOT NULL PRIMARY KEY, param TEXT)");
    }

    @Override
    public void inserts(List<QueueRecordEntity> queueRecordEntityList) {
        // Defaults are written onto the caller's own objects before binding, so afterwards each
        // entity carries its id, status and creation time.
        for (QueueRecordEntity queueRecordEntity : queueRecordEntityList) {
            if (StringUtils.isBlank(queueRecordEntity.getId())) {
                queueRecordEntity.setId(IdUtil.fastSimpleUUID());
            }
            if (StringUtils.isBlank(queueRecordEntity.getStatus())) {
                queueRecordEntity.setStatus(AsyncStatus.PENDDING.getValue());
            }
            if (Objects.isNull(queueRecordEntity.getCreateTime())) {
                queueRecordEntity.setCreateTime(LocalDateTime.now());
            }
        }
        // Both batches bind the same entity list, so every parameter row gets its record's id. The
        // record insert ignores param, and the parameter insert uses only id and param. No
        // transaction is started here, so the two batches commit together only if the caller
        // already holds a transaction on this DataSource.
        jdbcTemplate.batchUpdate("INSERT INTO " + recordTable + " (" + RECORD_COLUMNS + ") VALUES (" + RECORD_VALUES + ")",
                SqlParameterSourceUtils.createBatch(queueRecordEntityList));
        jdbcTemplate.batchUpdate("INSERT INTO " + paramTable + " (id, param) VALUES (:id, :param)",
                SqlParameterSourceUtils.createBatch(queueRecordEntityList));
    }

    @Override
    public void insert(QueueRecordEntity queueRecordEntity) {
        // Goes through inserts, so a single record gets the same defaults and is written to both
        // tables.
        inserts(Collections.singletonList(queueRecordEntity));
    }

    @Override
    public void update(QueueRecordEntity queueRecordEntity) {
        // Every record column except id is overwritten from the entity, so a null property stores
        // NULL. param is not changed.
        jdbcTemplate.update("UPDATE " + recordTable + " SET application_name = :applicationName, "
                + "unique_handler_key = :uniqueHandlerKey, biz_id = :bizId, permit_amount = :permitAmount, "
                + "read_retry_times = :readRetryTimes, exec_retry_times = :execRetryTimes, status = :status, "
                + "cause = :cause, create_time = :createTime WHERE id = :id", new BeanPropertySqlParameterSource(queueRecordEntity));
    }

    @Override
    public QueueRecordEntity get(String id) {
        // Always joins the parameter table, so the result includes param. An unknown id gives an
        // empty list and therefore null.
        List<QueueRecordEntity> list = jdbcTemplate.query(select(true) + " WHERE r.id = :id",
                new MapSqlParameterSource("id", id), ROW_MAPPER);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void remove(String id) {
        remove(Collections.singletonList(id));
    }

    @Override
    public void remove(List<String> ids) {
        // Deletes from the record table first, then from the parameter table, each with one IN
        // clause over all the ids.
        remove(Lists.newArrayList(recordTable, paramTable), ids);
    }

    @Override
    public void remove(String name, String id) {
        remove(Collections.singletonList(name), Collections.singletonList(id));
    }

    @Override
    public void remove(List<String> names, List<String> ids) {
        // Issues one DELETE per table name, each binding the whole id list.
        for (String name : names) {
            jdbcTemplate.update("DELETE FROM " + name + " WHERE id IN (:ids)", new MapSqlParameterSource("ids", ids));
        }
    }

    @Override
    public List<QueueRecordEntity> list(QueryVO queryVO, boolean isPackage) {
        // For example, page 3 with size 10 binds limit 10 and offset 20. The database must accept
        // LIMIT ... OFFSET syntax.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("limit", queryVO.getPageSize())
                .addValue("offset", (queryVO.getPageNum() - 1) * queryVO.getPageSize());
        String where = where(queryVO, params);
        return jdbcTemplate.query(select(isPackage) + where + " ORDER BY r.create_time LIMIT :limit OFFSET :offset",
                params, ROW_MAPPER);
    }

    @Override
    public PageList<QueueRecordEntity> page(QueryVO queryVO, boolean isPackage) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // The count uses its own parameter source on the record table alone, since every filter
        // touches only r columns. list then builds the same filters again for the page rows.
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + recordTable + " r" + where(queryVO, params),
                params, Long.class);
        PageList<QueueRecordEntity> pageList = new PageList<>();
        pageList.setList(list(queryVO, isPackage));
        pageList.setTotal(total);
        return pageList;
    }

    /**
     * 执行中断，状态恢复
     * @param applicationName 应用名称
     * @param handlerName 应用名称.处理器唯一标识
     * @param before 创建时间早于此时间的数据
     * @param recoverStatus 恢复状态
     * @param recoverCause 恢复内容
     */
    @Override
    public void recoverStatus(String applicationName, String handlerName, Date before, AsyncStatus recoverStatus, String recoverCause) {
        // handlerName arrives as applicationName.uniqueHandlerKey, so the prefix is stripped. App
        // "orders" with handler "orders.mailer" matches key "mailer"; a name without that prefix
        // is used unchanged.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("applicationName", applicationName)
                .addValue("uniqueHandlerKey", StringUtils.removeStart(handlerName, applicationName + "."))
                .addValue("before", before)
                .addValue("preStatus", AsyncStatus.preStatus(recoverStatus))
                .addValue("status", recoverStatus.getValue())
                .addValue("cause", recoverCause);
        // Only rows created before the cutoff and still in a status that preStatus returns are
        // moved. Other rows keep their state.
        jdbcTemplate.update("UPDATE " + recordTable + " SET status = :status, cause = :cause "
                + "WHERE application_name = :applicationName AND unique_handler_key = :uniqueHandlerKey "
                + "AND create_time < :before AND status IN (:preStatus)", params);
    }

    /**
     * LEFT JOIN keeps records that have no parameter row; their param comes back null.
     */
    private String select(boolean isPackage) {
        if (isPackage) {
            return "SELECT r.*, p.param FROM " + recordTable + " r LEFT JOIN " + paramTable + " p ON p.id = r.id";
        }
        return "SELECT r.* FROM " + recordTable + " r";
    }

    private String where(QueryVO queryVO, MapSqlParameterSource params) {
        // 1 = 1 lets every filter begin with AND. Each filter also adds its value to params, so
        // the SQL text and the params must come from the same call.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        if (StringUtils.isNotBlank(queryVO.getApplicationName())) {
            where.append(" AND r.application_name = :applicationName");
            params.addValue("applicationName", queryVO.getApplicationName());
        }
        if (StringUtils.isNotBlank(queryVO.getUniqueHandlerKey())) {
            where.append(" AND r.unique_handler_key = :uniqueHandlerKey");
            params.addValue("uniqueHandlerKey", queryVO.getUniqueHandlerKey());
        }
        if (StringUtils.isNotBlank(queryVO.getStatus())) {
            where.append(" AND r.status = :status");
            params.addValue("status", queryVO.getStatus());
        }
        // start uses > and end uses <=, so windows (t0, t1] and (t1, t2] never share a row.
        if (Objects.nonNull(queryVO.getStart())) {
            where.append(" AND r.create_time > :start");
            params.addValue("start", queryVO.getStart());
        }
        if (Objects.nonNull(queryVO.getEnd())) {
            where.append(" AND r.create_time <= :end");
            params.addValue("end", queryVO.getEnd());
        }
        return where.toString();
    }
}
