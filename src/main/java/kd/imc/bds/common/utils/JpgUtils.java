/*
 * Reads a picture from the attachment file service and draws it rotated onto a canvas sized to the
 * turned picture. It uploads the result as a jpg and reports the new file's download address and a
 * thumbnail size through the caller's JSON object.
 */
package kd.imc.bds.common.utils;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 图片工具
 */
public class JpgUtils {
    private static final Log LOGGER = LogFactory.getLog(JpgUtils.class);
    private static final int THUMB_WIDTH = 130;
    private static final int THUMB_HEIGHT = 86;

    /**
     * Rotates the stored picture clockwise by the angle and stores the result as a jpg; puts into info its
     * download address (fileUrl) and the thumbnail size that keeps its proportions within 130x86 (width,
     * height). A picture that cannot be read leaves info as it was.
     */
    public static void jpgRotate(String url, int angle, JSONObject info) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            BufferedImage source = ImageIO.read(in);
            // ImageIO.read returns null when no installed reader knows the format.
            if (source == null) {
                return;
            }
            // The canvas is the turned picture's bounding box. For example, a 200x100 picture at
            // 90 degrees has sin 1 and cos 0, so it gives a 100x200 canvas.
            double radians = Math.toRadians(angle);
            double sin = Math.abs(Math.sin(radians));
            double cos = Math.abs(Math.cos(radians));
            int width = (int) Math.round(source.getWidth() * cos + source.getHeight() * sin);
            int height = (int) Math.round(source.getWidth() * sin + source.getHeight() * cos);
            // jpg has no alpha channel, so the canvas is plain RGB. Corners the picture does not
            // cover keep the zero pixel, which is black.
            BufferedImage rotated = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rotated.createGraphics();
            AffineTransform transform = new AffineTransform();
            // Transforms apply last-added first: the picture's centre goes to the origin, turns
            // there, then moves to the canvas centre, so nothing is cut off.
            transform.translate(width / 2.0, height / 2.0);
            transform.rotate(radians);
            transform.translate(-source.getWidth() / 2.0, -source.getHeight() / 2.0);
            g.drawImage(source, transform, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rotated, "jpg", out);
            // nanoTime keeps uploads with the same angle in separate paths.
            String rotatedUrl = FileServiceFactory.getAttachmentFileService().upload(
                    "rotate/" + System.nanoTime() + "/" + angle + ".jpg", new ByteArrayInputStream(out.toByteArray()));
            // The same factor on both sides keeps the proportions. For example, 400x200 gives
            // min(0.325, 0.43) = 0.325, so 130x65.
            double scale = Math.min((double) THUMB_WIDTH / width, (double) THUMB_HEIGHT / height);
            // info is written only after the upload succeeds, so a failure leaves it untouched.
            info.put("fileUrl", UrlServiceUtils.getDownloadUrl(rotatedUrl));
            info.put("width", (int) Math.round(width * scale));
            info.put("height", (int) Math.round(height * scale));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("图片旋转失败{}", url);
            LOGGER.error(e);
        }
    }
}
