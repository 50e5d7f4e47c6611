/*
 * Pulls the purchase orders named in a semicolon-separated request parameter through RFCZamowienie
 * and stores each of their positions. A position not yet saved is inserted, and one already saved
 * is updated. The response map carries "success" true when the whole list was processed, and false
 * when any step threw.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.Zamowienie;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCZamowienie;
import com.valdador.pwfl.util.extension.P0076.services.ZamowieniePozycjaService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/custom/faktury")
public class FakturyController{

    private static Logger log = Logger.getLogger(FakturyController.class);

    @RequestMapping("DownloadPurchaseOrders")
    @ResponseBody
    public Map<String,Object> downloadAllPurchaseOrders(@RequestParam String purchaseOrders) {
        log.debug("purchaseOrders: " + purchaseOrders);
        Map<String,Object> response = new HashMap<String,Object>();

        try {
            // A null or empty parameter skips all work and returns an empty map with no "success"
            // key at all.
            if (purchaseOrders != null && !purchaseOrders.equals("")){

                ZamowieniePozycjaService zps = (ZamowieniePozycjaService)SpringContext.getBean("zamowieniePozycjaService");
                // The -1 limit keeps empty pieces, so "A;;B;" yields four entries, two of them
                // empty strings, and each is passed to getZamowienie as is.
                String[] splitedPurchaseOrders = purchaseOrders.split(";", -1);
                for(String purchaseOrder: splitedPurchaseOrders){
                    log.debug("purchaseOrder: " + purchaseOrder);
                    Zamowienie zam = RFCZamowienie.getZamowienie(purchaseOrder);
                    for(ZamowieniePozycja purchasePosition: zam.getPozycje()){
                        // A position is identified by its order number, position number and
                        // delivery together. A null from get means nothing is stored for that
                        // triple, so the position is saved; otherwise the stored one is updated.
                        if (zps.get(purchasePosition.getNrZamowienia(), purchasePosition.getNumerPozycjiDokumentuZaopatrzeniowego(), purchasePosition.getDostawa()) == null){
                            log.debug("saving: " + purchasePosition.getNrZamowienia() + ", poz: " + purchasePosition.getNumerPozycjiDokumentuZaopatrzeniowego() + ", dost: " + purchasePosition.getDostawa());
                            zps.save(purchasePosition);
                        }else{
                            log.debug("updating: " + purchasePosition.getNrZamowienia() + ", poz: " + purchasePosition.getNumerPozycjiDokumentuZaopatrzeniowego() + ", dost: " + purchasePosition.getDostawa());
                            zps.update(purchasePosition);
                        }
                    }
                }

                response.put("success", true);
            }
        }
        catch(Exception e){
            // Any failure, even one on a later order in the list, sets the outcome to success
            // false. The stack trace is logged.
            log.error(e.getMessage(),e);
            response.put("success", false);
        }
        
        return response;
    }
}
