package com.example.essentialsplus.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Locale;

/**
 * Colours and drawing and formatting helpers shared by the panel's views.
 */
public final class Ui
{
    public static final Color CARD = new Color(0x2B2B2B);
    public static final Color CARD_HOVER = new Color(0x363636);
    public static final Color TEXT = new Color(0xE6E6E6);
    public static final Color MUTED = new Color(0x9A9A9A);
    public static final Color FAINT = new Color(0x5E5E5E);
    public static final Color GOLD = new Color(0xFFCC4D);
    public static final Color GAIN = new Color(0x5CD65C);
    public static final Color LOSS = new Color(0xE05454);

    private Ui()
    {
    }

    /** A copy of the graphics with anti-aliasing on; the caller disposes it. */
    public static Graphics2D prepare(Graphics g)
    {
        Graphics2D copy = (Graphics2D) g.create();
        copy.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        copy.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return copy;
    }

    /** Draws the text so that it ends at x. */
    public static void drawRight(Graphics2D g, String text, int x, int y)
    {
        g.drawString(text, x - g.getFontMetrics().stringWidth(text), y);
    }

    /** The text cut to fit the width, with an ellipsis where cut. */
    public static String ellipsize(FontMetrics fm, String text, int width)
    {
        if (fm.stringWidth(text) <= width) return text;
        String cut = text;
        while (!cut.isEmpty() && fm.stringWidth(cut + "…") > width) cut = cut.substring(0, cut.length() - 1);
        return cut + "…";
    }

    public static Color alpha(Color color, int alpha)
    {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    public static Color deltaColor(long delta)
    {
        return delta > 0 ? GAIN : delta < 0 ? LOSS : MUTED;
    }

    /** An amount in short form: 950, 5.1K, 1.5M, 2B. */
    public static String gp(long value)
    {
        long size = Math.abs(value);
        if (size < 1_000) return Long.toString(value);
        if (size < 1_000_000) return shortForm(value / 1e3) + "K";
        if (size < 1_000_000_000) return shortForm(value / 1e6) + "M";
        return shortForm(value / 1e9) + "B";
    }

    public static String signedGp(long value)
    {
        return (value > 0 ? "+" : "") + gp(value);
    }

    /** The exact amount: 4,500,000 gp. */
    public static String exact(long value)
    {
        return String.format(Locale.US, "%,d gp", value);
    }

    /** A signed percentage of a ratio: 0.5 is +50.0%. */
    public static String pct(double ratio)
    {
        return String.format(Locale.US, "%+.1f%%", ratio * 100);
    }

    private static String shortForm(double value)
    {
        String text = String.format(Locale.US, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
