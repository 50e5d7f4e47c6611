/*
 * Renders given content inside a Tiles layout. The content becomes the definition's body
 * attribute, and the request's Tiles context is either created or extended. The definition's
 * controller runs if it has one, and the layout path is then forwarded or included. With no
 * existing context this is the top-level render, so the layout is forwarded. With an existing
 * context it is nested in another tile, so the layout is included instead.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ComponentDefinition;
import org.apache.struts.tiles.Controller;
import org.springframework.util.Assert;

public class TilesDecorator implements ViewDecorator{

	private ComponentDefinition componentDefinition;

	public TilesDecorator(ComponentDefinition componentDefinition) {
		Assert.notNull(componentDefinition, "Component definition must not be null");
		this.componentDefinition = componentDefinition;
	}

	@Override
	public void decorate(String content, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		boolean include = false;
		// This mutates the held definition, so every call overwrites the body left by the previous
		// one.
		componentDefinition.put("body", content, true);

		// renderuj szablon tiles.
		ComponentContext componentContext = ComponentContext.getContext(request);
		if (componentContext == null) {
			componentContext = new ComponentContext(componentDefinition.getAttributes());
			ComponentContext.setContext(componentContext, request);
		} else {
			include = true;
			// Only attributes that are absent from the enclosing context are added; any attribute
			// it already holds keeps its existing value.
			componentContext.addMissing(componentDefinition.getAttributes());
		}
		try {
			// The controller runs before dispatching, so attributes it puts into the context are
			// visible to the layout page.
			Controller controller = componentDefinition.getOrCreateController();
			if (controller != null) {
				controller.perform(componentContext, request, response, request.getServletContext());
			}
		} catch (InstantiationException e) {
			throw new ServletException("Nie udało się stworzyć kontrollera dla definicji [" + componentDefinition.getName() + "]");
		}
		String url = componentDefinition.getPath();

		if (include) {
			doInclude(url, request, response);
		} else {
			doForward(url, request, response);
		}
	}

	private void doInclude(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		getRequestDispatcher(path, request).include(request, response);
	}

	private void doForward(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (response.isCommitted()) {
			// response already committed: fall back to include
			getRequestDispatcher(path, request).include(request, response);
		} else {
			getRequestDispatcher(path, request).forward(request, response);
		}
	}

	private RequestDispatcher getRequestDispatcher(String path, HttpServletRequest request) throws ServletException {
		RequestDispatcher rd = request.getRequestDispatcher(path);
		// A missing dispatcher becomes a ServletException naming the path, rather than a
		// NullPointerException at the dispatch call.
		if (rd == null) {
			throw new ServletException("Nie znaleziono RequestDispatchera  dla adresu [" + path + "]");
		}
		return rd;
	}
}
