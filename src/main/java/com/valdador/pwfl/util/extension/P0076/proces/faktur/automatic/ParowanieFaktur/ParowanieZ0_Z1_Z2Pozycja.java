/*
 * Holds the working state for one transport position being matched: the order number, values
 * parsed from the matched invoice row, the SAP position and the position's own discrepancy status.
 * ParowanieZ0_Z1_Z2 creates one object per position, fills it through the setters, and reads it
 * when comparing values, marking invoice rows and building booking rows.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.PositionMatchingStatus;

import java.math.BigDecimal;

public class ParowanieZ0_Z1_Z2Pozycja
{
    String numerTransportu;
    String nazwaUslugiNaFakturze;
    BigDecimal iloscFaktura;
    BigDecimal cenaNettoFaktura;
    BigDecimal wartoscNettoFaktura;
    String jednostaMiaryFaktura;
    /**
     * Created in the constructor, so it is never null; only its status text changes.
     */
    PositionMatchingStatus statusRozbieznosciPozycjiFaktury;
    /**
     * Null until setTransportPozycja is called; the matcher sets it before anything reads SAP
     * values through it.
     */
    TransportPozycja transportPozycja;

    public ParowanieZ0_Z1_Z2Pozycja(String numerTransportu)
    {
        this.numerTransportu = numerTransportu;
        
        // Amounts start at zero rather than null, so values that were never filled from an invoice
        // row are still non-null.
        this.wartoscNettoFaktura = BigDecimal.ZERO;
        this.iloscFaktura = BigDecimal.ZERO;
        this.cenaNettoFaktura = BigDecimal.ZERO;

        this.statusRozbieznosciPozycjiFaktury = new PositionMatchingStatus();
        // An empty status, rather than null, until the invoice lookup sets "Nie" or a discrepancy
        // message.
        statusRozbieznosciPozycjiFaktury.setStatus("");
    }

    public String getNumerTransportu()
    {
        return numerTransportu;
    }

    public void setNumerTransportu(String numerTransportu)
    {
        this.numerTransportu = numerTransportu;
    }

    public TransportPozycja getTransportPozycja()
    {
        return transportPozycja;
    }

    public void setTransportPozycja(TransportPozycja transportPozycja)
    {
        this.transportPozycja = transportPozycja;
    }

    public PositionMatchingStatus getStatusRozbieznosciPozycjiFaktury()
    {
        return statusRozbieznosciPozycjiFaktury;
    }

    public String getNazwaUslugiNaFakturze()
    {
        return nazwaUslugiNaFakturze;
    }

    public void setNazwaUslugiNaFakturze(String nazwaUslugiNaFakturze)
    {
        this.nazwaUslugiNaFakturze = nazwaUslugiNaFakturze;
    }

    public BigDecimal getIloscFaktura()
    {
        return iloscFaktura;
    }

    public void setIloscFaktura(BigDecimal iloscFaktura)
    {
        this.iloscFaktura = iloscFaktura;
    }

    public BigDecimal getCenaNettoFaktura()
    {
        return cenaNettoFaktura;
    }

    public void setCenaNettoFaktura(BigDecimal cenaNettoFaktura)
    {
        this.cenaNettoFaktura = cenaNettoFaktura;
    }

    public BigDecimal getWartoscNettoFaktura()
    {
        return wartoscNettoFaktura;
    }

    public void setWartoscNettoFaktura(BigDecimal wartoscNettoFaktura)
    {
        this.wartoscNettoFaktura = wartoscNettoFaktura;
    }

    public String getJednostaMiaryFaktura()
    {
        return jednostaMiaryFaktura;
    }

    public void setJednostaMiaryFaktura(String jednostaMiaryFaktura)
    {
        this.jednostaMiaryFaktura = jednostaMiaryFaktura;
    }
}
