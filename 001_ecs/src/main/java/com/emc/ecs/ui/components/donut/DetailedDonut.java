/*
 * Extends the donut chart with a text label beside each value and a framed look for each snapshot
 * arc. paint lets the base class draw the ring, clears the label rectangles from the previous
 * paint, then walks the calculator's four quarter lists and places a label for each positive
 * value. Each label is moved along the ring until it stops overlapping labels already placed in
 * the same paint. updateSize switches the radius key and all fonts to size-suffixed resource keys.
 */
package com.emc.ecs.ui.components.donut;

import com.emc.ecs.ui.dashboard.DashboardController;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;

@SuppressWarnings("serial")
public class DetailedDonut extends Donut {

    private final Color labelColor;

    private Font labelFont;

    private final ArrayList<Rectangle2D> labels;

    public DetailedDonut(final I18Ner i) {
        this(i, null);
    }

    public DetailedDonut(final I18Ner i, final Component componentToRepaint) {
        super(i, componentToRepaint);
        labelColor = i.getColor("beigel-label-color");
        labelFont = i.getFont("beigel-label-font");
        labels = new ArrayList<Rectangle2D>(6);
    }

    @Override
    protected void setRadiuses() {
        calculator.setRadiuses("main");
    }

    public void updateSize(final DashboardController.DialogSize size) {
        // The suffix is the size's string form, so a size printing as S reads radiuses from
        // "main-S", fonts such as "beigel-main-S-font-total", and a bold "beigel-label-font-S".
        String sizeText = String.format("-%s", size);
        calculator.setRadiuses("main" + sizeText);
        setFonts(sizeText);
        labelFont = i.getFont("beigel-label-font" + sizeText).deriveFont(Font.BOLD);
    }

    @Override
    protected void drawSnapshotLine(final Graphics2D g2, final int radius, final int start, final int angle,
                                    final int medAngle, final Color color, final float width) {
        // A zero-degree slice draws nothing, not even its end tick.
        if (angle == 0) {
            return;
        }
        g2.setColor(color);
        g2.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)); // add border with the bigger widget width
        // Converts a clockwise-from-top position to Java's counter-clockwise-from-three-o'clock
        // angles: start 0, angle 90 and medAngle 4 give start 4 and extent 86, filling clockwise
        // degrees 0 to 86 and leaving the last 4 empty.
        g2.drawArc(uppperLeft.x, uppperLeft.y,
                2 * radius, 2 * radius,
                90 - (start + angle - medAngle), (angle - medAngle)); // subtracting medAngle leaves space between the color and the border
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)); // reset the stroke
        // The two thin arcs use boxes 4 pixels larger and smaller, giving outlines at radius plus
        // 2 and radius minus 2 across the whole slice, gap included.
        g2.drawArc(uppperLeft.x - 2, uppperLeft.y - 2,
                2 * radius + 4, 2 * radius + 4,
                90 - (start + angle), (angle));
        g2.drawArc(uppperLeft.x + 2, uppperLeft.y + 2,
                2 * radius - 4, 2 * radius - 4,
                90 - (start + angle), (angle));

        // Subtracting 90 turns the clockwise-from-top end into a screen angle with y growing
        // downward: start 0 and angle 90 give end 0, a tick to the right of center crossing the
        // ring.
        int end = -90 + start + angle;

        Point inner = new Point(
                (int) (center.x + Math.cos(Math.toRadians(end)) * (radius - 3)),
                (int) (center.y + Math.sin(Math.toRadians(end)) * (radius - 3)));
        Point outer = new Point(
                (int) (center.x + Math.cos(Math.toRadians(end)) * (radius + 1)),
                (int) (center.y + Math.sin(Math.toRadians(end)) * (radius + 2)));
        g2.drawLine(inner.x, inner.y, outer.x, outer.y);
    }

    private void setFonts(final String size) {

        totalFont = i.getFont("beigel-main" + size + "-font-total");
        totalValueFont = i.getFont("beigel-main" + size + "-font-total-value");
        totalSuffixFont = i.getFont("beigel-main" + size + "-font-total-suffix");

    }

    @Override
    protected void setFonts() {
        setFonts("");
    }

    protected boolean check(final Rectangle2D rect) {
        boolean intersects = false;
        for (Rectangle2D label : labels) {
            if (label.intersects(rect)) {
                intersects = true;
                break;
            }
        }
        return intersects;
    }

    protected void drawLabel(final Graphics2D g2, final DonutCalculator calculator, int angle, final long value, final String label) {

        if (value > 0) {
            String string = i.formatAmount(value) + " " + label;
            FontMetrics metrics = g2.getFontMetrics(labelFont);
            int height = metrics.getHeight();
            int adv = metrics.stringWidth(string);
            Dimension size = new Dimension(adv + 2, height + 2);
            int x, y;
            Rectangle2D rect;
            // move the label along the donut until it no longer overlaps an already drawn label
            do {
                Point point = calculator.angleToPoint(angle);
                // The sine and cosine push the box off the point by angle: at 90 the box starts at
                // the point, at 270 it ends there, at 0 it is centered with its bottom on the
                // point, at 180 its top is.
                x = point.x - (int) size.getWidth() / 2 + (int) (Math.sin(Math.toRadians(angle)) * size.getWidth() / 2);
                y = point.y + (int) size.getHeight() / 2 - (int) (Math.cos(Math.toRadians(angle)) * size.getHeight() / 2);
                rect = new Rectangle2D.Double(x, y - size.getHeight(), size.getWidth(), size.getHeight());
                // The angle steps one degree toward 90 or 270: values in (90,180] or above 270
                // decrease, all others increase, so 100 becomes 99 and 200 becomes 201.
                angle = (angle > 90 && (angle <= 180 || angle > 270)) ? angle - 1 : angle + 1;

            } while ((angle % 90 != 0) && check(rect));
            // The loop also ends once the stepped angle hits a multiple of 90, drawing at the last
            // tried position even if it overlaps; a start of 89 draws there with no overlap check.
            g2.setFont(labelFont);
            g2.drawString(string, x, y);
            labels.add(rect);
        }
    }

    @Override
    public void paint(final Graphics g) {
        super.paint(g);
        // Cleared after super.paint so check compares only against labels placed in this paint.
        labels.clear();

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(2));
        g2.setColor(labelColor);
        // paint the labels
        ArrayList<LinkedList<DonutCalculator.DonutValueAndAngle>> donutValuesWithAnglesAndActualValuesFourQuarters =
                calculator.get4QuarterLists();
        for (LinkedList<DonutCalculator.DonutValueAndAngle> quarterList : donutValuesWithAnglesAndActualValuesFourQuarters) {
            for (DonutCalculator.DonutValueAndAngle valueAndAngle : quarterList) {
                drawLabel(g2, calculator, valueAndAngle.getAngle(), valueAndAngle.getActualValue(),
                        "");
            }
        }
    }

}
