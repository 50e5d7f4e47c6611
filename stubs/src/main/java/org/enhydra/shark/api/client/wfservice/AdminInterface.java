// Stand-in for the workflow engine's admin interface (org.enhydra.shark.api.client.wfservice): access to its admin services.
package org.enhydra.shark.api.client.wfservice;

public class AdminInterface {

    public AdminMisc getAdminMisc() {
        return new AdminMisc();
    }

    public UserGroupAdministration getUserGroupAdministration() {
        return new UserGroupAdministration();
    }
}
