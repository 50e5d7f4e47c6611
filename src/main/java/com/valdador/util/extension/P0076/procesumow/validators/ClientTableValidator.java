/*
 * Checks that the cells of one dynamic table on a form are filled in. The constructor turns the
 * flat form variable map into one map per row through DynamicTableFunctions, for the given column
 * IDs. validate then optionally requires a non-empty table and reports each blank cell as a field
 * error with its row index. An optional ClientCompareObject, set before validate, limits the cell
 * check to rows whose value in its column passes compareWith.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientTableValidator {
	
	public static Logger log = Logger.getLogger(ClientTableValidator.class);

	private Map<String, String>  mProcessMap;
	private List<Map<String,String>> processValues;
	private boolean bMayBeEmpty;
	private String sTableId;
	private List<String> aColumnIds;
	private String sErrorMsg;
	private ClientCompareObject compareObject;
	
	public ClientTableValidator(Map<String, String> mProcessMap, boolean bMayBeEmpty, String sTableId, List<String> aColumnIds, String sErrorMsg) {
		this.processValues = convertFromMapStringToListOfMaps(mProcessMap, aColumnIds);
		this.mProcessMap = mProcessMap;
		this.bMayBeEmpty = bMayBeEmpty;
		this.sTableId = sTableId;
		this.aColumnIds =  aColumnIds;
		this.sErrorMsg = sErrorMsg;
		this.compareObject = null;
	}
	
	/**
	 * The compare object must not be null. Its column is appended to the caller's list, which is
	 * held by reference, and rows are rebuilt so they carry that column. From then on, that column
	 * is checked for blank cells too.
	 */
	public void setClientCompareObject(ClientCompareObject clientCompareObject) {
		this.compareObject = clientCompareObject;
		String sCompareObjectId = compareObject.getCompareFieldId();
	    if(!aColumnIds.contains(sCompareObjectId)) {
	    	aColumnIds.add(sCompareObjectId);
			this.processValues = convertFromMapStringToListOfMaps(mProcessMap, aColumnIds);
	    }
	}

	public void validate(ValidationErrors validationErrors) {

		if(!bMayBeEmpty) {
			checkIsEmpty(validationErrors);
		}
		checkFieldsAreSupplement(validationErrors);
	}

	private void checkFieldsAreSupplement(ValidationErrors validationErrors)  {
		// rowNum counts every row, including rows the compare object skips, so the reported index
		// matches the row's position.
		int rowNum=0;
		for (Map<String,String> record : processValues){
			
			boolean validateRecord = checkValidateRecord(record);
			if(validateRecord) {
				validateFields(validationErrors, record, rowNum);
			}
			rowNum++;
		}
	}

	private boolean checkValidateRecord(Map<String,String> record) {
		
		boolean result = false;

		if(compareObject != null) {
			String sValueToCompare = record.get(compareObject.getCompareFieldId());
			boolean compareResult = compareObject.compareWith(sValueToCompare);
			if(compareResult) {
				result = true;
			}
		} else {
			result = true;
		}
		
		return result;
	}

	private void validateFields(ValidationErrors validationErrors, Map<String, String> record, int rowNum) {
	
		for(String columnId : aColumnIds) { 
			String sRecordValue = record.get(columnId);
			// Every row map must hold every listed column, since a missing entry throws
			// NullPointerException here.
			if(sRecordValue.trim().isEmpty()) {
				validationErrors.addVariableSetFieldError(sTableId, rowNum, columnId, sErrorMsg);
			}
		}
	}

	/**
	 * Reads the flat form map rather than the rows, and treats the table as empty only when every
	 * listed column maps to an empty string. The error is added only when none is recorded yet, so
	 * earlier errors suppress it.
	 */
	private void checkIsEmpty(ValidationErrors validationErrors) {
		boolean isEmpty = true;
	
		for(String columnId : aColumnIds) {
			String sValue = mProcessMap.get(columnId);
			if(!sValue.isEmpty()) {
				isEmpty = false;
				break;
			}
		}
	  
		if(isEmpty && !validationErrors.hasErrors()) {
			validationErrors.addGlobalError("Tabela musi zawierać przynajmniej jeden wiersz");
		}
	}
	
	public static List<Map<String,String>> convertFromMapStringToListOfMaps(Map<String, String> contextMap, List<String> columnIds) {

		String[] aColumnIds = new String[columnIds.size()];
		for(int i=0;i<columnIds.size();i++) {
			aColumnIds[i] = columnIds.get(i);
		}
		return convertFromMapStringToListOfMaps(contextMap, aColumnIds);
	}

	public static List<Map<String,String>> convertFromMapStringToListOfMaps(Map<String, String> contextMap,
			String... args) {

		Map<String,Object> objectMap = parseToMapObjectValues(contextMap);
		List<Map<String,String>> result = DynamicTableFunctions.convertFromMapToListOfMaps(objectMap, args);

		return result;
	}
	
	/**
	 * Copies the values because a Map<String, String> is not assignable to the Map<String, Object>
	 * that DynamicTableFunctions takes.
	 */
	public static Map<String, Object> parseToMapObjectValues(Map<String,String> toParse){		

		Map<String, Object> result = new HashMap<String, Object>();
		for(String id : toParse.keySet()){
			result.put(id, toParse.get(id));
		}
		return result;
	}
	
}
