package com.valdador.pwfl.web.support.plugin;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;

import java.util.HashMap;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ComponentDefinition;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TilesDecoratorTest extends ContextTest {

    @Test
    public void forwardsToTheLayoutWithThePluginContentAsBodyOrIncludesItInsideATile() throws Exception {
        ComponentDefinition definition = new ComponentDefinition("layout", "/WEB-INF/jsp/layout.jsp", new HashMap<>());
        definition.put("title", "Wtyczki", true);
        TilesDecorator decorator = new TilesDecorator(definition);

        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        decorator.decorate("<p>plugin</p>", request, response);
        assertEquals("/WEB-INF/jsp/layout.jsp", response.getForwardedUrl());
        assertEquals("<p>plugin</p>", ComponentContext.getContext(request).getAttribute("body").toString());

        MockHttpServletRequest inner = new MockHttpServletRequest();
        ComponentContext tile = new ComponentContext();
        tile.putAttribute("title", "Zadania");
        ComponentContext.setContext(tile, inner);
        MockHttpServletResponse innerResponse = new MockHttpServletResponse();
        decorator.decorate("<p>inner</p>", inner, innerResponse);
        assertEquals("/WEB-INF/jsp/layout.jsp", innerResponse.getIncludedUrl());
        assertEquals("Zadania", tile.getAttribute("title"));
        assertEquals("<p>inner</p>", tile.getAttribute("body").toString());
    }
}
