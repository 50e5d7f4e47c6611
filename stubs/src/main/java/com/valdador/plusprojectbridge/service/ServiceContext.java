// Stand-in for the project-management bridge's call context: the user on whose behalf the current thread calls the services.
package com.valdador.plusprojectbridge.service;

public class ServiceContext {

    private final ThreadLocal<String> currentUser = new ThreadLocal<>();

    public void setCurrentUser(String userName) {
        currentUser.set(userName);
    }

    public String getCurrentUser() {
        return currentUser.get();
    }

    public void clear() {
        currentUser.remove();
    }
}
