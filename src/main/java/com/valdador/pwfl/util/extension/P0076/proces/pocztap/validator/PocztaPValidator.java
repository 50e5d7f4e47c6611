/*
 * Validates a correspondence-handling form when the user presses one of several workflow buttons,
 * and reports what is wrong as Polish HTML messages. validate hands everything to run_validation,
 * which splits the recipient and "for information" login lists and checks the barcode for a
 * duplicate marker. It then runs the checks chosen by activity id and action name. Each check
 * appends its messages to one shared StringBuffer, which is finally reported as a single global
 * error. Some checks look users up through the user finder with Hibernate criteria. The
 * cancel-registration check writes to ValidationErrors directly instead of the buffer.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.ValidatorTools;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SaveStateOfCommentTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

@CustomValidator(whenToRun = CustomValidator.Situation.NO_ERRORS)
public class PocztaPValidator implements CustomValdadorFormValidator {

    private static Logger log = Logger.getLogger(PocztaPValidator.class);

    @Override
    public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
        // All logic lives in run_validation; the arguments are passed through unchanged.
        run_validation(caf, verr, params);
    }

    /**
     * Any exception is logged and reported as a global error, together with the messages collected
     * before the failure. The logins come from split(";", -1), which keeps trailing
     * empty entries. An empty field therefore gives [""] (length 1), and "a;" gives ["a", ""]. The
     * checks below rely on tabLogin[0] being "" to mean the table has no rows.
     */
    public void run_validation(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
        // Created outside the try block so the catch handler can report messages collected before
        // the failure together with the generic error text.
        StringBuffer sb = new StringBuffer();
        try {
            String activity_def_id = caf.getActivityDefId();
            String action_name = caf.getActionName();
            String current_user = caf.getUserId();
            Map<String, String> formValues = caf.getVariables();

            //tablica wartosci dla grupy :  zespol_odbiorcy_korespondencji
            String[] tabLogin = formValues.get("nazwisko_i_imie_login").split(";", -1);
            //tablica wartosci dla grupy :  przekazano_do_wiadomosci;
            String[] tabDWLogin = formValues.get("nazwisko_i_imie_l_dw").split(";", -1);

            // Computed once because both the przekaz and anuluj_rejestracje branches depend on it.
            boolean bDuplikat = sprawdzDuplikatDokumentu(formValues);

            log.debug("PocztaPValidator: activity_def_id: " + activity_def_id + ", action_name: " + action_name);

            // Any other activity, or an action name not listed below, gets no checks and no
            // errors.
            if (activity_def_id.equals("rejestracja_koresponden") || activity_def_id.equals("obsluga_korespondencji")) {

                //walidator dla przycisku przekaz
                if (action_name.equals("przekaz")) {
                    // For a duplicate document every przekaz check is skipped, and the only
                    // message asks the user to cancel the registration.
                    if (!bDuplikat) {
                        // verr is handed to the date helper as well, so that helper may record
                        // errors outside the shared buffer.
                        sprawdzDateWplywu(caf, verr, sb);
                        sprawdzNrSprawy(formValues, sb);
                        sprawdzWymagalnoscOdbiorcow(tabLogin, sb);
                        sprawdzWymagalnoscDW(tabDWLogin, sb);
                        sprawdzPowtorzenia(tabLogin, tabDWLogin, sb);
                        sprawdzLokalizacje(formValues, sb);
                        sprawdzKancelarie(formValues, sb);
                        sprawdzOdbiorce(formValues, sb);
                        sprawdzSegregator(formValues, sb);
                    } else {
                        //flaga - jesli jest dokument duplikat, to mozna tylko anulowac zadanie
                        sb.append("W systemie istnieje ju\u017c dokument o podanym kodzie kreskowym - Anuluj rejestracj\u0119 <BR>");
                    }
                }

                //walidator dla przycisku przeslij - nie wiaze sie z uzupelnieniem pozostalych danych, ktore byly wymagane przy przekazaniu
                if (action_name.equals("przeslij")) {
                    // Sending needs only the case description and a valid recipient table, not the
                    // location, barcode or copy-recipient checks.
                    sprawdzNrSprawy(formValues, sb);
                    sprawdzWymagalnoscOdbiorcow(tabLogin, sb);
                }
                //walidator dla przycisku odeslij
                if (action_name.equals("odeslij")) {
                    sprawdzNrSprawy(formValues, sb);
                }

                //walidator dla przycisku przekaz do realizacji
                if (action_name.equals("przekaz_do_realizacji")) {
                    sprawdzNrSprawy(formValues, sb);
                    sprawdzWymagalnoscOdbiorcow(tabLogin, sb);
                    checkBlockedState(formValues,sb);
                }

                //walidator dla przycisku realizuj
                if(action_name.equals("realizuj")){
                    // Realizing is allowed with an empty recipient table or with only the
                    // logged-in user in it; see checkIfOnlyCurrentUserInTable.
                    checkBlockedState(formValues,sb);
                    checkIfOnlyCurrentUserInTable(current_user,tabLogin,sb);
                }

                //walidator dla przycisku do anulowania rejestracji
                if (!bDuplikat && action_name.equals("anuluj_rejestracje")) {
                    // This branch never touches sb, and the return skips the flush below. For a
                    // duplicate the branch is skipped, so cancelling a duplicate passes with no
                    // comment required.
                    checkCommentInCommentTable(caf, verr, "Prosz\u0119 poda\u0107 uzasadnienie swojej decyzji w postaci komentarza do zadania.");
                    return;
                }

                // All collected messages become one global error, in the order the checks ran.
                if (sb.length() > 0) {
                    verr.addGlobalError(sb.toString());
                }
            }
        } catch (Exception e) {
            // A null form value, such as a missing login field, ends up here through the resulting
            // NullPointerException.
            log.error(e.getMessage(), e);
            sb.append("Wyst\u0105pi\u0142 b\u0142\u0105d podczas walidacji formularza<BR>");
            verr.addGlobalError(sb.toString());
        }
    }

    private void checkBlockedState(Map<String, String> formValues, StringBuffer sb) {
        // Boolean.valueOf yields true only for "true" in any letter case; null or any other text
        // counts as not blocked.
        boolean isReceiverBlocked = Boolean.valueOf(formValues.get("nie_informuj_mnie_o_tej"));
        if(isReceiverBlocked == true){
            sb.append("Prosz\u0119 odznaczy\u0107 pole <b>Nie informuj mnie o tej korespondencji</b> aby realizowa\u0107 zadanie.<br>");
        }
    }

    /**
     * Examples: [""] passes because an empty table is allowed, and ["me"] passes when "me" is the
     * user. ["a","a"] hits the duplicate message, ["me","x"] or ["x",""] hits the
     * only-current-user message, and ["","a"] reaches the empty-row message.
     */
    private void checkIfOnlyCurrentUserInTable(String userName,String [] tabLogin, StringBuffer sb){
        Set<String> mySet = new HashSet<String>(Arrays.asList(tabLogin));
        // ["",""] also has fewer distinct values than rows, but isAnyRowNotEmpty is false, so it
        // falls through to the empty-row message.
        if (tabLogin.length != mySet.size() && isAnyRowNotEmpty(mySet) ) {
            sb.append("Prosz\u0119 usun\u0105\u0107 powtarzaj\u0105ce si\u0119 osoby lub puste wiersze z tabeli o nazwie [<b>TABELA ODBIORC\u00d3W KORESPONDENCJI</b>].<BR>");
        }
        else if (!mySet.isEmpty() && !tabLogin[0].equals("") && (tabLogin.length == 1 && !mySet.contains(userName) || tabLogin.length > 1)){
            sb.append("[<b>TABELA ODBIORC\u00d3W KORESPONDENCJI</b>] musi by\u0107 pusta lub zawiera\u0107 tylko imi\u0119 i nazwisko osoby zalogowanej. W celu przekazania zadania do realizacji do innych u\u017cytkownik\u00f3w wybierz przycisk <b>Przeka\u017c do realizacji</b>.<BR>");
        }
        else if ((tabLogin.length == 1 && tabLogin[0].equals("")) == false && mySet.contains("")){
            sb.append("Prosz\u0119 usun\u0105\u0107 puste wiersze w tabeli o nazwie [<b>TABELA ODBIORC\u00d3W KORESPONDENCJI</b>].<BR>");
        }
    }

    /**
     * Scans the whole set without stopping early. Null and "" both count as empty.
     */
    private boolean isAnyRowNotEmpty(Set<String> set){
        boolean isAnyRowNotEmpty = false;
        for (String value : set) {
            if (!StringUtils.isEmpty(value)) {
                isAnyRowNotEmpty = true;
            }
        }
        return isAnyRowNotEmpty;
    }

    /**
     * The variables are copied into an Object-valued map so the table converter can read the
     * comment rows from it. A row counts when its first column equals the current activity id and
     * its fifth column is "3". A blank ninth column on such a row gets a field error at that row.
     * If no row counts at all, the same message becomes a global error instead.
     */
    private void checkCommentInCommentTable(CustomActivityForm caf, ValidationErrors verr, String msg) {
        String activityId = caf.getActivityId();
        final Map<String, Object> context = new HashMap<String, Object>(caf.getVariables());
        List<Map<String, String>> commentTable = DynamicTableFunctions.convertFromMapToListOfMaps(context,
                SaveStateOfCommentTable.pm_st_v_komentarze_columns);
        // Counts every row, not just the matching ones, so field errors point at the row's
        // position in the full table.
        Integer rowIndex = 0;
        Integer addedCommentCounter = 0;
        for (Map<String, String> row : commentTable) {
            String cActivityId = row.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[0]);
            String cActionId = row.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[4]);
            String cComment = row.get(SaveStateOfCommentTable.pm_st_v_komentarze_columns[8]);
            if (org.apache.commons.lang.StringUtils.equals(activityId, cActivityId) && org.apache.commons.lang.StringUtils.equals("3", cActionId)) {
                if (org.apache.commons.lang.StringUtils.isBlank(cComment)) {
                    verr.addVariableSetFieldError("pm_st_v_komentarze",
                            rowIndex,
                            SaveStateOfCommentTable.pm_st_v_komentarze_columns[8],
                            msg);
                }
                // Counted even when the comment is blank, so a blank matching row gives a field
                // error but no global error.
                addedCommentCounter++;
            }
            rowIndex++;
        }
        if (addedCommentCounter == 0) {
            verr.addGlobalError(msg);
        }
    }


    private void sprawdzDateWplywu(CustomActivityForm caf, ValidationErrors verr, StringBuffer sb) {
        int check = ValidatorTools.compareDateWithCurrentDate("data_wplywu", caf, verr);
        log.debug("wynik: " + check);
        // A positive result is treated as an entry date later than today, per the message.
        if (check > 0) {
            sb.append("Data wp\u0142ywu nie mo\u017ce by\u0107 p\u00f3\u017aniejsza ni\u017c dzie\u0144 bie\u017c\u0105cy<BR>");
        }
    }

    private void sprawdzNrSprawy(Map<String, String> formValues, StringBuffer sb) {
        // nr sprawy jest uzupelniony
        String nrSprawy = formValues.get("nr_sprawy_stelmet");
        String opisSprawy = formValues.get("opis_sprawy");
        // A case number without a description is an error; a description without a number is
        // accepted.
        if (!(nrSprawy.equals("")) && opisSprawy.equals("")) {
            sb.append("Prosz\u0119 doda\u0107 opis sprawy Norvia<BR>");
        }
    }

    private void sprawdzWymagalnoscOdbiorcow(String[] tabLogin, StringBuffer sb) {
        Set<String> mySet = new HashSet<String>(Arrays.asList(tabLogin));

        // [""] means the table has no rows. Otherwise both checks below run independently:
        // ["a",""] gives only the empty-row message, while ["a","","a"] gives both messages
        // because 3 rows hold 2 distinct values.
        if (tabLogin.length == 0 || tabLogin[0].equals("")) {
            sb.append("Prosz\u0119 doda\u0107 odbiorc\u00f3w korespondencji w tabeli o nazwie TABELA ODBIORC\u00d3W KORESPONDENCJI<BR>");
        } else {
            if (mySet.contains("")) {
                sb.append("Prosz\u0119 usun\u0105\u0107 puste wiersze w tabeli o nazwie TABELA ODBIORC\u00d3W KORESPONDENCJI<BR>");
            }
            if (tabLogin.length != mySet.size()) {
                sb.append("Prosz\u0119 usun\u0105\u0107 powtarzaj\u0105ce si\u0119 osoby w tabeli o nazwie TABELA ODBIORC\u00d3W KORESPONDENCJI<BR>");
            }
        }
    }

    private void sprawdzWymagalnoscDW(String[] tabDWLogin, StringBuffer sb) {
        //walidator powtarzajace sie w dw
        Set<String> mySetDW = new HashSet<String>(Arrays.asList(tabDWLogin));
        log.debug(tabDWLogin.length + " = " + mySetDW.toArray().length);

        // pusta grupa DW jest dozwolona
        if (tabDWLogin.length != 0 && !tabDWLogin[0].equals("") && tabDWLogin.length != mySetDW.toArray().length) {
            sb.append("Prosz\u0119 usun\u0105\u0107 powtarzaj\u0105ce si\u0119 osoby w tabeli o nazwie PRZEKAZANO DO WIADOMO\u015aCI<BR>");
        }
    }

    private void sprawdzPowtorzenia(String[] tabLogin, String[] tabDWLogin, StringBuffer sb) {
        //walidator powtarzajace sie w dw i pozostalych normalnych osobach (jednak wszystkie login sa unikalne)
        List<String> login = Arrays.asList(tabLogin);
        List<String> dwLogin = Arrays.asList(tabDWLogin);
        Iterator<String> iter = login.iterator();
        StringBuffer sbRepeat = new StringBuffer();
        String next = "";
        // Skipped entirely when the first recipient entry is empty, even if later entries would
        // repeat in the copy list.
        if (login.isEmpty() == false && login.get(0).equals("") == false) {
            while (iter.hasNext()) {
                next = iter.next().toString();
                // For each recipient login also listed for information, the user's full name goes
                // on its own line. A login with no matching user still adds an empty line, so the
                // header below is printed anyway.
                if (next.isEmpty() != true && dwLogin.contains(next)) {
                    sbRepeat.append(pobierzDaneUzytkownika(next));
                    sbRepeat.append("<BR>");
                }
            }
            if (sbRepeat.length() > 0) {
                sb.append("W tabeli o nazwie PRZEKAZANO DO WIADOMO\u015aCI wskazano osoby, kt\u00f3re wyst\u0119puj\u0105 w tabeli TABELA ODBIORC\u00d3W KORESPONDENCJI:<BR>");
                sb.append(sbRepeat.toString());
            }
        }
    }

    private void sprawdzLokalizacje(Map<String, String> formValues, StringBuffer sb) {
        String lokalizacjaOryginalu = formValues.get("lokalizacja_oryginalu");
        String oryginalOtrzymal = formValues.get("oryginal_otrzymal");
        //walidator wpisania imienia i nazwiska w sytuacji oryginal_otrzymal dla Innego Pracownika oraz Kancelarii
        if (lokalizacjaOryginalu.equalsIgnoreCase("Inny Pracownik") || (lokalizacjaOryginalu.equalsIgnoreCase("Kancelaria Prawna"))) {
            if (oryginalOtrzymal.isEmpty()) {
                sb.append("Wpisz imi\u0119 i nazwisko pracownika, kt\u00f3ry otrzyma\u0142 orygina\u0142<BR>");
            }
        }
    }

    private void sprawdzKancelarie(Map<String, String> formValues, StringBuffer sb) {
        String lokalizacjaOryginalu = formValues.get("lokalizacja_oryginalu");
        String oryginalOtrzymal = formValues.get("oryginal_otrzymal");
        // For the law-office location the name must not match a registered user, since that would
        // mean a company employee.
        if (lokalizacjaOryginalu.equalsIgnoreCase("Kancelaria Prawna") && sprawdzCzyUzytkownikJestWSystemie(oryginalOtrzymal)) {
            sb.append("Wpisany pracownik jest pracownikiem sp\u00f3\u0142ki, a nie kancelarii. Wpisz imi\u0119 i nazwisko pracownika kancelarii<BR>");
        }
    }

    /**
     * Compares against the nazwisko_i_imie display field, not the login list used by the other
     * recipient checks.
     */
    private void sprawdzOdbiorce(Map<String, String> formValues, StringBuffer sb) {
        String lokalizacjaOryginalu = formValues.get("lokalizacja_oryginalu");
        String oryginalOtrzymal = formValues.get("oryginal_otrzymal");
        String odbiorcy = formValues.get("nazwisko_i_imie");
        // kontrola aby dla inny pracownik nie byl znow pracownik, ktory jest juz w tabeli odbiorcow
        // skrocone lub zmienione formy nazwiska nie sa sprawdzane
        if (lokalizacjaOryginalu.equalsIgnoreCase("Inny Pracownik") && oryginalOtrzymal.length() > 2) {
            //dla sprawdzenia, czy jest imie i nazwisko, czy nazwisko i imie
            boolean check = false;
            // A two-word name is tried in both orders: "Jan Nowak" matches either "Jan Nowak" or
            // "Nowak Jan" inside the recipients text, ignoring case. Any other word count is
            // matched as the whole string.
            String[] name = oryginalOtrzymal.split(" ");
            if (name.length == 2) {
                String name1 = name[0] + " " + name[1];
                String name2 = name[1] + " " + name[0];
                if (StringUtils.containsIgnoreCase(odbiorcy, name1) || StringUtils.containsIgnoreCase(odbiorcy, name2)) {
                    check = true;
                }
            } else {
                if (StringUtils.containsIgnoreCase(odbiorcy, oryginalOtrzymal)) {
                    check = true;
                }
            }
            if (check == true) {
                sb.append("Wpisz inne ni\u017c wymienione w tabeli imi\u0119 i nazwisko pracownika, kt\u00f3ry otrzyma\u0142 orygina\u0142<BR>");
            }
        }
        // kontrola aby dla odbiorcy oraz biura zarzadu wpisac pracownika spolki
        if ((lokalizacjaOryginalu.equalsIgnoreCase("Odbiorca") || lokalizacjaOryginalu.equalsIgnoreCase("Biuro Zarz\u0105du"))
                && !sprawdzCzyUzytkownikJestWSystemie(oryginalOtrzymal)) {
            sb.append("Wpisany pracownik nie jest pracownikiem sp\u00f3\u0142ki. Wpisz imi\u0119 i nazwisko pracownika sp\u00f3\u0142ki<BR>");
        }
    }

    private void sprawdzSegregator(Map<String, String> formValues, StringBuffer sb) {
        String lokalizacjaOryginalu = formValues.get("lokalizacja_oryginalu");
        String nrSegregatora = formValues.get("nr_segregatora");
        // Null-safe comparisons, so missing values count as a non-matching location or a blank
        // number.
        if (StringUtils.equalsIgnoreCase(lokalizacjaOryginalu, "Biuro Zarz\u0105du") && StringUtils.isBlank(nrSegregatora)) {
            sb.append("Prosz\u0119 uzupe\u0142ni\u0107 pole Nr segregatora<BR>");
        }
    }

    private boolean sprawdzCzyUzytkownikJestWSystemie(String userName) {
        boolean result = false;
        // Only exactly two space-separated words are looked up; "Jan  Nowak" with two spaces gives
        // three parts and returns false. A leading space gives an empty first part, so the
        // substring call throws, and run_validation reports the generic error.
        String[] name = userName.split(" ");
        if (name.length == 2) {
            //zabezpieczenie dla zapisu Imię Nazwisko oraz Nazwisko Imię
            //wielkosc liter

            String firstNamePart = name[0].substring(0, 1).toUpperCase() + name[0].substring(1).toLowerCase();
            String secondNamePart = name[1].substring(0, 1).toUpperCase() + name[1].substring(1).toLowerCase();

            /* wyszukanie w kolejnosci imie, nazwisko */
            DetachedCriteria dc1 = DetachedCriteria.forClass(User.class);
            dc1.add(Restrictions.eq("firstName", firstNamePart));
            dc1.add(Restrictions.eq("lastName", secondNamePart));
            UserFinder uf1 = FinderFactory.getUserFinder();
            List<User> users1 = uf1.findByCriteria(dc1);


            /* wyszukanie w kolejnosci nazwisko, imie */
            DetachedCriteria dc2 = DetachedCriteria.forClass(User.class);
            // The swapped query always runs as well, so "Nowak Jan" finds a user stored with first
            // name Jan.
            dc2.add(Restrictions.eq("firstName", secondNamePart));
            dc2.add(Restrictions.eq("lastName", firstNamePart));
            UserFinder uf2 = FinderFactory.getUserFinder();
            List<User> users2 = uf2.findByCriteria(dc2);

            if (users1.isEmpty() == false || users2.isEmpty() == false) {
                result = true;
            }
        }
        return result;
    }

    private String pobierzDaneUzytkownika(String userlogin) {
        // Looks the user up by login and returns the first match's full name, or "" when no user
        // has that login.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.eq("userName", userlogin));
        UserFinder uf = FinderFactory.getUserFinder();
        List<User> users = uf.findByCriteria(dc);
        if (users.isEmpty() == false) {
            return (users.get(0).getFullName());
        } else {
            return "";
        }
    }

    private boolean sprawdzDuplikatDokumentu(Map<String, String> formValues) {
        boolean bResult = false;
        String barcode = formValues.get("nr_barcode");
        // Null-safe and case-sensitive: the marker may appear anywhere in the barcode, and a
        // missing barcode counts as not a duplicate.
        if (StringUtils.contains(barcode, "DUPLIKAT")) {
            bResult = true;
        }
        return bResult;
    }

}
