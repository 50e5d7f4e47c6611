/*
 * Reads settings with one native query joining usertable to pm_userdata on the user's objectid,
 * and derives page size and skin from the raw text, falling back to defaults.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.skin.Skin;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userSettingsService")
@Transactional
public class UserSettingsServiceImpl implements UserSettingsService {

    static final int DEFAULT_PAGE_SIZE = 20;

    static final String DEFAULT_SKIN = "pwfl-default";

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public String getSetting(String userName, UserSetting setting) {
        List<?> values = sessionFactory.getCurrentSession().createNativeQuery(
                "select pud.userfieldvalue from usertable ut join pm_userdata pud on ut.objectid = pud.userid"
                        + " where ut.userid = :userName and pud.userfieldname = :fieldName")
                .setParameter("userName", userName).setParameter("fieldName", setting.name().toLowerCase())
                .list();
        // Several rows for the same field give the first one the database returns.
        return values.isEmpty() ? null : (String) values.get(0);
    }

    @Override
    public int getUserPageSize(String userName) {
        // NumberUtils.toInt gives 0 for null or non-numeric text, so null, "abc", "0" and "-5" all
        // lead to 20, while "50" gives 50.
        int pageSize = NumberUtils.toInt(getSetting(userName, UserSetting.PAGE_SIZE));
        return pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    }

    @Override
    public Skin getSkinForUser(String userName) {
        // A missing, empty or whitespace-only value selects pwfl-default.
        return new Skin(StringUtils.defaultIfBlank(getSetting(userName, UserSetting.SKIN), DEFAULT_SKIN));
    }
}
