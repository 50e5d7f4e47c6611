/*
 * Copies data from a process's archived documents into a dynamic table held in the process
 * context. A spec of class:index:variable entries, separated by semicolons, names a document
 * class, the index whose value to copy (or the class name when the index is blank) and the process
 * variable to fill. fillInTable normalises and splits the spec, checks each entry against the
 * archive and the context, collects the process documents of the named classes, builds one row per
 * document and merges the converted table into the context map. Any failure on that path is logged
 * and swallowed, and the context is left unchanged. The spec can be passed in directly or built
 * from a database table by getSearchInfoDataFromDBTable.
 */
package com.valdador.pwfl.util.extension.P0076.automatictasks;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
INFO:
	Skrypt służy do dodawania informacji o załącznikach procesu do tabeli dynamicznej procesu.
	Każdy wiersz tabeli odpowiada jednemu dokumentowi procesu.
	
ARGUMENTY WEJŚCIOWE:
	Skrypt przyjmuje poniższe argumenty:
	1) Informacje na temat przeszukiwanych zmiennych
			1) nazwa klasy dokumentów zdefiniowana w archiwum, np. "zdjecie_samochodu",
    		2) nazwę indeksu zdefiniowaną w archiwum, np. "rejestracja"
    			(gdy pusta, zapisywana jest nazwa klasy dokumentów),
    		3) nazwę zmiennej procesu w którym ma zostać zapisania informacja
    			pobrana ze znalezionego dokumentu, np. "rejestracja_samochodu")
    		Informacje te są oddzielone dwukropkiem ":" a każda z nich odpowiada
    		jednej kolumnie docelowej tabeli. Kolejne kolumny rozdzielone są
    		średnikiem ";".
    2) identyfikator procesu
	
PREREQUISITES:
	1) Zmienne procesu podane w argumencie skryptu muszą istnieć w kontekście procesu.
*/

public class AddAttachmentInfoToDynamicTable {

	public static final Logger log = LoggerFactory.getLogger(AddAttachmentInfoToDynamicTable.class);
	
	/**
	 * The services and the finder are fetched once, at class initialisation, and shared by every
	 * call.
	 */
	private static final ProcessService ps = ServiceFactory.getProcessService();	
	private static final DocumentClassService dcs = ServiceFactory.getDocumentClassService();
	private static final DocumentFinder df = FinderFactory.getDocumentFinder();

	public static String SEMICOLON = ";";
	public static String COLON = ":";
	public static String COMMA = ",";

	/**
	 * Only changes the caller's map; nothing is persisted here, so the caller must save the
	 * context.
	 */
	public static void fillInDynamicTable(String searchInfo, String processId, Map<String, Object> processContext) 
	{
		fillInTable(searchInfo, processId, processContext);
	}

	/**
	 * Loads, fills and saves the context. The save runs even when fillInTable failed, because that
	 * method swallows its errors, so the context is then written back unchanged.
	 */
	public static void fillInDynamicTable(String searchInfo, String processId) 
	{
		Map<String, Object> processContext = ps.getProcessContext(processId);
		fillInTable(searchInfo, processId, processContext);
		ps.setProcessContext(processId, processContext);
	}

	/**
	 * Turns every row of the table into one entry, giving for example "foto:rej:nr; foto::typ; ".
	 * The three column names serve both as SELECT columns and as result keys. A null index or the
	 * text "null" becomes empty, so that entry copies the class name. An empty table yields "",
	 * which fillInTable rejects once it finds no documents.
	 */
	public static String getSearchInfoDataFromDBTable(String tableName, String classNameColumnId, String indexNameColumnId, String variableNameColumnId) {
	
		StringBuilder inputData = new StringBuilder();
		
		String query= "select "+ classNameColumnId +", "+indexNameColumnId +", "+variableNameColumnId+ " from " + tableName;
    	
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar(classNameColumnId, StandardBasicTypes.STRING);
		builder.addScalar(indexNameColumnId, StandardBasicTypes.STRING);
		builder.addScalar(variableNameColumnId, StandardBasicTypes.STRING);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String,Object>> results = finder.find(builder);
		
		for (Map<String, Object> resultRow: results) {
		
			String className = (String) resultRow.get(classNameColumnId);
			String indexName = (String) resultRow.get(indexNameColumnId);
			String variableName = (String) resultRow.get(variableNameColumnId);
		   
			indexName = ((indexName != null) && !"null".equals(indexName)) ? indexName : (indexName = "");
			
			inputData.append(className).append(COLON);
			inputData.append(indexName).append(COLON);
			inputData.append(variableName).append(SEMICOLON).append(" ");
		}

		return inputData.toString();
	}

	private static void fillInTable(String searchInfo, String processId, Map<String, Object> processContext) {
		
		try {
			// Unlike String.split, StringUtils.split merges adjacent separators and drops empty
			// tokens, so the trailing ";" left by normalisation creates no empty entry.
			String data = removeWhiteSpacesBetweenSmicolon(searchInfo);
			String[] arrayOfsearchInfo = StringUtils.split(data, SEMICOLON);
			
			log.debug("Walidacja danych wejściowych...");
			// Runs before any document is read, so an unknown class, index or variable stops the
			// run early. Each entry needs three parts and a non-empty last part: String.split
			// drops trailing empty strings, so for "a:b:" reading searchInfo[2] throws.
			validateSearchData(arrayOfsearchInfo, processContext);

			log.debug("Zapisanie danych do struktury...");
			Set<Map<String, String>> searchInfoData = convertDataToSetOfMaps(arrayOfsearchInfo);			
			
			log.debug("Pobranie niepowtarzających się identyfikatorów klas dokumentów...");
			Set<Long> allDocClassesIds = getAllClassesIds(searchInfoData);
			
			log.debug("Pobranie dokumentów procesu...");
			List<WfDocument> processDocuments = getProcessDocumentsByDocClassesIds(allDocClassesIds, processId);

			log.debug("Sprawdzanie liczby znalezionych dokumentów potrzebnych do aktualizacji tabeli...");
			// An empty list throws into the catch below, so nothing is merged.
			validateAmountOfDocuments(processDocuments);
			
			log.debug("Przygotowanie danych do wprowadzenia  do tabeli dynamicznej...");
			Map<String, Object> dataToInsert = prepareDataToInsert(processDocuments, searchInfoData, allDocClassesIds);

			log.debug("Nowe rekordy do wprowadzenia: " + dataToInsert);
			// This is the last step, so a failure anywhere above leaves processContext untouched;
			// keys already present are overwritten.
			processContext.putAll(dataToInsert);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private static void validateAmountOfDocuments(List<WfDocument> processDocuments) throws Exception {

		int amountOfDocuments = processDocuments.size();

		if (amountOfDocuments == 0) {
			throw new IllegalAccessException("Nie znaleziono żadnych dokumentów aby zaktualizować tabelę dynamiczną");
		}
	}

	/**
	 * Rows are built class by class in the order of allDocClassesIds, a HashSet, so the order of
	 * rows across classes is not fixed; within one class they follow the finder's order. columnIds
	 * gathers every variable id used and becomes the column list. Example: spec
	 * "foto:rej:nr;foto::typ" with two foto documents gives two rows, each with nr holding that
	 * document's rej text and typ holding the class name.
	 */
	private static Map<String, Object> prepareDataToInsert(List<WfDocument> processDocuments, Set<Map<String, String>> searchInfoData, Set<Long> allDocClassesIds) {

		List<Map<String, String>> tableMap = new ArrayList<>();
		Set<String> columnIds = new HashSet<>();;

		for (Long docClassId : allDocClassesIds) {

			for (WfDocument document : processDocuments) {

				Long currentDocClassId = document.getDocumentClassId();

				if (docClassId.compareTo(currentDocClassId) == 0) {

					Set<Map<String, String>> docClassData = findDocClassDataById(searchInfoData, currentDocClassId);
					Map<String, String> map = new HashMap<String, String>();
					
					for (Map<String, String> singleSearchData: docClassData) {

						String docIndexName = singleSearchData.get("nazwa_indeksu_w_archiwum");
						String docColumnId = singleSearchData.get("id_zmiennej_procesu");
						
						if (!StringUtils.isBlank(docIndexName)) {
						
							IndexInfo index = document.getIndexByName(docIndexName);
							// A document without the index, or an index whose text form is null,
							// gets "", so each row has a value for every column of its class.
							String value = index == null ? "" : StringUtils.defaultString(IndexInfo.toText(index.getValue()));
							map.put(docColumnId, semicolonToComma(value));

						} else {
							
							map.put(docColumnId, dcs.get(currentDocClassId).getName());
						}
						
						columnIds.add(docColumnId);
					}

					tableMap.add(map);
				}
			}
		}

		String[] colIDs = columnIds.toArray(new String[columnIds.size()]);
		Map<String,Object> table = DynamicTableFunctions.convertFromListOfMapsToMap(tableMap, colIDs);
		return table;
	}

	/**
	 * Resolves each entry's class name to an id again and keeps the index name and variable id of
	 * the entries whose id matches the document's class.
	 */
	private static Set<Map<String,String>> findDocClassDataById(Set<Map<String,String>> searchInfoData, Long currentDocClassId) {

		Set<Map<String,String>> docClassData = new HashSet<>();

		for (Map<String, String> singleSearchData: searchInfoData) {

			Map<String, String> map = new HashMap<String,String>();
			
			String docClassName = singleSearchData.get("nazwa_klasy_dokumentow");
			String docIndexName = singleSearchData.get("nazwa_indeksu_w_archiwum");
			String docColumnId = singleSearchData.get("id_zmiennej_procesu");
			
			Long docClassId = dcs.getDocumentClass(docClassName).getId();
		
			if (currentDocClassId.compareTo(docClassId) == 0) {

				map.put("nazwa_indeksu_w_archiwum", docIndexName);
				map.put("id_zmiennej_procesu", docColumnId);
				docClassData.add(map);
			}
		}

		return docClassData;
	}

	/**
	 * Maps in a HashSet compare by content, so two identical entries collapse into one and yield a
	 * single column.
	 */
	private static Set<Map<String, String>> convertDataToSetOfMaps(String[] arrayOfsearchInfo) {

		Set<Map<String, String>> data = new HashSet<Map<String, String>>();

		for (String singleSearchInfo : arrayOfsearchInfo) {

			String[] searchInfo = singleSearchInfo.split(COLON);

			String docClassName = searchInfo[0];
			String docIndexName = searchInfo[1];
			String docColumnId = searchInfo[2];

			Map<String, String> map = new HashMap<String,String>();
			map.put("nazwa_klasy_dokumentow", docClassName);
			map.put("nazwa_indeksu_w_archiwum", docIndexName);
			map.put("id_zmiennej_procesu", docColumnId);
			
			data.add(map);			
		}

		return data;
	}

	private static List<WfDocument> getProcessDocumentsByDocClassesIds(Set<Long> allDocClassesIds, String processId) {

		List<WfDocument> documents = new ArrayList<>();
		List<WfDocument> processDocuments = df.getDocumentsFromProcess(processId, "documentClass");

		for (WfDocument processDocument : processDocuments) {

			Long currentClassId = processDocument.getDocumentClassId();
			if (allDocClassesIds.contains(currentClassId)) {
				documents.add(processDocument);
			}
		}

		return documents;
	}

	/**
	 * Relies on validateSearchData having confirmed each class name, so getId is never called on a
	 * null class; a class named by several entries is stored once.
	 */
	private static Set<Long> getAllClassesIds(Set<Map<String, String>> searchInfoData) {

		Set<Long> docClassesIds = new HashSet<>();

		for (Map<String, String>  singleSearchInfo : searchInfoData) {

			String docClassName = singleSearchInfo.get( "nazwa_klasy_dokumentow");

			docClassesIds.add(dcs.getDocumentClass(docClassName).getId());
		}

		return docClassesIds;
	}

	private static void validateSearchData(String[] arrayOfsearchInfo, Map<String, Object> context) throws Exception {

		for (String singleSearchInfo : arrayOfsearchInfo) {

			String[] searchInfo = singleSearchInfo.split(COLON);
			
			checkDocClasses(searchInfo[0]);

			// A blank index means the entry copies the class name, so there is no index to check.
			if (!StringUtils.isBlank(searchInfo[1])) {
				checkDocIndex(searchInfo[0], searchInfo[1]);
			}

			checkColumnIds(searchInfo[2], context);
		}

	}

	private static void checkDocClasses(String docClassName) throws Exception {

		DocumentClass docClass = dcs.getDocumentClass(docClassName);

		if (docClass == null) {
			throw new IllegalArgumentException("Nie znaleziono klasy dokumentów o nazwie " + docClassName);
		};
	}

	private static void checkDocIndex(String docClassName, String indexName) throws Exception {
		
		boolean containsIndex = false;
		DocumentClass docClass = dcs.getDocumentClass(docClassName, "indexes");
		Set<DocumentClassIndex> indexes = docClass.getIndexes();
	
		for (DocumentClassIndex index : indexes) {
			
			// StringUtils.equals matches case-sensitively and accepts nulls.
			if (StringUtils.equals(index.getName(), indexName)) {
				containsIndex = true;
			}
		}

		if (!containsIndex) {

			throw new IllegalArgumentException("Nie znaleziono indeksu o nazwie " + indexName + " w klasie dokumentów " + docClassName);
		}
	}

	private static void checkColumnIds(String columnId, Map<String, Object> context) throws Exception {

		// containsKey suffices, so a variable present with a null value passes.
		if (!context.containsKey(columnId)) {
			throw new IllegalArgumentException("Nie znaleziono zmiennej " + columnId + " w ProcessContext");
		};
	}

	/**
	 * Trims every part of every entry and rejoins them with the same separators. Trace:
	 * "foto:rej:nr; foto::typ; " splits into "foto:rej:nr", " foto::typ" and " ", which builds
	 * "foto:rej:nr;foto::typ;;"; the final deleteCharAt leaves "foto:rej:nr;foto::typ;".
	 */
	private static String removeWhiteSpacesBetweenSmicolon(String inputText) {

		StringBuilder outputText = new StringBuilder();
		String[] separatedTextBySemicolon = inputText.split(SEMICOLON);

		for (int i = 0; i < separatedTextBySemicolon.length; i++) {

			String[] separatedTextByColon = separatedTextBySemicolon[i].split(COLON);

			for (int j = 0; j < separatedTextByColon.length; j++) {

				outputText.append(separatedTextByColon[j].trim()).append(COLON);
			}

			// Drops the colon added after the last part before closing the entry with a semicolon.
			outputText.deleteCharAt(outputText.length() - 1).append(SEMICOLON);
		}
		outputText.deleteCharAt(outputText.length() - 1);

		return outputText.toString();
	}

	/**
	 * Applied to each copied index value, so "a;b" is stored as "a,b".
	 */
	private static String semicolonToComma(String inputText) {

		// replaceAll takes a regex; ";" has no special meaning there, so the replacement is
		// literal.
		return inputText.replaceAll(SEMICOLON, COMMA);
	}

}
