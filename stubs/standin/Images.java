/*
 * Stand-in, not the real thing: the PNGs that StandInServer serves. Map tiles show a plain ground
 * with the data's places as dots; layer tiles draw a session's tracks and zones; icons are a disc
 * (unit) or a diamond (POI) in the item's colour.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

class Images {

    private static final int TILE = 256;

    /**
     * Pixel of a position in a tile. The app asks for zoom as 17 - z, so (x, y, z) names tile x, y
     * of the usual web map at zoom 17 - z.
     */
    private static double[] pixel(double lon, double lat, int[] tile) {
        double n = Math.pow(2, 17 - tile[2]);
        double r = Math.toRadians(lat);
        double px = ((lon + 180) / 360 * n - tile[0]) * TILE;
        double py = ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n - tile[1]) * TILE;
        return new double[]{px, py};
    }

    static byte[] mapTile(JsonArray places, int[] tile) {
        BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, TILE, TILE);
        g.setColor(new Color(0xD6D2C8));
        g.drawRect(0, 0, TILE - 1, TILE - 1);
        g.setColor(new Color(0x6D6A63));
        for (JsonElement place : places) {
            double[] p = pixel(place.getAsJsonObject().get("x").getAsDouble(), place.getAsJsonObject().get("y").getAsDouble(), tile);
            g.fillRect((int) p[0] - 3, (int) p[1] - 3, 6, 6);
        }
        return encode(image);
    }

    static byte[] layerTile(Map<String, StandInServer.Layer> renderer, int[] tile) {
        BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (StandInServer.Layer layer : renderer.values()) {
            if (!layer.enabled)
                continue;
            g.setColor(new Color(layer.color, true));
            g.setStroke(new BasicStroke(layer.width));
            Path2D track = new Path2D.Double();
            for (double[] point : layer.points) {
                double[] p = pixel(point[0], point[1], tile);
                if (track.getCurrentPoint() == null)
                    track.moveTo(p[0], p[1]);
                else
                    track.lineTo(p[0], p[1]);
            }
            g.draw(track);
            for (double[] circle : layer.circles) {
                double[] centre = pixel(circle[0], circle[1], tile);
                // metres to pixels at this latitude and zoom
                double radius = circle[2] / (156543.03 * Math.cos(Math.toRadians(circle[1])) / Math.pow(2, 17 - tile[2]));
                g.drawOval((int) (centre[0] - radius), (int) (centre[1] - radius), (int) (2 * radius), (int) (2 * radius));
            }
        }
        return encode(image);
    }

    static byte[] icon(String color, int size, boolean diamond) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        if (diamond)
            g.fillPolygon(new Polygon(new int[]{size / 2, size - 1, size / 2, 0}, new int[]{0, size / 2, size - 1, size / 2}, 4));
        else
            g.fillOval(1, 1, size - 2, size - 2);
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
