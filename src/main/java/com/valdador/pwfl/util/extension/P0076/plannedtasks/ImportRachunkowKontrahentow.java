/*
 * Loads supplier bank accounts from an XML file through the rachunekService bean. Each
 * SupplierBank element is turned into a Rachunek from seven attributes, then saved or updated
 * depending on whether a matching record already exists. Errors end the run and are logged with
 * their message only.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.model.Rachunek;
import com.valdador.pwfl.util.extension.P0076.plannedtasks.dom.DomTools;
import com.valdador.pwfl.util.extension.P0076.services.RachunekService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Klasa realizująca import danych z dictionary pod nazwą rachunków kontrahentów plikach XML 
 * dostępna jest jako zadanie zaplanowane
 */
public class ImportRachunkowKontrahentow{
	
	private static final Logger log = LoggerFactory.getLogger(ImportRachunkowKontrahentow.class);

	/**
	 * Metoda umieszcza dane z pliku XML z listą rachunków kontrahentów do dictionary's
	 * @param PATH__KONTRAHENCI_RACHUNKI - przyjmuje ściezkę do pliku XML
	 */
	public static void execute(String PATH__KONTRAHENCI_RACHUNKI) {
		try {

			Document document= DomTools.makeDocument(PATH__KONTRAHENCI_RACHUNKI);
			RachunekService rs = (RachunekService)SpringContext.getBean("rachunekService");

			NodeList nodes = document.getElementsByTagName("SupplierBank");
			
			// Every SupplierBank element must carry all seven attributes. If one is absent,
			// getNamedItem returns null, and the NullPointerException stops the loop at that
			// element.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node rach = nodes.item(i);

				String iBAN = rach.getAttributes().getNamedItem("IBAN").getTextContent();
				String accountNumber = rach.getAttributes().getNamedItem("AccountNumber").getTextContent();
				String bankNumber = rach.getAttributes().getNamedItem("BankNumber").getTextContent();
				String corporateGroupID = rach.getAttributes().getNamedItem("CorporateGroupID").getTextContent();
				String location = rach.getAttributes().getNamedItem("Location").getTextContent();
				String supplierNumber = rach.getAttributes().getNamedItem("SupplierNumber").getTextContent();
				String typKonta = rach.getAttributes().getNamedItem("TypKonta").getTextContent();
				
				Rachunek rachunek = new Rachunek();
				rachunek.setIBAN(iBAN);
				rachunek.setAccountNumber(accountNumber);
				rachunek.setBankNumber(bankNumber);
				rachunek.setCorporateGroupID(corporateGroupID);
				rachunek.setLocation(location);
				rachunek.setSupplierNumber(supplierNumber);
				rachunek.setTypKonta(typKonta);

				log.debug(rachunek.toString());
				
				// A match needs IBAN, AccountNumber, SupplierNumber and CorporateGroupID to agree.
				// BankNumber, Location and TypKonta play no part, so a change in only those leads
				// to update. A new IBAN for the same account leads to save.
				if (rs.get(rachunek.getIBAN(), rachunek.getAccountNumber(), 
						rachunek.getSupplierNumber(), rachunek.getCorporateGroupID())==null){
					log.debug("saving: {}", rachunek.getAccountNumber());
					rs.save(rachunek);
				}else{
					log.debug("updating: {}", rachunek.getAccountNumber());
					rs.update(rachunek);
				}
			}
		
		} catch (Exception e) {
			// A failure is logged at error level, and the method returns normally.
			log.error(e.getMessage(), e);
		}
		
	}
}
