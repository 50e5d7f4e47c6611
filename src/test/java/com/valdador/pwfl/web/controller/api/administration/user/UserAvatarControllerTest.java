/*
 * Drives the avatar endpoints through MockMvc on the web application context, with admin active in
 * UserContext. The default avatar image must be served until an image is uploaded, and the mini
 * variant must follow the skin stored in pm_userdata. A non-image upload must be rejected with
 * 400, and an uploaded PNG must be cropped to the given rectangle and scaled. The class is
 * transactional, so the skin row and the saved avatar are rolled back after the test.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.user.UserAvatarProperties;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

@Transactional
public class UserAvatarControllerTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private UserService userService;

    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Activated before each test and deactivated after it, so the user does not carry over
        // into other tests.
        UserContext.activate(new UserContext(userService.getUser("admin")));
    }

    @After
    public void tearDown() {
        UserContext.deactivate();
    }

    private byte[] avatar(boolean mini) throws Exception {
        // Setting the servlet path to /api splits it off the URI, so the controller mapping sees
        // the rest of the path.
        return mvc.perform(get("/api/users/avatar").servletPath("/api").param("userName", "admin")
                .param("miniAvatar", String.valueOf(mini))).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsByteArray();
    }

    @Test
    public void theDefaultAvatarOfTheSkinUntilAnUploadedImageIsCroppedAndScaled() throws Exception {
        assertArrayEquals(UserAvatarProperties.DEFAULT_AVATAR, avatar(false));
        // The row is for userid 1, which the next assertion treats as admin, and its skin switches
        // the mini avatar to the orange default.
        new JdbcTemplate(dataSource).update("insert into pm_userdata (userid, userfieldname, userfieldvalue) values (1, 'skin', 'pwfl-orange')");
        assertArrayEquals(UserAvatarProperties.DEFAULT_AVATAR_ORANGE, avatar(true));

        // A 300x200 image whose left half stays black, the zero pixel value of TYPE_INT_RGB, and
        // whose columns 150 to 299 are painted white.
        BufferedImage photo = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = photo.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(150, 0, 150, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        // The text file must be refused with 400, even though its crop values are valid.
        mvc.perform(multipart("/api/users/avatar").file(new MockMultipartFile("file", "notes.txt", "text/plain", new byte[] {1}))
                .servletPath("/api").param("x", "0").param("y", "0").param("w", "1").param("h", "1"))
                .andExpect(status().isBadRequest());
        // The crop covers x 100 to 199 and y 50 to 149. It straddles the colour border at x 150,
        // so its left half is black and its right half white.
        byte[] saved = mvc.perform(multipart("/api/users/avatar").file(new MockMultipartFile("file", "me.png", "image/png", png.toByteArray()))
                .servletPath("/api").param("x", "100").param("y", "50").param("w", "100").param("h", "100"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();

        // The body returned by the upload is exactly what the avatar endpoint serves afterwards.
        assertArrayEquals(saved, avatar(false));
        BufferedImage full = ImageIO.read(new ByteArrayInputStream(saved));
        // The 100x100 crop is scaled to 160 pixels wide. Pixel 0,0 comes from the black part and
        // 159,159 from the white part, so the scaled image keeps the split.
        assertEquals(160, full.getWidth());
        assertEquals(Color.BLACK.getRGB(), full.getRGB(0, 0));
        assertEquals(Color.WHITE.getRGB(), full.getRGB(159, 159));
        // The mini variant of the same upload is 40 pixels high.
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(avatar(true))).getHeight());
    }
}
