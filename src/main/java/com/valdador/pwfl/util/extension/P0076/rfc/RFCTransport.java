/*
 * Fetches one transport from SAP by its number and maps it into a Transport with its
 * TransportPozycja rows. getTransport first runs the remote function Z_GET_TRANSPORT through
 * RfcBapiManager, reading both the export fields and the T_DOSTAWY table. It then copies the
 * header fields and each table row into the model. A failed call or an incomplete answer ends in a
 * null return, so callers must check for null before using the result.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import com.valdador.pwfl.util.extension.P0076.model.rfc.Response;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFCTransport
{
    /**
     * Name of the SAP table whose rows become the transport positions; it is passed to the call as
     * the table to read.
     */
    private static final String T_DOSTAWY = "T_DOSTAWY";
    public static final Logger log = LoggerFactory.getLogger(RFCTransport.class);

    public RFCTransport()
    {
    }

    /**
     * Returns null when the call threw, returned nothing, or lacked either header fields or table
     * rows; otherwise it returns a fully mapped Transport. Exceptions from the SAP call never
     * reach the caller, because importTransportFromSAP logs them and returns null.
     */
    public static Transport getTransport(String numerTransportu)
    {
        Response ImportResult = importTransportFromSAP(numerTransportu);
        if (ImportResult == null)
        {
            return null;
        }

        Transport transport = takeImportedTransportData(ImportResult, numerTransportu);
        log.debug("Transport: "+transport);
        return transport;
    }

    /**
     * Builds the single import parameter I_TKNUM from the transport number and asks for both
     * fields and table rows (TYPE.BOTH). Any exception, such as a connection error, is logged and
     * leaves the result null.
     */
    private static Response importTransportFromSAP(String numerTransportu)
    {
        Properties connectProperties = null;
        Response ImportResult = null;

        try
        {
            connectProperties = RFCSap.getConnectionProperties();

            Map<String, Object> importParameters = new HashMap<String, Object>();
            importParameters.put("I_TKNUM", numerTransportu);

            ImportResult = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties,
                    RFCSap.SAP_DESTINATION_NAME,
                    "Z_GET_TRANSPORT",
                    RfcBapiManager.TYPE.BOTH,
                    T_DOSTAWY,
                    importParameters,
                    null,
                    null);
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        // A response is kept only when it has at least one header field and at least one table
        // row, so a transport with no positions is treated the same as a missing one.
        if (ImportResult == null || ImportResult.getFields().isEmpty() || ImportResult.getTable().isEmpty())
        {
            return null;
        }

        return ImportResult;
    }

    /**
     * Copies the E_ export fields into the header. Each cast needs the SAP value to be of that
     * Java type or null; any other type throws ClassCastException, and nothing on this path
     * catches it. The transport number comes from the argument, not from the response.
     */
    private static Transport takeImportedTransportData(Response ImportResult, String numerTransportu)
    {
        Transport transport = new Transport();

        Map<String, Object> sapTransport = ImportResult.getFields();

        Date E_DALBG = (Date) sapTransport.get("E_DALBG");
        BigDecimal E_MWSBP = (BigDecimal) sapTransport.get("E_MWSBP");
        String E_MWSKZ = (String) sapTransport.get("E_MWSKZ");
        BigDecimal E_NETWR = (BigDecimal) sapTransport.get("E_NETWR");
        String E_POSTX = (String) sapTransport.get("E_POSTX");
        String E_TDLNR = (String) sapTransport.get("E_TDLNR");
        String E_VSTEL_TXT = (String) sapTransport.get("E_VSTEL_TXT");
        String E_WAERS = (String) sapTransport.get("E_WAERS");

        transport.setNumerSpedytora(E_TDLNR);
        transport.setKwotaPodatkuWWaluciePozycjiKosztowFrachtu(E_MWSBP);
        transport.setWartoscNettoWWaluciePozycjiKosztowFrachtu(E_NETWR);
        transport.setWalutaPozycjiKosztowFrachu(E_WAERS);
        transport.setDataZaladunku(E_DALBG);
        transport.setMiejsceZaladunku(E_VSTEL_TXT);
        transport.setNumerTransportu(numerTransportu);
        transport.setKodPodatkuVAT(E_MWSKZ);
        transport.setOznaczenieDlaReferencji(E_POSTX);

        // Positions are added only after the header is filled, one per table row, in table order.
        takeImportedTransportPositionsData(ImportResult, transport);

        return transport;
    }

    /**
     * Appends one TransportPozycja per row to the list returned by transport.getPozycje(), keeping
     * the SAP row order. A null value in a row stays null on the position, and the casts follow
     * the same type rule as the header fields.
     */
    private static void takeImportedTransportPositionsData(Response ImportResult, Transport transport)
    {
        for (Map<String, Object> sapTransportPosition : ImportResult.getTable())
        {
            TransportPozycja pozycja = new TransportPozycja();

            pozycja.setDostawa((String) sapTransportPosition.get("VBELN"));                                     //Dostawa
            pozycja.setWartoscNettoWWalucieDokumentu((BigDecimal)sapTransportPosition.get("NETWR"));            //Wartosc netto w walucie dokumentu
            pozycja.setKwotaPodatkuWWalucieDokumentu((BigDecimal)sapTransportPosition.get("MWSBP"));            //Kwota podatku w walucie dokumentu
            pozycja.setKodWaluty((String)sapTransportPosition.get("WAERS"));                                    //Kod waluty
            pozycja.setOdbiorca((String)sapTransportPosition.get("KUNWE"));                                     //Odbiorca
            pozycja.setDataDostawy((Date)sapTransportPosition.get("LFDAT"));                                    //Data dostawy
            pozycja.setKodPodatkuVat((String)sapTransportPosition.get("MWSKZ"));                                //Kod podatku VAT
            pozycja.setNumerPozycji((String)sapTransportPosition.get("TPNUM"));                                 //Numer pozycji
            pozycja.setJednostkaMiary((String)sapTransportPosition.get("MEINS"));                               //Jednostka miary
            pozycja.setNumerDokumentuZaopatrzeniowego((String)sapTransportPosition.get("EBELN"));               //Numer dokumentu zaopatrzeniowego
            pozycja.setNumerPozycjiDokumentuZaopatrzeniowego((String)sapTransportPosition.get("EBELP"));        //Numer pozycji dokumentu zaopatrzeniowego
            pozycja.setDataDokumentuZaopatrzeniowego((Date)sapTransportPosition.get("PRDAT"));                  //Data dokumentu zaopatrzeniowego
            pozycja.setOdleglosc((BigDecimal)sapTransportPosition.get("DISTZ"));                                //Odległość
            pozycja.setJednostkaOdleglosci((String)sapTransportPosition.get("MEDST"));                          //Jednostka odległości

            transport.getPozycje().add(pozycja);
        }
    }
}
