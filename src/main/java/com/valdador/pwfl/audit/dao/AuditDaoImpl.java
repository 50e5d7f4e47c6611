/*
 * Keeps audits in two tables through JdbcTemplate: the audit row in pm_audits and its joined
 * parameter text in pm_audit_params under the same id. Once Spring has injected the data source,
 * afterPropertiesSet hooks an AuditAppender onto the audit logger, so records logged there come
 * back into save. All reads share one joined SELECT and one row mapper, and getAudits builds its
 * WHERE clause and its argument list together so placeholders and values stay in step.
 */
package com.valdador.pwfl.audit.dao;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditAppender;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Audits in pm_audits (their parameters in pm_audit_params), read and written through SQL. Registers the
 * appender that stores what Audit.log() writes to the catch-all audit logger.
 */
@Repository
public class AuditDaoImpl implements AuditDao, InitializingBean {

    /**
     * The left join keeps audits that have no params row; their params then read as null.
     */
    private static final String SELECT = "select a.id, a.userid, a.ipaddress, a.threadid, a.audittype, a.auditstarted, "
            + "a.auditstopped, a.auditduration, a.auditsuccess, p.params from pm_audits a left join pm_audit_params p on p.audit_id = a.id";

    /**
     * Sort keys accepted by getAudits; orderBy is pasted into the SQL, so only column names from
     * this map reach it. Both auditId and id sort by the id column.
     */
    private static final Map<String, String> COLUMNS = ImmutableMap.<String, String>builder().put("auditId", "id").put("id", "id")
            .put("userId", "userid").put("ipAddress", "ipaddress").put("threadId", "threadid").put("auditType", "audittype")
            .put("auditStarted", "auditstarted").put("auditStopped", "auditstopped").put("auditDuration", "auditduration")
            .put("auditSuccess", "auditsuccess").build();

    /**
     * Null numbers read as 0 and a null success reads as false, following JDBC getLong and
     * getBoolean.
     */
    private static final RowMapper<Audit> ROW_MAPPER = (rs, rowNum) -> {
        Audit audit = new Audit();
        audit.setId(rs.getLong("id"));
        audit.setUserId(rs.getString("userid"));
        audit.setIpAddress(rs.getString("ipaddress"));
        audit.setThreadId(rs.getString("threadid"));
        audit.setAuditType(rs.getString("audittype"));
        audit.setAuditStarted(rs.getLong("auditstarted"));
        audit.setAuditStopped(rs.getLong("auditstopped"));
        audit.setAuditDuration(rs.getLong("auditduration"));
        audit.setAuditSuccess(rs.getBoolean("auditsuccess"));
        audit.setAuditParams(rs.getString("params"));
        return audit;
    };

    /**
     * Created in setDataSource; every query goes through it.
     */
    private JdbcTemplate jdbcTemplate;

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * Removing the appender by name before adding it keeps a second initialisation from attaching
     * two appenders and saving each record twice; the INFO level lets records at INFO and above
     * through.
     */
    @Override
    public void afterPropertiesSet() {
        Logger logger = Logger.getLogger("AUDIT.".concat(AuditTypes.AUDIT_ALL.toString()));
        logger.setLevel(Level.INFO);
        logger.removeAppender(AuditAppender.NAME);
        logger.addAppender(new AuditAppender(this));
    }

    @Override
    public AuditFetchResult getAudits(String orderBy, boolean bAsc, int iOffset, int iLimit, FilterConfig filterConfig) {
        // An unknown property is rejected before any query runs.
        String column = COLUMNS.get(orderBy);
        if (column == null) {
            throw new IllegalArgumentException("No audit property " + orderBy);
        }
        List<Object> args = new ArrayList<Object>();
        String where = buildWhere(filterConfig, args);
        // The count uses the filter arguments alone and skips the join, so it counts pm_audits
        // rows only.
        long count = jdbcTemplate.queryForObject("select count(*) from pm_audits a" + where, Long.class, args.toArray());
        // Limit then offset, in the order of the two trailing placeholders; for the third page of
        // 20 this adds 20 and then 40.
        args.add(iLimit);
        args.add(iOffset);
        // Ordering by a.id after the chosen column keeps rows with equal values in a fixed order
        // from page to page.
        List<Audit> audits = jdbcTemplate.query(SELECT + where + " order by a." + column + (bAsc ? " asc" : " desc")
                + ", a.id limit ? offset ?", ROW_MAPPER, args.toArray());
        return new AuditFetchResult(audits, count);
    }

    /**
     * Starting with where true lets every condition begin with and; each placeholder is appended
     * together with its value, so args keeps the same order. For userId " bob " and types [A, B]
     * the result is where true and a.userid = ? and a.audittype in (?, ?) with args bob, A, B.
     */
    private static String buildWhere(FilterConfig filterConfig, List<Object> args) {
        StringBuilder where = new StringBuilder(" where true");
        // Blank text filters are trimmed to null and so are left out.
        addCondition(where, args, "a.userid = ?", StringUtils.trimToNull(filterConfig.getUserId()));
        addCondition(where, args, "a.ipaddress = ?", StringUtils.trimToNull(filterConfig.getIpAddress()));
        addCondition(where, args, "a.threadid = ?", StringUtils.trimToNull(filterConfig.getThreadId()));
        // A null or empty type list adds no condition, so all types match.
        if (filterConfig.getAuditTypes() != null && !filterConfig.getAuditTypes().isEmpty()) {
            where.append(" and a.audittype in (").append(StringUtils.join(Collections.nCopies(filterConfig.getAuditTypes().size(), "?"), ", ")).append(")");
            args.addAll(filterConfig.getAuditTypes());
        }
        addCondition(where, args, "a.auditstarted >= ?", filterConfig.getAuditStartedFrom());
        addCondition(where, args, "a.auditstarted <= ?", filterConfig.getAuditStartedTo());
        addCondition(where, args, "a.auditstopped >= ?", filterConfig.getAuditStoppedFrom());
        addCondition(where, args, "a.auditstopped <= ?", filterConfig.getAuditStoppedTo());
        addCondition(where, args, "a.auditduration >= ?", filterConfig.getAuditDurationFrom());
        addCondition(where, args, "a.auditduration <= ?", filterConfig.getAuditDurationTo());
        addCondition(where, args, "a.auditsuccess = ?", filterConfig.getAuditSuccess());
        return where.toString();
    }

    /**
     * A null value means the filter is unset, and then it adds neither text nor argument.
     */
    private static void addCondition(StringBuilder where, List<Object> args, String condition, Object value) {
        if (value != null) {
            where.append(" and ").append(condition);
            args.add(value);
        }
    }

    @Override
    public Audit getAudit(Long lAuditId) {
        return get(lAuditId);
    }

    @Override
    public HashMap<String, Long> getAvgDurations() {
        HashMap<String, Long> durations = new HashMap<String, Long>();
        // Each type's mean is rounded to whole milliseconds by the database; durations of 100 and
        // 150 give 125.
        jdbcTemplate.query("select audittype, round(avg(auditduration)) from pm_audits group by audittype",
                rs -> {
                    durations.put(rs.getString(1), rs.getLong(2));
                });
        return durations;
    }

    @Override
    public int deleteAudits(Date endDate) {
        // auditstarted holds epoch milliseconds, so the date is compared through getTime; endDate
        // must not be null.
        return jdbcTemplate.update("delete from pm_audits where auditstarted <= ?", endDate.getTime());
    }

    @Override
    public int deleteAudits(Date startDate, Date endDate) {
        // Both bounds are inclusive; a start later than the end matches nothing.
        return jdbcTemplate.update("delete from pm_audits where auditstarted >= ? and auditstarted <= ?", startDate.getTime(),
                endDate.getTime());
    }

    @Override
    public int deleteAudits(String userId) {
        return jdbcTemplate.update("delete from pm_audits where userid = ?", userId);
    }

    @Override
    public Audit get(Long id) {
        // singleResult gives null when there is no row and throws when the join yields more than
        // one row for the id.
        return DataAccessUtils.singleResult(jdbcTemplate.query(SELECT + " where a.id = ?", ROW_MAPPER, id));
    }

    /**
     * The id comes from the audit itself, not from the database, and the params row is inserted
     * after the audit row under that same id.
     */
    @Override
    public void save(Audit audit) {
        jdbcTemplate.update("insert into pm_audits (userid, ipaddress, threadid, audittype, auditstarted, auditstopped, auditduration, "
                + "auditsuccess, id) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", values(audit));
        jdbcTemplate.update("insert into pm_audit_params (params, audit_id) values (?, ?)", audit.getAuditParams(), audit.getId());
    }

    @Override
    public void update(Audit audit) {
        jdbcTemplate.update("update pm_audits set userid = ?, ipaddress = ?, threadid = ?, audittype = ?, auditstarted = ?, "
                + "auditstopped = ?, auditduration = ?, auditsuccess = ? where id = ?", values(audit));
        jdbcTemplate.update("update pm_audit_params set params = ? where audit_id = ?", audit.getAuditParams(), audit.getId());
    }

    /**
     * The id comes last because it fills the final placeholder both in the insert and in the
     * update's where clause, which lets the two statements share this array.
     */
    private static Object[] values(Audit audit) {
        return new Object[] {audit.getUserId(), audit.getIpAddress(), audit.getThreadId(), audit.getAuditType(), audit.getAuditStarted(),
                audit.getAuditStopped(), audit.getAuditDuration(), audit.isAuditSuccess(), audit.getId()};
    }

    @Override
    public void delete(Audit audit) {
        // Matches by id alone; the audit's other fields are ignored.
        jdbcTemplate.update("delete from pm_audits where id = ?", audit.getId());
    }

    /** Audits are not mapped by Hibernate: they are read through the SQL of the methods above. */
    @Override
    public List<Audit> findByCriteria(DetachedCriteria criteria) {
        throw new UnsupportedOperationException("Audits are not mapped by Hibernate");
    }
}
