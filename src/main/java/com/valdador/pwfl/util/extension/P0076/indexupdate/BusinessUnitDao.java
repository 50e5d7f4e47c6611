/*
 * Resolves a business unit id to its name from the pm_st_spolki table, reading through a small
 * in-memory cache. findBuisnessUnitName asks the cache, and on a miss the cache's loader runs
 * loadBusinessUnit. returnBusinessUnitSingleName then turns the query rows into one name or null.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BusinessUnitDao {

    public static final Logger log = LoggerFactory.getLogger(BusinessUnitDao.class);

    protected static final String BUSINESS_UNIT_COLUMN_NAME = "nazwa";

    /**
     * Served from a cache of at most 20 entries that expire 10 minutes after loading; a row change
     * shows only after expiry. An unknown id gives null.
     */
    public String findBuisnessUnitName(String businessUnitId) throws ExecutionException {
        // When the loader returns null, the cache throws InvalidCacheLoadException, which is
        // turned into null here; such results are not cached, so an unknown id queries and logs
        // again on every call. Checked loader failures arrive as ExecutionException.
        try {
            return cache.get(businessUnitId);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null;
        }
    }

    private CacheLoader<String, String> businessUnitLoader = new CacheLoader<String, String>() {
        @Override
        public String load(String kod) throws Exception {
            return loadBusinessUnit(kod);
        }
    };

    /**
     * Built from businessUnitLoader, which must be declared above this field so that it is already
     * set when this initializer runs.
     */
    private LoadingCache<String, String> cache = CacheBuilder
            .newBuilder()
            .maximumSize(20)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(businessUnitLoader);

    private String loadBusinessUnit(String businessUnitId) {
        SelectQuery query = new SelectQuery();
        query.setQuery("select nazwa from pm_st_spolki where kod=:kod");
        query.addScalar(BUSINESS_UNIT_COLUMN_NAME, SqlTypes.STRING);
        query.addParameter(new ParamValue("kod", businessUnitId, SqlTypes.STRING));
        QueryExecutor executor = CufComponentFactory.getQueryExecutor();
        List<Map<String, Object>> list = executor.list(query);
        return returnBusinessUnitSingleName(list, businessUnitId);
    }

    private String returnBusinessUnitSingleName(List<Map<String, Object>> list, String businessUnitID) {
        if (list.size() == 0) {
            log.error("Company Id [{}] doesn't exist in [{}] table.", businessUnitID, "pm_st_spolki");
            return null;
        } else {
            // When several rows share the id, the name from the first row is used.
            return (String) list.get(0).get(BUSINESS_UNIT_COLUMN_NAME);
        }
    }
}
