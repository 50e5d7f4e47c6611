/*
 * Checks that a user's page size comes from the pm_userdata table when a 'page_size' row exists
 * and falls back to UserSettingsServiceImpl.DEFAULT_PAGE_SIZE otherwise.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;

import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class UserSettingsServiceTest extends ContextTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private UserSettingsService userSettingsService;

    @Test
    public void pageSizeIsTheStoredOneElseTheDefault() {
        assertEquals(UserSettingsServiceImpl.DEFAULT_PAGE_SIZE, userSettingsService.getUserPageSize("admin"));

        // The row is keyed by userid 1, so the test relies on "admin" having that id; the value is
        // stored as the text '50' and is expected to come back as the number 50.
        sessionFactory.getCurrentSession()
                .createNativeQuery("insert into pm_userdata (userid, userfieldname, userfieldvalue) values (1, 'page_size', '50')")
                .executeUpdate();

        assertEquals(50, userSettingsService.getUserPageSize("admin"));
    }
}
