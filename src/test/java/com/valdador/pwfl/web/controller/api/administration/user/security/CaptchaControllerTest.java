/*
 * Requests the captcha for key login-1 through MockMvc and checks that it comes back with status
 * 200 and content type image/jpeg. ImageIO must also be able to decode the body into an image 180
 * pixels wide and 50 high.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.ContextTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class CaptchaControllerTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Test
    public void aCaptchaIsAJpegImage() throws Exception {
        byte[] body = MockMvcBuilders.webAppContextSetup(context).build()
                .perform(get("/api/captcha/login-1").servletPath("/api"))
                .andExpect(status().isOk()).andExpect(content().contentType("image/jpeg"))
                .andReturn().getResponse().getContentAsByteArray();
        // ImageIO.read returns null for bytes it cannot decode, so a body that is not an image
        // fails at getWidth with a NullPointerException rather than at an assertion.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
        assertEquals(180, image.getWidth());
        assertEquals(50, image.getHeight());
    }
}
