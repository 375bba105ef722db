/*
 * Switches a CardLayout between two cards: a breakdown of category totals, and an item list for
 * one category or source. Clicking a breakdown row calls open through the callback set in the
 * constructor, and Back returns to the breakdown card. open reads the sources and item map kept by
 * the last update.
 */
package com.example.essentialsplus.ui;

import com.example.essentialsplus.WealthCategory;
import com.example.essentialsplus.data.SourceValue;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.runelite.client.ui.PluginPanel;

/**
 * The side panel: the wealth breakdown, and the items behind a category or source once its row is clicked.
 */
public class WealthPanel extends PluginPanel
{
    /** One item of a source: its name, quantity and value. */
    public record ItemValue(String name, int quantity, long value) {}

    private final CardLayout cards = new CardLayout();
    private final BreakdownView breakdown = new BreakdownView();
    private final JLabel title = new JLabel();
    /**
     * One column with any number of rows and 2 pixels between them; open refills it with one row
     * per item.
     */
    private final JPanel items = new JPanel(new GridLayout(0, 1, 0, 2));
    /**
     * Empty until the first update, so a row opened before then lists nothing.
     */
    private List<SourceValue> sources = List.of();
    private Map<String, List<ItemValue>> sourceItems = Map.of();

    public WealthPanel()
    {
        setLayout(cards);
        JPanel overview = new JPanel(new BorderLayout());
        overview.add(breakdown, BorderLayout.NORTH);
        JButton back = new JButton("Back");
        // Only switches the card; the old item rows stay until the next open clears them.
        back.addActionListener(e -> cards.show(this, "breakdown"));
        JPanel header = new JPanel(new BorderLayout(6, 0));
        header.add(back, BorderLayout.WEST);
        header.add(title, BorderLayout.CENTER);
        JPanel detail = new JPanel(new BorderLayout(0, 6));
        detail.add(header, BorderLayout.NORTH);
        JPanel list = new JPanel(new BorderLayout());
        // At NORTH the grid keeps its preferred height instead of stretching over the card.
        list.add(items, BorderLayout.NORTH);
        detail.add(list, BorderLayout.CENTER);
        add(overview, "breakdown");
        add(detail, "items");
        breakdown.setOnOpen(this::open);
    }

    /** Shows each category's value now and at the range start, and each source with its items. */
    public void update(long[] current, long[] start, List<SourceValue> sources, Map<String, List<ItemValue>> sourceItems)
    {
        this.sources = sources;
        this.sourceItems = sourceItems;
        breakdown.update(current, sources, start);
    }

    /** Lists the items of the sources behind a view: a category's sources, else the source of that title. */
    private void open(String view, String title)
    {
        // A source is kept when viewOf, applied to the category looked up by its ordinal, equals
        // the view, so one view can gather several sources.
        List<SourceValue> shown = sources.stream()
            .filter(s -> view.equals(BreakdownView.viewOf(WealthCategory.values()[s.category])))
            .collect(Collectors.toList());
        // No source matched the view, so the title is taken as one source's name; if that matches
        // nothing too, the list stays empty.
        if (shown.isEmpty())
        {
            shown = sources.stream().filter(s -> s.name.equals(title)).collect(Collectors.toList());
        }
        this.title.setText(title);
        items.removeAll();
        for (SourceValue source : shown)
        {
            // Each shown source's name must be a key in sourceItems, since the result is iterated
            // without a null check.
            for (ItemValue item : sourceItems.get(source.name))
            {
                JPanel amounts = new JPanel(new GridLayout(1, 2, 6, 0));
                // The quantity is grouped with US commas, so 12500 shows as 12,500, while the
                // value takes the short form, such as 1.5M for 1,500,000.
                amounts.add(new JLabel(String.format(Locale.US, "%,d", item.quantity()), SwingConstants.RIGHT));
                amounts.add(new JLabel(Ui.gp(item.value()), SwingConstants.RIGHT));
                JPanel row = new JPanel(new BorderLayout(6, 0));
                row.add(new JLabel(item.name()), BorderLayout.CENTER);
                row.add(amounts, BorderLayout.EAST);
                items.add(row);
            }
        }
        // Rows were changed after layout, so revalidate and repaint make Swing lay out and draw
        // the new children.
        items.revalidate();
        items.repaint();
        cards.show(this, "items");
    }
}
