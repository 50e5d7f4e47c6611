/*
 * Fills still-empty index values of archived documents in one document class from invoice and
 * transport data. updateIndexes first loads the class and resolves its id and the key index id
 * into instance fields. For each key it then searches documents whose key index matches the key,
 * as converted by getKeyByType, and saves each document after asking the subclass for every
 * configured index value. Subclasses supply the per-index mapping and the related customer ids.
 * Protected helpers join delimited values and collect customer names, NIPs or addresses from a
 * register.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DocumentIndexUpdater {

	public final static Logger log = LoggerFactory.getLogger(DocumentIndexUpdater.class);

	private String className;
	/**
	 * Set by findArchiveDocumentSettings at the start of each updateIndexes call; null before the
	 * first call.
	 */
	private Long classId;

	private String keyName;
	/**
	 * Id of the index whose name equals keyName, resolved by setDocumentKey; it is used both to
	 * filter the search and to read each found document's key value.
	 */
	private Long keyId;

	/**
	 * Names of the indexes to fill, in fill order. Each name must exist in the class, or
	 * getIndexByIndexName throws during the search.
	 */
	private String[] indexesNames;

	public DocumentIndexUpdater(String className, String keyName, String[] indexesNames) {
		this.className = className;
		this.keyName = keyName;
		this.indexesNames = indexesNames;
	}

	public void updateIndexes(String key, Invoice invoice, Transport transport,
			Map<String, Customer> customerRegister) throws Exception {
		// Wraps the key in a one-element set, so one key follows the same path as many.
		updateIndexes(Collections.singleton(key), invoice, transport, customerRegister);
	}

	public void updateIndexes(Set<String> keys, Invoice invoice, Transport transport,
			Map<String, Customer> customersRegister) throws Exception {
		// Runs before any search, because findArchiveDocuments and setDocumentIndexes read classId
		// and keyId from it. A missing class or key index aborts the whole call.
		findArchiveDocumentSettings();
		for (String selectedKey : keys) {
			List<WfDocument> documentsToUpdate = findArchiveDocuments(selectedKey);
			if (documentsToUpdate != null) {

				// Computed once per key and shared by every document found for that key; transport
				// must be non-null here.
				Set<String> relatedCustomersIdsFromTransport = findRelatedCustomersIdsFromTransport(selectedKey, transport.getPozycje());
				for (WfDocument documentToUpdate : documentsToUpdate) {
					if (documentsToUpdate != null) {
						setDocumentIndexes(documentToUpdate, invoice, transport, customersRegister,
								relatedCustomersIdsFromTransport);
						log.debug("Zaktualizowano indeksy [{} : {}] dla klasy dokumentów [{}]. ",
								new Object[] {getKeyName(), selectedKey, getClassName()});
					}
				}
			}
		}
	}

	/**
	 * Loads the class with its indexes, stores its id, then resolves keyId; either lookup failing
	 * throws IllegalStateException.
	 */
	private void findArchiveDocumentSettings() throws Exception {
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

		DocumentClass documentClass = documentClassService.getDocumentClass(getClassName(), new String[] {"indexes"});
		if (documentClass == null) {
			throw new IllegalStateException("Document class [" + getClassName() + "] can't be found.");
		} else {
			setClassId(documentClass.getId());
			setDocumentKey(documentClass.getIndexes());
		}
	}

	/**
	 * Fetches the class again on each call, so the search performs one class lookup per configured
	 * index name. The match is exact and case-sensitive, and the first matching index is returned.
	 */
	private DocumentClassIndex getIndexByIndexName(String indexName) throws Exception {
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

		DocumentClass documentClass = documentClassService.getDocumentClass(getClassName(), new String[] {"indexes"});
		if (documentClass == null) {
			throw new IllegalStateException("Document class [" + getClassName() + "] can't be found.");
		} else {
			Set<DocumentClassIndex> indexes = documentClass.getIndexes();
			for (DocumentClassIndex index : indexes) {
				if (index.getName().equals(indexName)) {
					return index;
				}
			}
		}
		throw new IllegalStateException("Key index [" + indexName + "] for archived invoice can't be found.");
	}

	private List<WfDocument> findArchiveDocuments(String key) throws Exception {

		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();

		List<IndexFilter> filters = new ArrayList<>();
		// The key is not used raw: getKeyByType may strip leading zeros and add a prefix before it
		// is compared with the key index.
		filters.add(new SimpleIndexFilter(getKeyId(), getKeyByType(key, getKeyName())));
		for (String indexName : indexesNames) {
			DocumentClassIndex index = getIndexByIndexName(indexName);
			// used to ignore documents which already have indexes values
			// set
			filters.add(new SimpleIndexFilter(index.getId(), null, FilterOperator.ISNULL));
		}

		CountedResult<WfDocument> resultData = documentFinder.findByIndexes(getClassId(), filters, null, null, null,
				new String[0]);
		// The list may be null, which updateIndexes checks before iterating.
		List<WfDocument> result = resultData.getData();
		return result;
	}

	/**
	 * Strips leading zeros only for the three known key names, compared case-insensitively, and
	 * then prefixes them. Example: "000123" with "Nr dokumentu CMR" gives "CMR123". Any other key
	 * name returns the key unchanged, leading zeros included.
	 */
	private Object getKeyByType(String key, String keyName) {
		Object newKey = removeAllFirstOccuredChars(key, '0');

		if (StringUtils.equalsIgnoreCase(keyName, "Nr dokumentu CMR")) {
			return newKey = "CMR" + newKey;
		} else if (StringUtils.equalsIgnoreCase(keyName, "Nr dokumentu BL")) {
			return newKey = "BL" + newKey;
		} else if (StringUtils.equalsIgnoreCase(keyName, "Nr dokumentu - zlecenia")) {
			return newKey = "TR" + newKey;
		} else {
			return key;
		}

	}

	/**
	 * Each step drops one more leading character. For "00120": i=0 gives "0120", i=1 gives "120",
	 * and i=2 stops at '1'. An all-zero "000" becomes "", and an empty string is returned as is.
	 */
	private static String removeAllFirstOccuredChars(String value, char charToRemove) {
		String newValue = value; // default return is the same input string
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length && chars[i] == charToRemove; i++) {
			newValue = value.substring(i + 1);
		}
		return newValue;
	}

	/**
	 * Takes the first index in set order whose name equals keyName exactly.
	 */
	private void setDocumentKey(Set<DocumentClassIndex> indexes) throws Exception {
		for (DocumentClassIndex index : indexes) {
			if (index.getName().equals(getKeyName())) {
				setKeyId(index.getId());
				return;
			}
		}
		throw new IllegalStateException("Key index [" + getKeyName() + "] for archived invoice can't be found.");
	}

	/**
	 * Fills every configured index, then saves the document once, even when all indexes were
	 * skipped.
	 */
	private void setDocumentIndexes(WfDocument document, Invoice invoice, Transport transport,
			Map<String, Customer> customerRegister, Set<String> customersIdsRelatedToDocument)
			throws Exception {

		DocumentService documentService = ServiceFactory.getDocumentService();
		// Read by index id and cast, so a non-String key value throws ClassCastException, which is
		// not caught below.
		String documentKeyIndexValue = (String) document.getIndexValue(keyId);
		Object mappingResult;
		for (String indexName : indexesNames) {
			try {
				log.debug(indexName);
				Object currentValue = document.getIndexValue(indexName);
				mappingResult = mapRelevantIndex(indexName, documentKeyIndexValue, invoice, transport, currentValue,
						customerRegister, customersIdsRelatedToDocument);
			} catch (NullPointerException npe) {
				log.error("Relevant index name [{}] can't be found.", indexName, npe);
				continue;
			} catch (IllegalArgumentException iae) {
				log.error("Relevant index name [{}] can't be found.", indexName, iae);
				continue;
			}
			document.setIndexValue(indexName, mappingResult);
		}
		documentService.updateDocument(document);
	}

	/**
	 * Returns the value to store for indexName; key is the document's key index value. Throwing
	 * IllegalArgumentException skips the index instead of failing the document.
	 */
	protected abstract Object mapRelevantIndex(String indexName, String key, Invoice invoice,
			Transport transport, Object currentValue,
			Map<String, Customer> customerRegister, Set<String> customersIdsRelatedToDocument) throws Exception;

	protected abstract Set<String> findRelatedCustomersIdsFromTransport(String key, List<TransportPozycja> pozycje) throws Exception;

	/**
	 * A blank current value yields just the joined new values. Otherwise the current value comes
	 * first. Example: "A" with {"B","C"} and ',' gives "A,B,C" in the set's iteration order.
	 * Duplicates are not removed, so "A" with {"A"} gives "A,A".
	 */
	protected String mergeValues(String currentValue, Set<String> newValues, char delimiter) {
		if (StringUtils.isBlank(currentValue)) {
			return StringUtils.join(newValues, delimiter);
		} else {
			List<String> newValuesList = new ArrayList<String>();
			newValuesList.add(currentValue);
			newValuesList.addAll(newValues);
			return StringUtils.join(newValuesList, delimiter);
		}
	}

	protected String mergeValues(Set<String> newValues, char delimiter) {
		return mergeValues(null, newValues, delimiter);
	}

	protected String mergeValues(String currentValue, String newValue, char delimiter) {
		return mergeValues(currentValue, Collections.singleton(newValue), delimiter);
	}

	protected String mergeValues(String newValue, char delimiter) {
		return mergeValues(null, Collections.singleton(newValue), delimiter);
	}

	/**
	 * Ids absent from the register are skipped. An empty result is replaced by the immutable
	 * Collections.emptySet, so callers must not add to it. The same rule holds for
	 * findCustomersNips and findCustomersAddress.
	 */
	protected Set<String> findCustomersNames(Set<String> customersIds, Map<String, Customer> customerRegister) {
		Set<String> customersNames = new HashSet<>();
		for (String customerId : customersIds) {
			Customer customer = customerRegister.get(customerId);
			if (customer == null) {
				continue;
			} else {
				customersNames.add(customer.getName());
			}
		}
		// if no customers names then empty Set
		if (customersNames.size() < 1) {
			customersNames = Collections.emptySet();
		}
		return customersNames;
	}

	protected Set<String> findCustomersNips(Set<String> customersIds, Map<String, Customer> customerRegister) {
		Set<String> customersNips = new HashSet<>();
		for (String customerId : customersIds) {
			Customer customer = customerRegister.get(customerId);
			if (customer == null) {
				continue;
			} else {
				customersNips.add(customer.getNip());
			}
		}
		// if no customers NIPs then empty Set
		if (customersNips.size() < 1) {
			customersNips = Collections.emptySet();
		}
		return customersNips;
	}

	protected Set<String> findCustomersAddress(Set<String> customersIds, Map<String, Customer> customerRegister) {
		Set<String> customersAddress = new HashSet<>();
		for (String customerId : customersIds) {
			Customer customer = customerRegister.get(customerId);
			if (customer == null) {
				continue;
			} else {
				// Format is "zipcode town, street", e.g. "12-345 X, Y"; null parts appear as
				// "null" through string concatenation.
				String singleAddress = customer.getZipcode() + " " + customer.getTown() + ", " + customer.getStreet();
				customersAddress.add(singleAddress);
			}
		}
		// if no customers addresses then empty Set
		if (customersAddress.size() < 1) {
			customersAddress = Collections.emptySet();
		}
		return customersAddress;
	}

	public Long getClassId() {
		return classId;
	}

	public void setClassId(Long classId) {
		this.classId = classId;
	}

	public Long getKeyId() {
		return keyId;
	}

	public void setKeyId(Long keyId) {
		this.keyId = keyId;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

}
