/*
 * Routes validation of the outgoing mail process by activity definition id and action name to
 * checks in WymaganeZmienne and to ValidatorTools.wymogKomentarza, which demands a task comment
 * with the given message. The class is registered with whenToRun NO_ERRORS. Any activity and
 * action pair not listed here adds nothing and the form passes. Exceptions are logged and replaced
 * by one generic global error.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.P0076.ValidatorTools;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(whenToRun = com.valdador.pwfl.form.stereotype.CustomValidator.Situation.NO_ERRORS)
public class PocztaWValidator implements CustomValdadorFormValidator {
    private static Logger log = Logger.getLogger(PocztaWValidator.class);

    @Override
    public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
        // validate only delegates; run_validation is public, so other code can run the same checks
        // with the same arguments.
        run_validation(caf, verr, params);
    }

    public void run_validation(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
        try {
            String activity_def_id = caf.getActivityDefId();
            String action_name = caf.getActionName();

            // Both values are dereferenced below, so a null id or action ends in the catch block,
            // which logs it and adds a global error.
            log.debug("PocztaWValidator: activity_def_id: " + activity_def_id + ", action_name: " + action_name);
            // sprawdzanie zmiennych
            if (activity_def_id.equals("zadanie_1")) {
                if (action_name.equals("rejestruj")) {
                    // The three checks all run and their return values are ignored, so the user
                    // sees every message from every check at once.
                    WymaganeZmienne.sprawdzDodatkoweWarunki(caf, verr);
                    WymaganeZmienne.sprawdzDateDokumentu(caf, verr);
                    WymaganeZmienne.sprawdzDateZleceniaWysylki(caf, verr);
                } else if (action_name.equals("anuluj_rejestracje")) {
                    ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                }
            
            } else if (activity_def_id.equals("przygotowanie_do_wyslan")) {
                // Moving on from preparation runs the full required-field check plus the document
                // and sending dates.
                if (action_name.equals("dalej")) {
                    WymaganeZmienne.sprawdzWymaganePola(caf, verr);
                    WymaganeZmienne.sprawdzDodatkoweWarunki(caf, verr);
                    WymaganeZmienne.sprawdzDateDokumentu(caf, verr);
                    WymaganeZmienne.sprawdzDateWyslania(caf, verr);
                } else if (action_name.equals("cofnij_do_rejestrujaceg")) {
                	//Jeśli pismo zostało założone z poziomu Kancelarii to nie wolno go cofnać do rejestrującego
                	Map<String, String> formValues = caf.getVariables();
                	String inicjator = formValues.get("inicjator");
                	// Only an initiator equal to UZYTKOWNIK (any case) may be sent back, and even
                	// then a comment is required; any other value adds the blocking error.
                	if(inicjator.equalsIgnoreCase("UZYTKOWNIK")) {
                		ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                	} else
                		verr.addGlobalError("Proces uruchomiony przez Kancelarię - brak możliwości cofnięcia dokumentu do osoby rejestrującej");
                } else if (action_name.equals("anuluj")) {
                    ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                }
                
            } else if (activity_def_id.equals("paczkowanie_koresponden")) {
                // Handing over for shipping adds the weight and shipping-details checks and drops
                // the document date check.
                if (action_name.equals("przekaz_do_wysylki")) {
                    WymaganeZmienne.sprawdzWymaganePola(caf, verr);
                    WymaganeZmienne.sprawdzDodatkoweWarunki(caf, verr);
                    WymaganeZmienne.sprawdzDateWyslania(caf, verr);
                    WymaganeZmienne.sprawdzMase(caf, verr);
                    WymaganeZmienne.sprawdzSzczegolyWyslania(caf, verr);
                } else if (action_name.equals("cofnij")) {
                    ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                } else if (action_name.equals("anuluj")) {
                    ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                }
            
            } else if (activity_def_id.equals("potwierdz_wysylke")) {
                // The confirmation step validates only the back and cancel actions; each of them
                // needs a comment.
                if (action_name.equals("cofnij")) {
                    ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                } else if (action_name.equals("anuluj")) {
                    ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                }
               
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The user gets a generic message; the exception detail goes only to the log.
            verr.addGlobalError("Wystąpił błąd podczas walidacji formularza.");
        }
    }
}
