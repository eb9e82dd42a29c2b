/*
 * Draws a bordered 4-pixel-high track, and a 2-pixel inner panel inside it widens one pixel at a
 * time. initWork resets the count and animates the first 20% of the width. Each unit passed to
 * incProgress then schedules more pixel steps, sharing the remaining 80% among totalValue units
 * and carrying the leftover fraction in remainings. Steps are timed on one static daemon Timer,
 * but each resize is handed to the Swing event thread, so finishedPixels is incremented only
 * there. initWork must run before incProgress, because incProgress divides the width by
 * totalValue.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * This panel displays a progress bar that grows in animated pixel steps
 */
public class ProgressBar extends JPanel {
    private final I18Ner i18n;
    private final JPanel innerPanel;
    private int width;
    private int totalValue;
    private volatile int finishedPixels = 0;
    /**
     * Shared by every bar; the one timer thread runs all scheduled tasks in turn, and as a daemon
     * it does not keep the JVM alive.
     */
    private static final Timer paintTimer = new Timer(true);
    private static final float INITIALIZING_PERCENT = 0.20f;
    private double remainings = 0.0;
    public ProgressBar(I18Ner i18n, int width) {
        super(new MigLayout("ins 0, h 4!, w " + width + "!"));
        this.width = width;
        this.i18n = i18n;
        setBackground(i18n.getColor("progress-bar-track-color"));
        setBorder(BorderFactory.createLineBorder(i18n.getColor("progress-bar-border-color")));
        this.innerPanel = new JPanel(new MigLayout("ins 0, h 2!"));
        innerPanel.setBackground(i18n.getColor("progress-bar-finish-color"));
        add(innerPanel, "gaptop 1");
    }

    public void initWork(int totalValue) {
        finishedPixels = 0;
        this.totalValue = totalValue;
        // For example, a width of 200 gives floor(40.0) = 40 one-pixel steps, 5 ms apart.
        animateProgress(5, (int)Math.floor(width*INITIALIZING_PERCENT));
    }


    private void animateProgress(int speed, final int howManyPixelIncrements) {

            // nothing to animate; the task below would otherwise never cancel
            if (howManyPixelIncrements <= 0) {
                return;
            }

            // Starts at once and repeats every speed ms, one pixel per run, until the counter
            // reaches the requested number.
            paintTimer.schedule(new TimerTask() {

                int i = 0;
                @Override
                public void run()
                {
                    i++;
                    incPanelSize();
                    if(i == howManyPixelIncrements) {
                        cancel();
                    }
                }
            }
                    , 0, speed);

    }

    /**
     * @param incrementBy how much we need to increment the progress bar
     */
    public void incProgress(int incrementBy) {
        // Pixels per unit over the 80% left after initWork; width 200 and totalValue 10 give 16.0.
        float addition = (width*1.0f/(totalValue))*(1-INITIALIZING_PERCENT);
        for(int i = 0; i < incrementBy; i++) {
            // Each unit schedules its own task, so several tasks may interleave on the timer
            // thread. The period is capped at 8 ms.
            animateProgress(Math.min(8, totalValue), (int)Math.floor(remainings+ addition));
            // Keeps the fractional pixel for the next unit. For width 100 and totalValue 30,
            // addition is about 2.667, so the steps go 2, then 3, then 3 as the remainder builds
            // up.
            remainings = remainings+addition - Math.floor(remainings + addition);
        }
    }

    private void incPanelSize() {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                finishedPixels++;
                // MigLayout reads the minimum size, so revalidate is needed before the wider bar
                // is laid out.
                innerPanel.setMinimumSize(new Dimension(finishedPixels, 2));
                revalidate();
                repaint();
            }
        });
    }

    public int getTotalValue() {
        return totalValue;
    }
}
