package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.P0076.Z;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Walidacja tabeli dekretacji na podstawie wybranych kolumn, dla których następuje sprawdzenie czy jedna z dwóch wartości w danym wierszu jest uzupełniona.", parameters = {
	"Kolumna: rodzaj kosztu",
	"Kolumna: nr zamówienia",
	"Typ faktury"
})
public class CheckChoosenDecreeValues implements CustomValdadorFormValidator {
	private static final Logger log = LoggerFactory.getLogger(CheckChoosenDecreeValues.class);
	
	private static final String NOT_EMPTY_CELLS_ERROR = "Tylko jedna z dwóch komórek kolumny [%s] lub [%s] dla wiersza nr [%d] może być uzupełniona.";
	private static final String EMPTY_CELLS_ERROR = "Uzupełnij jedną z dwóch pustych komórek dla wiersza nr [%d] i kolumny [%s] lub [%s]";
	
	// Errors are attached to this table id, whatever table the column ids were taken from.
	private static final String TABLE_ID = "invoice_data_table2";
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		log.debug("*** CheckChoosenDecreeValues ***");
		String[] columnIds = new String[] {
				// id kolumn uczestniczących w walidacji
				parameters[0].getId(),
				parameters[1].getId()				
		};
		String[] columnNames = new String[] {
				// nazwy kolumn uczestniczących w walidacji
				"Rodzaj kosztu",
				"Nr zamówienia"
		};
		// wybrany typ faktury
		String invoiceType = parameters[2].getValue();
		// identyfikator kolumn w danej tabeli
		String[] tableColumnIds = getColumnIdsByInvoiceType(invoiceType);
		
		// Types other than Z5 have no decree table, so the form gets a global error instead of row
		// checks.
		if(tableColumnIds==null) {
			// nie znaleziono kolumn tabeli dla wybranego typu faktury
			errors.addGlobalError("Nie znaleziono identyfikatorów kolumn tabeli dla faktury typu "+invoiceType);
		} else {
			// dane procesu
			Map<String, String> formData = form.getVariables();
			// przetwarzanie danych na fragment listy - lista, która zawiera wybrane kolumny tabeli z każdego wiersza
			List<Map<String,String>> processValues = convertFromMapStringToListOfMaps(formData, tableColumnIds);
			// właściwa walidacja
			validateCells(processValues, errors, columnIds, columnNames);
		}
	}
	
	/**
	 * Zwrócenie identyfikatorów kolumn tabeli dla podanego typu faktury 
	 * @param String invoiceType - typ faktury
	 * @return String[] - identyfikatory komórek tabeli dla podanego typu faktury
	 */
	private String[] getColumnIdsByInvoiceType(String invoiceType) {
		switch (invoiceType) {
			// Magazynowe
			case "Z5":
				return Z.idsTabelaDekretacjiMagazynowe;
				// pozostale typy faktur nie wykorzystują tabel dekretacji
			case "Z4":
			case "Z0":
			case "Z1":
			case "Z2":
			case "Z3":
			default:
				break; }
		return null;
	}
	
	/**
	 * Walidacja bezpośrednio komórek dynamicznej tabeli
	 * @param List<Map<String,String>> processValues - lista, która zawiera wybrane kolumny tabeli z każdego wiersza
	 * @param ValidationErrors validationErrors - obiekt, do którego dodawane są błędy walidacji
	 * @param String[] columnIds - identyfikatory dwóch kolumn tabeli do walidacji
	 * @param String[] columnNames - nazwy dwóch kolumn tabeli do walidacji
	 */
	public static void validateCells(List<Map<String,String>> processValues, ValidationErrors validationErrors, String[] columnIds, String[] columnNames) {
		int rowNum = 0;
		for(Map<String,String> record : processValues) {
			// wartości komórek
			String cell1 = record.get(columnIds[0]);
			String cell2 = record.get(columnIds[1]);
			// A row with no value for either column throws NullPointerException at trim.
			if(cell1.trim().isEmpty() && cell2.trim().isEmpty()) {
				// jesli obie komorki sa puste dodaj blad walidacji
				String messageType1 = String.format(EMPTY_CELLS_ERROR, rowNum+1, columnNames[0], columnNames[1]);
				// The first column gets an empty message to mark it, and the text is shown once on
				// the second column.
				validationErrors.addVariableSetFieldError(TABLE_ID, rowNum, columnIds[0], "");
				validationErrors.addVariableSetFieldError(TABLE_ID, rowNum, columnIds[1], messageType1);
			} else if (!cell1.trim().isEmpty() && !cell2.trim().isEmpty()) {
				// jesli obie komorki sa uzupelnione dodaj blad walidacji
				String messageType2 = String.format(NOT_EMPTY_CELLS_ERROR, columnNames[0], columnNames[1], rowNum+1);
				validationErrors.addVariableSetFieldError(TABLE_ID, rowNum, columnIds[0], "");
				validationErrors.addVariableSetFieldError(TABLE_ID, rowNum, columnIds[1], messageType2);
			}
			rowNum++;
		}
	}
	
	/**
	 * Metoda konwertująca procesowa przestrzeń danych do listy, która zawiera konkretne kolumny każdego wiersza.
	 * Kolumny zostaną wybrane na podstawie podanych argumentow.
	 * @param Map<String, String> contextMap - obiekt zawierający dane procesu
	 * @param String... args - identyfikatory wybranych elementów tabeli
	 */
	public static List<Map<String, String>> convertFromMapStringToListOfMaps(Map<String, String> contextMap, String... args) {
		Map<String, Object> objectMap = parseToMapObjectValues(contextMap);
		List<Map<String, String>> result = DynamicTableFunctions.convertFromMapToListOfMaps(objectMap, args);
		return result;
	}
	
	/**
	 * Metoda konwertująca Map<String, String> na Map<String, Object>
	 * wykorzystywana w convertFromMapStringToListOfMaps
	 */
	public static Map<String, Object> parseToMapObjectValues(Map<String, String> toParse) {
		Map<String, Object> result = new HashMap<String, Object>();
		for(String id : toParse.keySet()) {
			result.put(id, toParse.get(id));
		}
		return result;
	}
}
