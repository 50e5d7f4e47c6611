/*
 * Holds the correspondence constants and resolves the service method configured for a sending
 * channel. findServiceMethodForSendChannel reads through a Guava LoadingCache whose loader runs a
 * parameterised select on the channel settings table. Repeated calls for the same channel reuse
 * the loaded row until it expires or is evicted. Unknown channels are cached as empty maps, which
 * the lookup turns into null.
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

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OutgoingCorespondenceSettings {
	public static final Logger log = LoggerFactory.getLogger(OutgoingCorespondenceSettings.class);
	
	protected static final String CORESPONDENCE_DEFINIOTION_ID = "kw";
	protected static final String CUSTOMER_COLUMN_NAME = "nazwa";
    protected static final String CUSTOMER_TYPE = "O";
	
	/**
	 * Positional variable names that callers address by index, so inserting or reordering entries
	 * shifts the meaning of every later index used by OutgoingCorespondenceRunner.
	 */
	protected static final String[] CORESPONDENCE_VAR_NAMES = {"sposob_obslugi", "opis_zawartosci", "nazwa_firmy_lub_nazwisk", "data_dokumentu"
			, "kanal_wyslania", "spolka", "adresat", "nip", "adres", "kod_pocztowy", "miejscowosc", "kraj" , "data_zlecenia_wysylki", "osoba_rejestrujaca_logi", "szczegoly", "rodzaj_przesylki"};
	
	private static final String SEND_CHANNEL_SETTINGS_TABLE = "pm_st_kw_kanal";
	private static final String SEND_CHANNEL_COLUMN_NAME = "nazwa";
	private static final String SERVICE_METHOD_COLUMN_NAME = "sposob_obslugi";

	/**
	 * Bridges the cache to loadSendChannel; checked exceptions from loading reach callers of
	 * cache.get wrapped in ExecutionException, and unchecked ones in UncheckedExecutionException.
	 */
	private CacheLoader<String, Map<String, Object>> serviceMethodLoader = new CacheLoader<String, Map<String, Object>>() {
	    @Override
	    public Map<String, Object> load(String sendChannelName) throws Exception {
	    	return loadSendChannel(sendChannelName);
	    }
	};
	 
	/**
	 * At most 20 channels are kept. An entry expires ten minutes after it was loaded and is loaded
	 * again on the next access, so changes to the settings table show up within that time.
	 */
	private LoadingCache<String, Map<String, Object>> cache =  CacheBuilder.newBuilder()
	        .maximumSize(20)
	        .expireAfterWrite(10, TimeUnit.MINUTES)
	        .build(serviceMethodLoader);
	
	/**
	 * Returns null when the channel has no row, because the cached empty map has no service method
	 * key; a null channel name throws NullPointerException from the cache.
	 */
	public String findServiceMethodForSendChannel(String sendChannelName) throws ExecutionException {
		Map<String, Object> result = cache.get(sendChannelName);
		
		return (String)result.get(SERVICE_METHOD_COLUMN_NAME);
	}
	
	private Map<String, Object> loadSendChannel(String sendChannelName) {
		
		String columnToSelect_1 = SEND_CHANNEL_COLUMN_NAME;
		String columnToSelect_2 = SERVICE_METHOD_COLUMN_NAME;
		// The parameter name doubles as the column name, giving "where nazwa=:nazwa"; the channel
		// name is bound as a parameter value, not concatenated into the SQL.
		String Parameter_1 = "nazwa";

		SelectQuery query = new SelectQuery();

		query.setQuery(
				"select " + columnToSelect_1 + ", " + columnToSelect_2 
				+ " from " + SEND_CHANNEL_SETTINGS_TABLE
				+ " where " + Parameter_1 + "=:" + Parameter_1);
		
		query.addScalar(columnToSelect_1, SqlTypes.STRING);
		query.addScalar(columnToSelect_2, SqlTypes.STRING);	
		query.addParameter(new ParamValue(Parameter_1, sendChannelName, SqlTypes.STRING));
			
		final QueryExecutor executor = CufComponentFactory.getQueryExecutor();
		final List<Map<String, Object>> list = executor.list(query);
		
		return returnSingleServiceMethod(list, sendChannelName);
	}
	
	/**
	 * An empty result yields an empty map, since a Guava CacheLoader must not return null; when
	 * several rows match, only the first is used.
	 */
	private Map<String, Object> returnSingleServiceMethod(List<Map<String, Object>> list, String sendChannelName){
		if(list.size() == 0) {
			log.error("Service method [{}] is not defined in [{}] table.", sendChannelName, SEND_CHANNEL_SETTINGS_TABLE);
			// the cache loader must not return null
			return Collections.emptyMap();
		}
		
		return list.get(0);
	}

	
}
