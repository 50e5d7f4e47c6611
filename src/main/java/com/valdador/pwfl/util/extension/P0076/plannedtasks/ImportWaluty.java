package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.model.slowniki.Waluta;
import com.valdador.pwfl.util.extension.P0076.plannedtasks.dom.DomTools;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Klasa realizująca import danych z dictionary pod nazwą waluty w plikach XML 
 * dostępna jest jako zadanie zaplanowane
 */
public class ImportWaluty{

	private static Logger log = Logger.getLogger(ImportWaluty.class);
	
	/**
	 * Metoda umieszcza dane z pliku XML z listą walut do dictionary's
	 * @param PATH_CSV = przyjmuje ściezkę do pliku XML
	 */
	public static void execute(String PATH_CSV) {
		
		try {
			Document docFormyPlatnosci = DomTools.makeDocument(PATH_CSV);
			
			// The entity key is a String, and the Kod value is used as that key.
			CustomService<Waluta,String> cs=ServiceFactory.getCustomService(Waluta.class, String.class);
			
			NodeList nodes = docFormyPlatnosci.getElementsByTagName("waluta");
			
			for (int i = 0; i < nodes.getLength(); i++) {
				Node rach = nodes.item(i);

				// Kod and Opis are required. A missing one throws a NullPointerException that
				// stops the rest of the import.
				String Kod = rach.getAttributes().getNamedItem("Kod").getTextContent();
				String Opis = rach.getAttributes().getNamedItem("Opis").getTextContent();
				
				Waluta waluta = new Waluta();
				waluta.setKod(Kod);
				waluta.setOpis(Opis);
				
				// A currency with the same Kod is replaced through update. A new Kod is saved.
				if(cs.get(waluta.getKod())==null){
					log.debug("saving: " + waluta);
					cs.save(waluta);
				}else{
					log.debug("updating: " + waluta);
					cs.update(waluta);
				}
			}
		} catch (Exception e) {
			// A failure is logged at error level, and the method returns normally.
			log.error(e.getMessage(), e);
		}
		
	}
}
