/*
 * Scheduled task that exercises the PlusProject client end to end. It logs in, creates a project
 * named aaa of type 1, and sets three indexes holding a text, an integer and a decimal value. It
 * then opens one task assigned to the admin user. Exceptions propagate to the caller.
 */
package com.valdador.pwfl.util.extension.P0076.plusproject;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlusProjectTest {

    private static final Logger logger = LoggerFactory.getLogger(PlusProjectTest.class);

    @AdvancedTask(description = "Test api plusprojectu", name = "plusproject test")
    public static void test() throws Exception {
        UserService userService = ServiceFactory.getUserService();
        User admin = userService.getUser("admin");

        // The constructor already performs the login, so no separate call is needed before
        // createProject.
        PlusProjectClient plusProject = new PlusProjectClient();
        Project p = plusProject.createProject("aaa", 1L);
        logger.debug("Created project [{}]", p);
        
        Map<String, Object> indexes = new HashMap<>();
        indexes.put("tekst", "tekst");
        indexes.put("calk", 123);
        indexes.put("zm", 1.23);
        plusProject.setProjectIndexes(p, indexes);
        logger.debug("Project with added indexes [{}]", p);
        
        Task t = plusProject.createTask(p.getId(), "nowe zadanie1", admin);
        logger.debug("Created task [{}]", t);
    }
}
