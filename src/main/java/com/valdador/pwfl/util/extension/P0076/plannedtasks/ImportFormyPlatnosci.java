/*
 * Reads payment forms from a document built by DomTools and stores each through a generic service
 * keyed by its code, called as a static utility with a file path.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.model.slowniki.FormaPlatnosci;
import com.valdador.pwfl.util.extension.P0076.plannedtasks.dom.DomTools;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportFormyPlatnosci {

	private static Logger log = Logger.getLogger(ImportFormyPlatnosci.class);

	/**
	 * Upserts payment forms keyed by Kod from for_platnosci elements. Any error, including a
	 * missing attribute, is logged at error level and ends the import. Rows saved before the
	 * error stay saved.
	 */
	public static void execute(String PATH_CSV) {
		try {
			Document docFormyPlatnosci = DomTools.makeDocument(PATH_CSV);

			CustomService<FormaPlatnosci, String> cs = ServiceFactory
					.getCustomService(FormaPlatnosci.class, String.class);

			// Matches for_platnosci elements at any depth, in document order.
			NodeList formyPlatnosciNodes = docFormyPlatnosci.getElementsByTagName("for_platnosci");

			for (int i = 0; i < formyPlatnosciNodes.getLength(); i++) {
				Node rach = formyPlatnosciNodes.item(i);
				String Kod = rach.getAttributes().getNamedItem("Kod").getTextContent();
				String Opis = rach.getAttributes().getNamedItem("Opis").getTextContent();
				FormaPlatnosci formaPlatnosci = new FormaPlatnosci();
				formaPlatnosci.setKod(Kod);
				formaPlatnosci.setOpis(Opis);
				// A null lookup by code takes the save branch; otherwise the new object with the
				// file's description is passed to update.
				if (cs.get(formaPlatnosci.getKod()) == null) {
					log.debug("saving: " + formaPlatnosci);
					cs.save(formaPlatnosci);
				} else {
					log.debug("updating: " + formaPlatnosci);
					cs.update(formaPlatnosci);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
