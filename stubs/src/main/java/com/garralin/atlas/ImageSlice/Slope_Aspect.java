// Stand-in for the maker's raster library com.garralin.atlas.ImageSlice.Slope_Aspect (it cannot be
// had). ThreeServiceImpl.analyst calls its three draw methods on the single-band GeoTIFFs that
// gdal_grid wrote (slope and aspect in degrees, nodata -9999) and gets PNG bytes back.
package com.garralin.atlas.ImageSlice;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * The raster is stretched to width x height. gdal_grid writes it north-up, and ThreeServiceImpl
 * turns the picture upside down afterwards, so it is drawn here with the southern row at the top.
 */
public class Slope_Aspect {

    private static final double NODATA = -9999;

    /**
     * Colours each pixel by its slope class; style is {"mode":"classify","ColorRamp":[hex..],
     * "Values":[breaks..]}, class i runs from Values[i] up to Values[i+1] (the last one inclusive).
     * Nodata and values outside the breaks stay transparent.
     */
    public byte[] drawSlopeImage(int width, int height, String slopeTif, String style) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        drawSlope(image, read(slopeTif), style);
        return toPng(image);
    }

    /**
     * Draws one arrow per horizontal x vertical pixel cell, pointing down the slope, its length
     * the smaller cell side times scaling. Flat cells (nodata) get none. Without alpha the
     * background is white, with it transparent.
     */
    public byte[] drawAspectImage(int width, int height, String aspectTif, int horizontal, int vertical,
                                  double scaling, boolean alpha) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (!alpha) {
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        drawAspect(image, read(aspectTif), horizontal, vertical, scaling);
        return toPng(image);
    }

    /**
     * The slope classes with the aspect arrows over them.
     */
    public byte[] drawAspect_slope_Image(int width, int height, String aspectTif, String slopeTif, String style,
                                         int horizontal, int vertical, double scaling) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        drawSlope(image, read(slopeTif), style);
        drawAspect(image, read(aspectTif), horizontal, vertical, scaling);
        return toPng(image);
    }

    private void drawSlope(BufferedImage image, Raster raster, String style) {
        JSONObject json = JSONUtil.parseObj(style);
        JSONArray ramp = json.getJSONArray("ColorRamp");
        JSONArray values = json.getJSONArray("Values");
        int[] colors = new int[ramp.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | Integer.parseInt(ramp.getStr(i), 16);
        }
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                double v = sample(raster, image, x, y);
                if (v == NODATA || Double.isNaN(v)) {
                    continue;
                }
                for (int i = 0; i < colors.length; i++) {
                    double low = values.getDouble(i);
                    double high = values.getDouble(i + 1);
                    if (v >= low && (v < high || (i == colors.length - 1 && v <= high))) {
                        image.setRGB(x, y, colors[i]);
                        break;
                    }
                }
            }
        }
    }

    private void drawAspect(BufferedImage image, Raster raster, int horizontal, int vertical, double scaling) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1.5f));
        double length = Math.min(horizontal, vertical) * scaling;
        // cells whose centre falls outside the picture get no arrow
        for (int cy = vertical / 2; cy < image.getHeight(); cy += vertical) {
            for (int cx = horizontal / 2; cx < image.getWidth(); cx += horizontal) {
                double aspect = sample(raster, image, cx, cy);
                if (aspect == NODATA || Double.isNaN(aspect)) {
                    continue;
                }
                // aspect is atan2(north, east) in degrees; north is down the picture here
                double dx = Math.cos(Math.toRadians(aspect)) * length / 2;
                double dy = Math.sin(Math.toRadians(aspect)) * length / 2;
                double tipX = cx + dx;
                double tipY = cy + dy;
                g.draw(new Line2D.Double(cx - dx, cy - dy, tipX, tipY));
                // two barbs, each a third of the arrow long, 30 degrees off the shaft
                double back = Math.atan2(-dy, -dx);
                for (double turn : new double[]{Math.PI / 6, -Math.PI / 6}) {
                    g.draw(new Line2D.Double(tipX, tipY, tipX + Math.cos(back + turn) * length / 3,
                            tipY + Math.sin(back + turn) * length / 3));
                }
            }
        }
        g.dispose();
    }

    // the raster value under picture pixel (x, y), nearest neighbour, rows counted from the south
    private double sample(Raster raster, BufferedImage image, int x, int y) {
        int col = (int) ((x + 0.5) * raster.getWidth() / image.getWidth());
        int row = (int) ((y + 0.5) * raster.getHeight() / image.getHeight());
        col = Math.min(col, raster.getWidth() - 1);
        row = Math.min(row, raster.getHeight() - 1);
        return raster.getSampleDouble(col, raster.getHeight() - 1 - row, 0);
    }

    private Raster read(String tif) {
        try {
            return ImageIO.read(new File(tif)).getRaster();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] toPng(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
