/*
 * Reads a tax list from an XML file and stores it through the podatekService bean. Each podatek
 * element becomes a Podatek built from its Kod, Opis and Stawka attributes, which is then saved as
 * new or updated. Any exception ends the import and is only logged.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.model.Podatek;
import com.valdador.pwfl.util.extension.P0076.plannedtasks.dom.DomTools;
import com.valdador.pwfl.util.extension.P0076.services.PodatekService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Klasa realizująca import danych z pliku XML z listą podatków
 */
public class ImportPodatek{
	
	private static final Logger log = LoggerFactory.getLogger(ImportPodatek.class);

	/**
	 * Metoda przyjmuje ścieżkę do pliku XML z listą podatków
	 * @param PATH__PODATEK
	 */
	public static void execute(String PATH__PODATEK) {
		try {

			Document document= DomTools.makeDocument(PATH__PODATEK);
			PodatekService rs = (PodatekService)SpringContext.getBean("podatekService");

			NodeList nodes = document.getElementsByTagName("podatek");
			
			// Elements are handled in document order. If an attribute is absent, getNamedItem
			// returns null, and the resulting NullPointerException stops the loop at that element.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node podatekNode = nodes.item(i);

				String kod = podatekNode.getAttributes().getNamedItem("Kod").getTextContent();
				String opis = podatekNode.getAttributes().getNamedItem("Opis").getTextContent();
				String stawka = podatekNode.getAttributes().getNamedItem("Stawka").getTextContent();
				
				Podatek podatek = new Podatek();
				podatek.setKod(kod);
				podatek.setOpis(opis);
				podatek.setStawka(stawka);

				log.debug(podatek.toString());
				
				// The lookup matches on all three fields, so an entry whose Stawka changed under
				// the same Kod finds no match and is saved as a new record.
				if (rs.get(podatek.getKod(), podatek.getOpis(), podatek.getStawka())==null){
					log.debug("saving: {}", podatek.getKod());
					rs.save(podatek);
				}else{
					log.debug("updating: {}", podatek.getKod());
					rs.update(podatek);
				}
			}
		
		} catch (Exception e) {
			// A failure is logged at error level, and the method returns normally.
			log.error("Import podatkow nie powiodl sie: " + PATH__PODATEK, e);
		}
		
	}
}
