/*
 * Renders a Swing panel that lists each wealth category's current value, its share of the total
 * and its change since the range start, with per-source lines beneath some rows. update() rebuilds
 * the row list from per-category arrays and a source list. paintComponent then lays the rows out
 * top to bottom, storing each row's y and rebuilding the list of clickable bands. The mouse
 * handlers read that band list to pick the cursor and, on press, pass a view key and title to the
 * open callback, so clicks only resolve once a paint has run. Tooltips also use the y values
 * stored during painting.
 */
package com.example.essentialsplus.ui;

import com.example.essentialsplus.WealthCategory;
import com.example.essentialsplus.data.SourceValue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.JComponent;

import net.runelite.client.ui.FontManager;

/**
 * Category shares within the range. Click a category or a source row to drill in.
 * Rows track hover, show a share bar and change vs range start; custom tooltips
 * add exact values and the change.
 */
class BreakdownView extends JComponent
{
    /**
     * Pixel heights of a category row (ROW) and of each source line under it (SUB);
     * getPreferredSize and paintComponent both build the layout from these.
     */
    private static final int ROW = 40;
    private static final int SUB = 15;

    /**
     * One category's current and range-start values, whether a change may be shown, its merged
     * source lines, and the y it was last painted at.
     */
    private static final class Row
    {
        WealthCategory category;
        long value, start;
        boolean hasStart;
        List<SourceValue> subs = new ArrayList<>();
        /**
         * Written by paintComponent and read by getToolTipText, so it stays 0 until the first
         * paint.
         */
        int y;
    }

    private final List<Row> rows = new ArrayList<>();
    /**
     * Entries hold Integer y0, exclusive y1, a view key and a title; cleared and refilled on each
     * non-empty paint in top-to-bottom order.
     */
    private final List<Object[]> hits = new ArrayList<>(); // {y0,y1,view,title}
    private long total;
    /**
     * -1 means the pointer is outside; painting starts at y 4, so no band matches and nothing is
     * highlighted.
     */
    private int hoverY = -1;
    private BiConsumer<String, String> onOpen;

    BreakdownView()
    {
        // A non-null tooltip text registers the component with Swing's tooltip manager, which then
        // calls getToolTipText(MouseEvent).
        setToolTipText("");
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override public void mouseMoved(MouseEvent e) { hoverY = e.getY(); Object[] h = hitAt(e.getY()); setCursor(Cursor.getPredefinedCursor(h != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR)); repaint(); }
            @Override public void mouseExited(MouseEvent e) { hoverY = -1; repaint(); }
            @Override public void mousePressed(MouseEvent e)
            {
                Object[] h = hitAt(e.getY());
                if (h != null && onOpen != null) onOpen.accept((String) h[2], (String) h[3]);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    void setOnOpen(BiConsumer<String, String> onOpen) { this.onOpen = onOpen; }

    private Object[] hitAt(int y)
    {
        for (Object[] h : hits) if (y >= (int) h[0] && y < (int) h[1]) return h;
        return null;
    }

    /**
     * Any category not listed, IMPORTED included, maps to null, and paintComponent then adds no
     * click band or hover highlight for its row.
     */
    static String viewOf(WealthCategory c)
    {
        switch (c)
        {
            case BANK: return "bank";
            case INVENTORY: return "inventory";
            case EQUIPMENT: return "equipment";
            case STORAGE: return "storage";
            case COFFERS: return "coffers";
            case GRAND_EXCHANGE: return "ge";
            default: return null;
        }
    }

    /**
     * Three source names open their own views; every other source falls back to its category's
     * view, which may be null.
     */
    private static String viewOf(String sourceName, WealthCategory c)
    {
        switch (sourceName)
        {
            case "Looting bag": return "lootingBag";
            case "Seed vault": return "seedVault";
            case "Rune pouch": return "runePouch";
            default: return viewOf(c);
        }
    }

    /**
     * Arrays are indexed by category ordinal, and missing slots read as 0. A null current leaves
     * no rows. When current is non-null, sources is iterated, so it must not be null.
     */
    void update(long[] current, List<SourceValue> sources, long[] start)
    {
        rows.clear();
        total = 0;
        if (current != null)
        {
            for (WealthCategory c : WealthCategory.values())
            {
                long v = c.ordinal() < current.length ? current[c.ordinal()] : 0;
                long s = start != null && c.ordinal() < start.length ? start[c.ordinal()] : 0;
                // Added before the skip below, so shares are measured against the sum of every
                // category.
                total += v;
                if (v == 0 && s == 0) continue;

                Row r = new Row();
                r.category = c;
                r.value = v;
                r.start = s;
                // A change is shown only when start exists, the category is not IMPORTED and start
                // holds no IMPORTED value; for example, an IMPORTED start of 500 hides the change
                // on every row.
                r.hasStart = start != null && c != WealthCategory.IMPORTED &&
                    (start.length <= WealthCategory.IMPORTED.ordinal() || start[WealthCategory.IMPORTED.ordinal()] == 0);

                Map<String, Long> merged = new LinkedHashMap<>();
                // Only sources with a positive value are kept, and entries with the same name are
                // summed; insertion order is kept until the sort below.
                for (SourceValue sv : sources) if (sv.category == c.ordinal() && sv.value > 0)
                    merged.merge(sv.name, sv.value, Long::sum);
                // A single source named like the category would just repeat the header, so no
                // sub-lines are added in that case.
                boolean onlySelf = merged.size() == 1 && merged.containsKey(c.getLabel());
                if (!onlySelf)
                {
                    merged.forEach((name, amount) -> r.subs.add(new SourceValue(name, c.ordinal(), amount)));
                    r.subs.sort((a, b) -> Long.compare(b.value, a.value));
                }
                rows.add(r);
            }
        }
        // Drops an IMPORTED row whose current value is 0 even when its start value was non-zero.
        rows.removeIf(r -> r.value == 0 && r.category == WealthCategory.IMPORTED);
        rows.sort((a, b) -> Long.compare(b.value, a.value));
        revalidate();
        repaint();
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
        // Uses the y stored by the last paint.
        for (Row r : rows)
            if (e.getY() >= r.y && e.getY() < r.y + ROW)
            {
                String s = "<html><b>" + r.category.getLabel() + "</b><br>" + Ui.exact(r.value);
                if (r.hasStart)
                    s += "<br>Start of range: " + Ui.exact(r.start) + "<br>Change: " + Ui.exact(r.value - r.start);
                return s + "</html>";
            }
        return null;
    }

    @Override
    public Dimension getPreferredSize()
    {
        int h = 8;
        // 8 pixels of padding plus each row and its sub-lines; for example, two rows with one
        // holding 3 sources gives 8 + 40 + 40 + 45 = 133.
        for (Row r : rows) h += ROW + r.subs.size() * SUB;
        return new Dimension(10, rows.isEmpty() ? ROW : h);
    }

    @Override
    protected void paintComponent(Graphics g0)
    {
        Graphics2D g = Ui.prepare(g0);
        int w = getWidth();
        g.setColor(Ui.CARD);
        g.fillRoundRect(0, 0, w, getHeight(), 8, 8);

        g.setFont(FontManager.getRunescapeSmallFont());
        FontMetrics sfm = g.getFontMetrics();

        if (rows.isEmpty())
        {
            g.setColor(Ui.MUTED);
            String s = "No data yet";
            g.drawString(s, (w - sfm.stringWidth(s)) / 2, ROW / 2 + sfm.getAscent() / 2);
            g.dispose();
            return;
        }

        int pad = 8;
        int y = 4;
        // Rebuilt here so the bands match exactly what is drawn; when there are no rows the early
        // return above leaves the old bands in place.
        hits.clear();
        for (Row r : rows)
        {
            r.y = y;
            String view = viewOf(r.category);
            if (view != null)
            {
                hits.add(new Object[]{y, y + ROW, view, r.category.getLabel()});
                if (hoverY >= y && hoverY < y + ROW)
                {
                    g.setColor(Ui.CARD_HOVER.brighter());
                    g.fillRoundRect(3, y, w - 6, ROW, 6, 6);
                }
            }

            // For example, 250 out of a total of 1000 gives 0.25, drawn as "25.0%" and as a bar a
            // quarter of barW long.
            double share = total > 0 ? (double) r.value / total : 0;
            g.setFont(FontManager.getRunescapeFont());
            FontMetrics fm = g.getFontMetrics();
            int base = y + 3 + fm.getAscent();
            g.setColor(r.category.getColor());
            g.fillRoundRect(pad, base - fm.getAscent() + 3, 8, 8, 3, 3);
            g.setColor(Ui.TEXT);
            g.drawString(r.category.getLabel(), pad + 13, base);
            g.setColor(Ui.GOLD);
            Ui.drawRight(g, Ui.gp(r.value), w - pad, base);

            g.setFont(FontManager.getRunescapeSmallFont());
            int base2 = base + sfm.getAscent() + 1;
            g.setColor(Ui.MUTED);
            g.drawString(String.format(Locale.US, "%.1f%%", share * 100), pad + 13, base2);
            if (r.hasStart)
            {
                long d = r.value - r.start;
                g.setColor(Ui.deltaColor(d));
                String ds = d == 0 ? "±0" : Ui.signedGp(d);
                // The percentage is added only when start is positive, which avoids dividing by
                // zero; start 200 and value 250 give d 50 and a ratio of 0.25.
                if (d != 0 && r.start > 0) ds += " (" + Ui.pct((double) d / r.start) + ")";
                Ui.drawRight(g, ds, w - pad, base2);
            }

            int barY = y + ROW - 7;
            int barW = w - pad * 2;
            g.setColor(Ui.alpha(Color.WHITE, 14));
            g.fillRoundRect(pad, barY, barW, 4, 4, 4);
            g.setColor(r.category.getColor());
            // The bar is at least 3 pixels wide so that tiny shares stay visible; with barW 200
            // and a share of 0.25 it is 50 pixels.
            g.fillRoundRect(pad, barY, Math.max(3, (int) Math.round(barW * share)), 4, 4, 4);
            y += ROW;

            for (SourceValue s : r.subs)
            {
                String subView = viewOf(s.name, r.category);
                if (subView != null)
                {
                    hits.add(new Object[]{y, y + SUB, subView, s.name});
                    if (hoverY >= y && hoverY < y + SUB)
                    {
                        g.setColor(Ui.CARD_HOVER.brighter());
                        g.fillRoundRect(3, y, w - 6, SUB, 4, 4);
                    }
                }
                int sb = y + sfm.getAscent();
                g.setColor(Ui.FAINT);
                g.fillOval(pad + 14, sb - sfm.getAscent() / 2 - 1, 3, 3);
                String val = Ui.gp(s.value);
                g.setColor(Ui.MUTED);
                // The name gets whatever width is left after padding, the 24-pixel indent area,
                // the value text and a 6-pixel gap, and is shortened to fit.
                g.drawString(Ui.ellipsize(sfm, s.name, w - pad * 2 - 24 - sfm.stringWidth(val) - 6), pad + 22, sb);
                Ui.drawRight(g, val, w - pad, sb);
                y += SUB;
            }
        }
        g.dispose();
    }
}
