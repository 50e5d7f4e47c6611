/*
 * Stores and serves user avatars with native SQL on pm_user_avatars, joined to usertable through
 * the user's objectid. Saving decodes the upload, crops it to the chosen rectangle, scales it to a
 * 160-pixel and a 40-pixel PNG and replaces the user's row; reading picks one of the two columns.
 */
package com.valdador.pwfl.administration.user;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Users' avatars in pm_user_avatars: a square PNG and its mini version. */
@Service("userAvatarService")
@Transactional
public class UserAvatarService {

    private static final int AVATAR_SIZE = 160;

    private static final int MINI_AVATAR_SIZE = 40;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Only the selected column depends on the flag; no row for the user gives an empty Optional,
     * and several rows give the first one.
     */
    public Optional<byte[]> getUserAvatar(String userName, boolean miniAvatar) {
        List<?> avatars = sessionFactory.getCurrentSession()
                .createNativeQuery("select " + (miniAvatar ? "a.mini_avatar" : "a.avatar")
                        + " from pm_user_avatars a join usertable u on a.user_id = u.objectid where u.userid = :userName")
                .setParameter("userName", userName).list();
        return avatars.stream().map(byte[].class::cast).findFirst();
    }

    /** Crops the image to the area and saves it as the user's avatar; empty when the bytes are no image. */
    public Optional<byte[]> saveUserAvatar(String userName, byte[] image, Rectangle area) throws IOException {
        // ImageIO.read yields null when no installed reader recognises the bytes, which is the
        // empty case of this method.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        if (source == null) {
            return Optional.empty();
        }
        // The area is in source pixels and must lie inside the image, otherwise getSubimage throws
        // RasterFormatException.
        BufferedImage cropped = source.getSubimage(area.x, area.y, area.width, area.height);
        byte[] avatar = scale(cropped, AVATAR_SIZE);
        // Deleting first leaves one row per user after the insert; for an unknown login both
        // subselects match nothing, so no row is written, yet the avatar bytes are still returned.
        sessionFactory.getCurrentSession().createNativeQuery("delete from pm_user_avatars where user_id = "
                + "(select objectid from usertable where userid = :userName)")
                .setParameter("userName", userName).executeUpdate();
        sessionFactory.getCurrentSession().createNativeQuery("insert into pm_user_avatars (user_id, avatar, mini_avatar) "
                + "select objectid, :avatar, :miniAvatar from usertable where userid = :userName")
                .setParameter("avatar", avatar).setParameter("miniAvatar", scale(cropped, MINI_AVATAR_SIZE))
                .setParameter("userName", userName).executeUpdate();
        return Optional.of(avatar);
    }

    /**
     * Draws the whole image onto a size-by-size ARGB canvas with bilinear filtering and encodes it
     * as PNG; the aspect ratio is not kept, so a 300 by 200 crop is stretched to 160 by 160.
     */
    private static byte[] scale(BufferedImage image, int size) throws IOException {
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, size, size, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }
}
