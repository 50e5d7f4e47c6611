/*
 * Draws a six-character random text as a 180 by 50 JPEG with eight noise lines and separately
 * tilted letters. The text is stored under the caller's captcha id on the first request. Each
 * later request for that id redraws the stored text with fresh lines, colours and angles, so the
 * text stays stable but the image bytes do not.
 */
package com.valdador.pwfl.administration.user.security.captcha.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

/** Captcha images of random texts; the text of a captcha id is kept for 10 minutes, so its image can be asked again. */
@Service
public class CaptchaService {

    /**
     * Each of the six positions is drawn uniformly from these 55 characters, which gives 55^6,
     * about 2.8e10, possible texts.
     */
    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";

    private static final int TEXT_LENGTH = 6;

    private static final int WIDTH = 180;

    private static final int HEIGHT = 50;

    private final SecureRandom random = new SecureRandom();

    private final Cache<String, String> texts = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    /** The JPEG image of the captcha's text. */
    public byte[] getCaptcha(String captchaId) throws ExecutionException, IOException {
        // Guava's get with a loader returns the stored text, or runs randomText and stores its
        // result. A failure inside the loader reaches the caller as ExecutionException.
        String text = texts.get(captchaId, this::randomText);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 8; i++) {
            graphics.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            graphics.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
        }
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < text.length(); i++) {
            // The tilt is in radians, in [-0.3, 0.3). Rotating about the letter's own baseline
            // point and then back by the same angle keeps one letter's tilt from carrying over to
            // the next.
            double angle = (random.nextDouble() - 0.5) * 0.6;
            // Letters sit 27 px apart at x = 12, 39, 66, 93, 120 and 147, which keeps six 30-point
            // letters inside the 180 px width.
            int x = 12 + i * 27;
            graphics.rotate(angle, x, 35);
            // Text channels stay below 120 while line channels go up to 199, so letters come out
            // darker than the noise.
            graphics.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            graphics.drawString(String.valueOf(text.charAt(i)), x, 35);
            graphics.rotate(-angle, x, 35);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private String randomText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < TEXT_LENGTH; i++) {
            text.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return text.toString();
    }
}
