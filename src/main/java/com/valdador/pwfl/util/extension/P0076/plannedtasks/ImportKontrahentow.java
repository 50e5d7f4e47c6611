/*
 * Imports clients from Klient elements of a document built by DomTools. Eleven attributes are
 * copied onto a Klient, which is saved or updated through the klientService bean. The SAP number,
 * company and type together identify a client, and a lookup on that triple chooses between save
 * and update.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.model.Klient;
import com.valdador.pwfl.util.extension.P0076.plannedtasks.dom.DomTools;
import com.valdador.pwfl.util.extension.P0076.services.KlientService;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportKontrahentow {

	private static Logger log = Logger.getLogger(ImportKontrahentow.class);

	/**
	 * Upserts clients from Klient elements. Every listed attribute is required, because a missing
	 * one makes getNamedItem return null and throws. The exception is logged at error level,
	 * stops all remaining rows, and keeps the earlier ones.
	 */
	public static void execute(String PATH_CSV_KONTRAHENCI) {
		try {
			Document document = DomTools.makeDocument(PATH_CSV_KONTRAHENCI);

			// The bean is looked up by name and cast. A missing bean or wrong type throws, and the
			// catch below logs it, so no row is imported.
			KlientService ks = (KlientService) SpringContext.getBean("klientService");

			// Matches Klient elements at any depth, in document order.
			NodeList nodes = document.getElementsByTagName("Klient");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node rach = nodes.item(i);
				// Values are copied as text without trimming or checks; an empty attribute gives
				// an empty string.
				String Nazwa = rach.getAttributes().getNamedItem("Nazwa").getTextContent();
				String NIP = rach.getAttributes().getNamedItem("NIP").getTextContent();
				String NrSAP = rach.getAttributes().getNamedItem("NrSAP").getTextContent();
				String Miasto = rach.getAttributes().getNamedItem("Miasto").getTextContent();
				String KodPocztowy = rach.getAttributes().getNamedItem("KodPocztowy").getTextContent();
				String Ulica = rach.getAttributes().getNamedItem("Ulica").getTextContent();
				String Kraj = rach.getAttributes().getNamedItem("Kraj").getTextContent();
				String TerminPlatnosci = rach.getAttributes().getNamedItem("TerminPlatnosci").getTextContent();
				String Spolka = rach.getAttributes().getNamedItem("Spolka").getTextContent();
				String Typ = rach.getAttributes().getNamedItem("Typ").getTextContent();
				String OsobaOdpowiedzialna = rach.getAttributes().getNamedItem("OsobaOdpowiedzialna").getTextContent();

				Klient klient = new Klient();
				klient.setNazwa(Nazwa);
				klient.setNip(NIP);
				klient.setNrSAP(NrSAP);
				klient.setMiasto(Miasto);
				klient.setKodPocztowy(KodPocztowy);
				klient.setUlica(Ulica);
				klient.setKraj(Kraj);
				klient.setTerminPlatnosci(TerminPlatnosci);
				klient.setSpolka(Spolka);
				klient.setTyp(Typ);
				klient.setOsobaOdpowiedzialna(OsobaOdpowiedzialna);

				// Logged through the Klient's string form, before the save or update.
				log.debug(klient);

				// The same NrSAP with a different Spolka or Typ counts as another client and takes
				// the save branch.
				if (ks.get(klient.getNrSAP(), klient.getSpolka(), klient.getTyp()) == null) {
					log.debug("saving: " + klient.getNrSAP());
					ks.save(klient);
				} else {
					log.debug("updating: " + klient.getNrSAP());
					ks.update(klient);
				}
			}
		} catch (Exception e) {
			log.error("Import of clients from " + PATH_CSV_KONTRAHENCI + " stopped: " + e.getMessage(), e);
		}
	}
}
