/*
 * SAX callbacks that import MPK records one at a time. An opening MPK element builds an Mpk from
 * its MPK, MPKOpis and Wlasciciel attributes. The matching closing element saves or updates that
 * Mpk through a CustomService keyed by the MPK code. Elements with other names are ignored.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks.sax;

import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.model.Mpk;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Klasa wykorzystywana w procesie importu listy MPK z pliku XML
 * Używane funkcjonalności SAX
 */
public class SaxHandlerMpk extends DefaultHandler {

	private static Logger log = Logger.getLogger(SaxHandlerMpk.class);
	
	private CustomService<Mpk,String> cs=ServiceFactory.getCustomService(Mpk.class, String.class);
	
	/**
	 * Holds the record between its start and end tag, and is null outside an MPK element.
	 */
	private Mpk mpk = null;

	/**
	 * Obsługa zdarzeń start element
	 */
	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException{

		switch(qName){
		case "MPK":
			this.mpk = new Mpk();
			this.mpk.setMpk(attributes.getValue("MPK"));
			this.mpk.setMpk_opis(attributes.getValue("MPKOpis"));
			this.mpk.setWlasciciel(attributes.getValue("Wlasciciel"));
			break;
		default:
			
		}
	}

	/**
	 * Obsługa zdarzeń end element
	 */
	@Override
	public void endElement(String uri,String localName,String qName) throws SAXException{

		switch(qName){
		case "MPK":
			// Each record is stored as soon as its element closes, not after the whole document.
			// An exception thrown here ends the parse.
			if(cs.get(this.mpk.getMpk())==null){
				log.debug("saving: "+ this.mpk);
				cs.save(this.mpk);
			}else{
				log.debug("updating: "+ this.mpk);
				cs.update(this.mpk);
			}
			this.mpk = null;		
		break;
	    default:
			
		}
	}
	
}
