package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.valdador.pwfl.util.extension.P0076.plannedtasks.sax.SaxHandlerMpk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;

/**
 * Klasa realizująca import danych z pliku XML z listą dostępnych MPK'
 */
public class ImportMpk{
	
	private static Logger log = Logger.getLogger(ImportMpk.class);
	
	/**
	 * Metoda realizująca import danych z pliku XML z listą dostępnych MPK'.
	 * 
	 * @param PATH_CSV ścieżka do pliku XML
	 * 
	 * Używa klasy SaxHandlerMpk
	 * @see SaxHandlerMpk
	 */
	public void execute(String PATH_CSV) {
		InputStream in=null;
		
		try{
			File file = new File(PATH_CSV);
			in = new FileInputStream(file);

			// The parser only reads the file. The handler stores each MPK element as it is parsed,
			// so records handled before an error stay stored.
			SAXParserFactory parserFactor = SAXParserFactory.newInstance();
			// wyłączenie encji zewnętrznych
			parserFactor.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Turning off external general and parameter entities stops entity references in the
			// file from pulling in other files or URLs.
			parserFactor.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = parserFactor.newSAXParser();
		
			SaxHandlerMpk handler = new SaxHandlerMpk();
			
			parser.parse(in,handler);

			
		}catch (Exception e) {
			// Any parse or storage failure ends the import here and is logged.
			log.error("Import MPK z pliku " + PATH_CSV + " nie powiódł się: " + e.getMessage(), e);
			return;
		}finally{
			// The stream is closed on every path, including the early return.
			try {
				if(in!=null)in.close();
			} catch (IOException e) {
				log.debug(e.getMessage(), e);
			}
		}
		
	}
}
