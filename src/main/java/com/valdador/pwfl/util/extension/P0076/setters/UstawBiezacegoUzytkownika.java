/*
 * Copies the form's current user login, and that user's full name, into the process context under
 * the two keys named by the first and second custom parameters. The full name comes from looking
 * the login up through the user finder from FinderFactory. It returns the same context map it
 * wrote into.
 */
package com.valdador.pwfl.util.extension.P0076.setters;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Map;

@Setter(
description = "Setter ustawia login oraz imie i nazwisko w polach z parametru ",
  parameters = {
        "pole loginu",
        "pole imienia i nazwiska"
  })
public class UstawBiezacegoUzytkownika implements VariablesSetter{
  @Override
  public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter ... customParameters) {
    Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();
    // At least two custom parameters are required, because both index 0 and index 1 are read; with
    // fewer, an ArrayIndexOutOfBoundsException is raised before anything is written.
    String sLoginId = customParameters[0].getId();
    String sNazwaUzytkownikaId = customParameters[1].getId();
    String sLogin = acceptanceActivityForm.getUserId();
    UserFinder userFinder = FinderFactory.getUserFinder();
    User user = userFinder.findByUserName(sLogin, new String[0]);
    mProcessMap.put(sLoginId, sLogin);
    mProcessMap.put(sNazwaUzytkownikaId, user.getFullName());
    return mProcessMap;
  }
}
