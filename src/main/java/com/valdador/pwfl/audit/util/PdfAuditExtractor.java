/*
 * Writes an A4 PDF report of audits to the configured output stream. extract creates the document
 * and writer, and initPdf opens the document and adds the title. A positive count adds a total
 * line and a five-column table; otherwise a single "no audits" message follows. The count comes
 * from the config, while the table rows come from the audit list. The font and cell fields are
 * shared between steps, and close must run afterwards to finish the document.
 */
package com.valdador.pwfl.audit.util;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.ExportConfig;

import java.awt.Color;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PdfAuditExtractor extends AuditExtractor {

	private List<Audit> audits;
	/**
	 * This value is read from the config rather than taken from audits. It is used both for the
	 * printed total and for choosing between the table and the no-audits text.
	 */
	private long count;
	private OutputStream outputStream;

	private String title;
	private Document document;
	private PdfWriter writer;
	private BaseFont baseFont;
	private Font font;
	private Paragraph paragraph;
	private Table table;
	private Cell cell;
	private SimpleDateFormat sdf;

	public PdfAuditExtractor(ExportConfig config) {
		super(config);
		this.audits = config.getAudits();
		this.count = config.getCount();
		this.outputStream = config.getOutputStream();
	}

	/**
	 * The null checks let this run even if extract failed before creating the document or writer.
	 * The document is closed before the writer.
	 */
	@Override
	public void close() {
		if (document != null)
			document.close();
		if (writer != null)
			writer.close();
	}

	@Override
	public void extract() throws Exception {
		document = new Document(PageSize.A4, 50F, 50F, 50F, 50F);
		writer = PdfWriter.getInstance(document, outputStream);
		// Cp1250 lets the translated texts use Central European letters, and the final argument is
		// the embedding flag.
		baseFont = BaseFont.createFont("Helvetica", "Cp1250", true);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		title = getTextTranslation("Elementy_audytowe_systemu_Plus_Workflow");
		initPdf();
		if (count > 0) {
			addAllAuditsInfo();
			addTable();
		} else
			addNoAuditText();
	}

	private void initPdf() throws Exception {
		document.open();
		document.addAuthor("Plus Workflow");
		document.addTitle(title);
		document.addCreationDate();

		font = new Font(baseFont, 20f, Font.BOLD, new Color(0, 0, 153));
		paragraph = new Paragraph(title, font);
		paragraph.setAlignment(Paragraph.ALIGN_CENTER);
		paragraph.setSpacingAfter(30f);
		document.add(paragraph);
	}

	private void addAllAuditsInfo() throws Exception {
		font = new Font(baseFont, 12f, Font.NORMAL, new Color(0, 0, 0));
		paragraph = new Paragraph(getTextTranslation("Ilosc_audytow") + ": " + count, font);
		paragraph.setAlignment(Paragraph.ALIGN_LEFT);
		paragraph.setSpacingAfter(20f);
		document.add(paragraph);
	}

	private void addNoAuditText() throws Exception {
		font = new Font(baseFont, 20f, Font.BOLD, new Color(0, 0, 0));
		paragraph = new Paragraph(getTextTranslation("Brak_audytow"), font);
		paragraph.setAlignment(Paragraph.ALIGN_CENTER);
		document.add(paragraph);
	}

	private void addTable() throws Exception {
		setTableHeaders();
		fillTable();
		document.add(table);
	}

	private void setTableHeaders() throws Exception {
		PdfTableHeaders[] pdfTableHeaders = PdfTableHeaders.values();

		// There is one column per PdfTableHeaders value and no ordinal column, unlike the Excel
		// export. Each audit must therefore add exactly five cells to keep rows aligned.
		table = new Table(pdfTableHeaders.length);
		table.setBorderWidth(1f);
		table.setWidth(100f);
		table.setBorderColor(new Color(0, 0, 0));
		table.setAlignment(Table.ALIGN_CENTER);
		table.setPadding(4f);
		// This keeps a row from being split across two pages.
		table.setCellsFitPage(true);

		font = new Font(baseFont, 12f, Font.NORMAL, new Color(255, 255, 255));

		for (int i = 0; i < pdfTableHeaders.length; i++) {
			cell = new Cell(new Phrase(getTextTranslation(pdfTableHeaders[i].toString()), font));
			cell.setHeader(true);
			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			cell.setBackgroundColor(new Color(0, 0, 153));
			table.addCell(cell);
		}
		// The cells added so far become the table header, which is repeated on each page the table
		// spans.
		table.endHeaders();
	}

	private void fillTable() throws Exception {

		for (Audit audit : audits) {
			// Every addCell call below reads the font chosen here, so it must be set first: black
			// for successful audits, red for failed ones.
			if (audit.isAuditSuccess())
				font = new Font(baseFont, 10f, Font.NORMAL, new Color(0, 0, 0));
			else
				font = new Font(baseFont, 10f, Font.NORMAL, new Color(255, 0, 0));

			addCell(audit.getUserId());
			addCell(getAuditTypeTranslation(audit.getAuditType()));
			addCell(sdf.format(new Date(audit.getAuditStarted())));
			addCell(sdf.format(new Date(audit.getAuditStopped())));
			addCell(AuditTools.getDurationValue(audit.getAuditDuration()));
		}
	}

	/**
	 * The cell takes whatever font is currently in the font field, which fillTable sets per audit.
	 */
	private void addCell(String cellValue) throws Exception {
		cell = new Cell(new Phrase(cellValue, font));
		cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
		table.addCell(cell);
	}

}
