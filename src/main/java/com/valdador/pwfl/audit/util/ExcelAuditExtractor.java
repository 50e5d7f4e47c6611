/*
 * Builds an Excel sheet from the audit list and writes it to the configured output stream. extract
 * makes the workbook and sheet, addHeaders fills row 0, and fillSheet adds one row per audit. The
 * shared fields act as a cursor: rowNum and colNum give the next position, and xlsRow and cell
 * hold the row and cell just created.
 */
package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.ExportConfig;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class ExcelAuditExtractor extends AuditExtractor {

	private List<Audit> audits;
	private OutputStream outputStream;

	private HSSFWorkbook wb;
	private HSSFSheet sheet;
	private HSSFRow xlsRow;
	private HSSFCell cell;
	private int rowNum;
	private int colNum;
	private SimpleDateFormat sdf;

	public ExcelAuditExtractor(ExportConfig config) {
		super(config);
		this.audits = config.getAudits();
		this.outputStream = config.getOutputStream();
		// The header row never resets colNum, so it starts at column 0 only because of this
		// initial value.
		rowNum = 0;
		colNum = 0;
	}

	@Override
	public void extract() throws Exception {
		wb = new HSSFWorkbook();
		sheet = wb.createSheet(getTextTranslation("Elementy_audytowe_systemu_Plus_Workflow"));
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		addHeaders();
		fillSheet();
		// The workbook is built fully in memory and written only at the end; this method leaves
		// the stream open.
		wb.write(outputStream);
	}

	private void addHeaders() {
		PdfTableHeaders[] pdfTableHeaders = PdfTableHeaders.values();

		HSSFCellStyle headerStyle = wb.createCellStyle();
		// fill pattern and background palette index for the header row
		headerStyle.setFillPattern((short) 2);
		headerStyle.setFillBackgroundColor((short) 54);
		HSSFFont bold = wb.createFont();
		bold.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		bold.setColor(HSSFColor.WHITE.index);
		headerStyle.setFont(bold);

		// The header takes row 0, and the leading "Lp." cell adds an ordinal column that
		// PdfTableHeaders lacks, giving 1 + 5 = 6 columns.
		xlsRow = sheet.createRow(rowNum++);
		addStyledCell("Lp.", headerStyle);

		for (int i = 0; i < pdfTableHeaders.length; i++) {
			addStyledCell(getTextTranslation(pdfTableHeaders[i].toString()), headerStyle);
		}
	}

	private void fillSheet() {
		// One red style for all failed audits: a workbook holds at most 4000 styles.
		HSSFCellStyle errorStyle = wb.createCellStyle();
		HSSFFont redFont = wb.createFont();
		redFont.setColor(HSSFColor.RED.index);
		errorStyle.setFont(redFont);

		for (Audit audit : audits) {
			xlsRow = sheet.createRow(rowNum++);
			// Each audit's cells must start again at column 0.
			colNum = 0;
			// Successful and failed audits get the same six values; only failed ones use the red
			// style.
			if (audit.isAuditSuccess()) {
				// createRow already advanced rowNum, so rowNum - 1 is this row's index: the first
				// audit lands in row 1 and shows ordinal 1.
				addCell(String.valueOf(rowNum - 1));
				addCell(audit.getUserId());
				addCell(getAuditTypeTranslation(audit.getAuditType()));
				addCell(sdf.format(new Date(audit.getAuditStarted())));
				addCell(sdf.format(new Date(audit.getAuditStopped())));
				addCell(AuditTools.getDurationValue(audit.getAuditDuration()));
			} else {
				addStyledCell(String.valueOf(rowNum - 1), errorStyle);
				addStyledCell(audit.getUserId(), errorStyle);
				addStyledCell(getAuditTypeTranslation(audit.getAuditType()), errorStyle);
				addStyledCell(sdf.format(new Date(audit.getAuditStarted())), errorStyle);
				addStyledCell(sdf.format(new Date(audit.getAuditStopped())), errorStyle);
				addStyledCell(AuditTools.getDurationValue(audit.getAuditDuration()), errorStyle);
			}
		}
	}

	private void addCell(String cellValue) {
		cell = xlsRow.createCell(colNum++);
		cell.setCellValue(new HSSFRichTextString(cellValue));
	}

	/**
	 * This works only because addCell leaves the new cell in the cell field, so the style lands on
	 * the cell just created.
	 */
	private void addStyledCell(String cellValue, HSSFCellStyle cellStyle) {
		addCell(cellValue);
		cell.setCellStyle(cellStyle);
	}

}
