/*
 * Checks the view decorator that the plugin framework supplies, in two situations. When no Tiles
 * context is on the request, it forwards to layout.jsp and stores the plugin HTML as the body
 * attribute of a context it attaches to the request. When a ComponentContext is already set, as
 * when rendering inside a tile, it includes the layout instead and puts body into that existing
 * context.
 */
package com.valdador.pwfl.web.support.plugin;

import static org.junit.Assert.assertEquals;

import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.pwfl.ContextTest;

import org.apache.struts.tiles.ComponentContext;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TilesDecoratorTest extends ContextTest {

    @Autowired
    private PluginFramework framework;

    @Test
    public void thePluginFrameworkForwardsToTheLayoutWithThePluginContentAsBodyOrIncludesItInsideATile() throws Exception {
        ViewDecorator decorator = framework.getViewDecorator();

        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        decorator.decorate("<p>plugin</p>", request, response);
        assertEquals("/WEB-INF/jsp/layout.jsp", response.getForwardedUrl());
        // getContext reads back the context that the decorator stored on the request; body is
        // compared through toString.
        assertEquals("<p>plugin</p>", ComponentContext.getContext(request).getAttribute("body").toString());

        MockHttpServletRequest inner = new MockHttpServletRequest();
        ComponentContext tile = new ComponentContext();
        tile.putAttribute("title", "Zadania");
        // Placing a context on the request beforehand makes the decorator treat this call as
        // rendering inside a tile.
        ComponentContext.setContext(tile, inner);
        MockHttpServletResponse innerResponse = new MockHttpServletResponse();
        decorator.decorate("<p>inner</p>", inner, innerResponse);
        assertEquals("/WEB-INF/jsp/layout.jsp", innerResponse.getIncludedUrl());
        // title survives, so the decorator adds body to the existing context instead of replacing
        // it.
        assertEquals("Zadania", tile.getAttribute("title"));
        assertEquals("<p>inner</p>", tile.getAttribute("body").toString());
    }
}
