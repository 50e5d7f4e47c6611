// Stand-in for the maker's plugin framework: wraps the content rendered by a plugin's view in the host's page.
package com.valdador.plugin.framework.web.support.decorator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ViewDecorator {

    void decorate(String content, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
