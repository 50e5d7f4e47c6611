/*
 * Validates the addressee column of the user-comment table for rows added in the current activity
 * with action id "3". It first builds the set of acceptable addressees from three sources. These
 * are the trimmed, non-blank entries of the column named by the first parameter other than the
 * current user's full name; the label "Nadawca" when a sender login is present; and the current
 * user's full name. Each matching row gets a field error if its addressee is blank, if it is
 * "Adresaci" while fewer than two addressees exist, or if it names anyone outside the set.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SetReceiversData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
  description = "Walidator sprawdzający czy wartość adresata tabeli komentarzy jest poprawna.",
  parameters = {
    "Nazwisko i imię odbiorców"
  }
)
public class CheckTableLogins
  implements CustomValdadorFormValidator
{
  private static Logger log = LoggerFactory.getLogger(CheckTableLogins.class);
  private static final String SEARCH_VALUE = "Adresaci";
  private static final String TABLE_ID = "pm_st_v_komentarze";
  private static final String ADD_COMMENT_ACTION_ID = "3";
  public static String[] pm_st_v_komentarze_columns = { "tk_activityid", "tk_autor_login", "tk_autor", "tk_akcja", "tk_akcja_id", "tk_adresat_login", "tk_adresat", "tk_data", "tk_komentarz" };

  public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters)
  {
    log.trace("*** CheckTableLogins ***");

    Map<String, String> context = form.getVariables();
    Map<String, Object> contextMap = new HashMap<>(context);
    String currentActivity = form.getActivityId();

    String[] usersColumnId = { parameters[0].getId() };

    String userName = (String)context.get("zalogowany_login");
    String userFullName = SetReceiversData.getUserFullName(userName);
    String sender = context.get("przeslane_przez_login");

    List<String> users = DynamicTableFunctions.convertFromColumnsToRows(contextMap, usersColumnId);

    Set<String> usersLoginsSet = new TreeSet<>();
    for (String user : users) {
      // The current user's entry is dropped here and added back below exactly as getUserFullName
      // returns it, so it is held once in that form.
      if ((!StringUtils.isBlank(user)) && (!StringUtils.equals(user.trim(), userFullName.trim())))
      {
        usersLoginsSet.add(user.trim());
      }
    }
    if (!StringUtils.isBlank(sender)) {
      usersLoginsSet.add(new String("Nadawca"));
    }

    usersLoginsSet.add(userFullName);

    // rowIndex counts every table row, including rows that are not checked, so each error points
    // at the row's real position. Messages show that position one-based.
    int rowIndex = 0;
    List<Map<String, String>> receivers = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, pm_st_v_komentarze_columns);
    for (Map<String, String> row : receivers) {
      String activityId = (String)row.get(pm_st_v_komentarze_columns[0]);
      String actionId = (String)row.get(pm_st_v_komentarze_columns[4]);
      if ((StringUtils.equals(currentActivity, activityId)) && 
        (StringUtils.equals(actionId, "3"))) {
        String receiversValue = (String)row.get(pm_st_v_komentarze_columns[6]);

        if (StringUtils.isBlank(receiversValue))
        {
          errors.addVariableSetFieldError(TABLE_ID, rowIndex, pm_st_v_komentarze_columns[6], 
            "Prosz\u0119 uzupe\u0142ni\u0107 pole wyr\u00f3\u017cnione na <b>czerwono</b> dla wiersza [<b>" + (rowIndex + 1) + "</b>] w [<b>TABELA KOMENTARZY U\u017bYTKOWNIKA</b>].");
        }
        else if (StringUtils.equals(receiversValue, "Adresaci")) {
          // Example: column {Alpha, Beta}, current user Gamma and no sender give {Alpha, Beta,
          // Gamma}, so "Adresaci" passes. An empty column with no sender leaves only {Gamma}, so
          // it fails.
          if (usersLoginsSet.size() < 2) {
            errors.addVariableSetFieldError(TABLE_ID, rowIndex, pm_st_v_komentarze_columns[6], 
              "Pole wyr\u00f3\u017cnione na <b>czerwono</b> dla wiersza [<b>" + (rowIndex + 1) + "</b>] w [<b>TABELA KOMENTARZY U\u017bYTKOWNIKA</b>] posiada nieprawid\u0142ow\u0105 warto\u015b\u0107.");
          }

        }
        else if (!StringUtils.equals(receiversValue, "Adresaci")) {
          // The comparison is exact against the stored entries, so a value with surrounding spaces
          // does not match the trimmed names.
          if (!usersLoginsSet.contains(receiversValue))
            errors.addVariableSetFieldError(TABLE_ID, rowIndex, pm_st_v_komentarze_columns[6], 
              "Pole wyr\u00f3\u017cnione na <b>czerwono</b> dla wiersza [<b>" + (rowIndex + 1) + "</b>] w [<b>TABELA KOMENTARZY U\u017bYTKOWNIKA</b>] posiada nieprawid\u0142ow\u0105 warto\u015b\u0107.");
        }
      }
      rowIndex++;
    } 
  }
}
