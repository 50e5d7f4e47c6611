/*
 * Holds a list of ZlecenieTransportowePozycja items. The constructor starts it as an empty
 * ArrayList so getPozycje returns a list before any setter call, and setPozycje stores the given
 * list itself in its place.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

import com.valdador.pwfl.util.extension.P0076.model.rfc.zlecenie.ZlecenieTransportowePozycja;

import java.util.ArrayList;
import java.util.List;

public class ZlecenieTransportowe { //ZT

	private List<ZlecenieTransportowePozycja> pozycje;

	public ZlecenieTransportowe() {
		pozycje = new ArrayList<ZlecenieTransportowePozycja>();
	}

	public List<ZlecenieTransportowePozycja> getPozycje() {
		return pozycje;
	}

	public void setPozycje(List<ZlecenieTransportowePozycja> pozycje) {
		this.pozycje = pozycje;
	}

	@Override
	public String toString() {
		return "ZlecenieTransportowe [pozycje=" + pozycje + "]";
	}
	
	
}
