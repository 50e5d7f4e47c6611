package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.model.slowniki.WarunekPlatnosci;
import com.valdador.pwfl.util.extension.P0076.plannedtasks.dom.DomTools;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Klasa realizująca import danych z dictionary o nazwie warunków płatności 
 * dostępna jest jako zadanie zaplanowane
 */
public class ImportWarunkiPlatnosci{
	
	private static Logger log = Logger.getLogger(ImportWarunkiPlatnosci.class);
	
	/**
	 * Metoda umieszcza dane z pliku XML z listą warunków płatności do dictionary's
	 * @param PATH_CSV - przyjmuje ściezkę do pliku XML
	 */
	public static void execute(String PATH_CSV) {
		try{

			Document document = DomTools.makeDocument(PATH_CSV);
			
			CustomService<WarunekPlatnosci,String> cs=ServiceFactory.getCustomService(WarunekPlatnosci.class, String.class);
			
			NodeList nodes = document.getElementsByTagName("war_platnosci");
			
			for (int i = 0; i < nodes.getLength(); i++) {
				Node rach = nodes.item(i);

				// The Term attribute becomes the key (Kod), and TermOpis becomes the description.
				// TermKod is stored separately and is not used for matching.
				String Kod = rach.getAttributes().getNamedItem("Term").getTextContent();
				String Opis = rach.getAttributes().getNamedItem("TermOpis").getTextContent();
				String TermKod = rach.getAttributes().getNamedItem("TermKod").getTextContent();
				// IloscDni is stored as text without being parsed as a number.
				String iloscDni = rach.getAttributes().getNamedItem("IloscDni").getTextContent();
				String typWarunku = rach.getAttributes().getNamedItem("TypWarunku").getTextContent();
				
				WarunekPlatnosci warunekPlatnosci = new WarunekPlatnosci();
				warunekPlatnosci.setKod(Kod);
				warunekPlatnosci.setOpis(Opis);
				warunekPlatnosci.setTermKod(TermKod);
				warunekPlatnosci.setIloscDni(iloscDni);
				warunekPlatnosci.setTypWarunku(typWarunku);
				
				// The match is by Term only. Two elements with the same Term leave the values of
				// the later one.
				if(cs.get(warunekPlatnosci.getKod())==null){
					log.debug("saving: "+warunekPlatnosci);
					cs.save(warunekPlatnosci);
				}else{
					log.debug("updating: "+warunekPlatnosci);
					cs.update(warunekPlatnosci);
				}
			}
		} catch (Exception e) {
			// A failure is logged at error level, and the method returns normally.
			log.error(e.getMessage(), e);
		}
		
	}
}
