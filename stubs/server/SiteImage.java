/*
 * Stand-in for the vendor's servers, which can't be had: the site image the app loads by the
 * site's imageName. The vendor serves an uploaded photo; the stand-in draws a picture of the site
 * (sky, a roof with one panel per 400 Wp of the site's peak power, the site's name) at the
 * requested size.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Draws a site's picture. */
final class SiteImage {

    private SiteImage() {
    }

    /** site/{siteId}/image/{imageName}?maxWidth&maxHeight (the app's R.string.image_url) */
    static Http.Reply reply(State.Site s, String imageName, int maxWidth, int maxHeight) throws IOException {
        if (s.imageName == null || !s.imageName.equals(imageName)) {
            return Http.Reply.status(404, "No image " + imageName + " for site " + s.id);
        }
        int w = Math.max(64, Math.min(maxWidth <= 0 ? 800 : maxWidth, 2000));
        int h = Math.max(48, Math.min(maxHeight <= 0 ? w * 3 / 4 : maxHeight, 2000));
        String format = imageName.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg";
        byte[] bytes = draw(s, w, h, format);
        return new Http.Reply(200, "png".equals(format) ? "image/png" : "image/jpeg", bytes);
    }

    private static byte[] draw(State.Site s, int w, int h, String format) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x4A90D9), 0, h, new Color(0xCFE8FF)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xFFD54F));
        int sun = Math.max(12, h / 6);
        g.fillOval(w - sun * 2, sun / 2, sun, sun);
        g.setColor(new Color(0x7CB342));
        g.fillRect(0, h * 4 / 5, w, h / 5 + 1);
        // house and roof
        int houseLeft = w / 8;
        int houseRight = w * 7 / 8;
        int roofBase = h * 11 / 20;
        int roofTop = h / 4;
        g.setColor(new Color(0xEFEBE9));
        g.fillRect(houseLeft + w / 20, roofBase, houseRight - houseLeft - w / 10, h * 4 / 5 - roofBase);
        Polygon roof = new Polygon(new int[]{houseLeft, houseLeft + w / 8, houseRight - w / 8, houseRight},
                new int[]{roofBase, roofTop, roofTop, roofBase}, 4);
        g.setColor(new Color(0x8D6E63));
        g.fillPolygon(roof);
        // panels: one per 400 Wp, laid out in rows on the roof
        int panels = Math.max(1, (int) Math.round(s.peakPowerKw / 0.4));
        int rows = Math.max(1, (int) Math.round(Math.sqrt(panels / 3.0)));
        int perRow = (int) Math.ceil(panels / (double) rows);
        int areaLeft = houseLeft + w / 6;
        int areaRight = houseRight - w / 6;
        int areaTop = roofTop + (roofBase - roofTop) / 10;
        int areaHeight = (roofBase - roofTop) * 8 / 10;
        double pw = (areaRight - areaLeft) / (double) perRow;
        double ph = areaHeight / (double) rows;
        g.setStroke(new BasicStroke(1f));
        int drawn = 0;
        for (int r = 0; r < rows && drawn < panels; r++) {
            for (int c = 0; c < perRow && drawn < panels; c++, drawn++) {
                int x = (int) (areaLeft + c * pw);
                int y = (int) (areaTop + r * ph);
                g.setColor(new Color(0x1A237E));
                g.fillRect(x + 1, y + 1, (int) pw - 2, (int) ph - 2);
                g.setColor(new Color(0x9FA8DA));
                g.drawRect(x + 1, y + 1, (int) pw - 2, (int) ph - 2);
            }
        }
        // name
        g.setColor(new Color(0x212121));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 14)));
        g.drawString(s.name, w / 20, h - h / 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
