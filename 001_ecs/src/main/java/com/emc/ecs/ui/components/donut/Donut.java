/*
 * Draws a ring chart of capacity parts with Java2D and shows a tooltip that names the part under
 * the mouse. A DonutCalculator owned by the panel turns the amounts passed to set into start
 * angles and spans. paint reads those angles, sets the shared radius and corner fields, fills one
 * pie wedge per part, covers the middle with a background-colored hole and writes the total inside
 * it. The motion listener hit-tests the pointer against the calculator's radii and degree table
 * and queues a tooltip text, and getToolTipLocation places the tooltip only when the last move set
 * showToolTip. Colors, fonts and radii all come from lookups on the I18Ner.
 */
package com.emc.ecs.ui.components.donut;

import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.util.SwingAccumulativeRunnable;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class Donut extends JPanel {
    /**
     * Part colors are read once in the constructor; only these first three are non-final and can
     * be reassigned later.
     */
    protected Color good;
    protected Color degraded;
    protected Color unavailable;
    protected final Color spare ;
    protected final Color unused ;
    protected final Color unreachable ;
    protected final Color decreased ;

    protected Font totalFont ;
    protected Font totalValueFont ;
    protected Font totalSuffixFont ;
    
    private final Color totalColor ;
    private final Color totalValueColor ;
    
    private final Color borderColor;
    protected final I18Ner i ;
    protected final DonutCalculator calculator ;
    /**
     * radius, uppperLeft and center are rewritten several times in one paint pass, and drawSector
     * and drawSectorStripes read them, so each must describe the ring being drawn before those
     * calls.
     */
    private int radius ;
    protected Point uppperLeft ;
    protected Point center ;

    /**
     * Written by the motion listener on every move and read by getToolTipLocation; when false,
     * that method returns null.
     */
    private boolean showToolTip = false;
    
    /**
     * When false, hovering the inner band sets showToolTip to false and clears the text instead of
     * naming volumes or snapshots.
     */
    protected boolean showInnerWormTooltip = true ;
    
    /**
     * The component repainted after set; the constructor substitutes this panel when null is
     * passed.
     */
    private Component componentToRepaint ;

    public Donut(I18Ner i) { this(i, null) ; }
    
    public Donut(I18Ner i,  Component componentToRepaint) {
        this.i = i ;
        // The calculator is built first because setRadiuses, called next, stores the radii in it;
        // it gets this panel so that its bounds come from here.
        this.calculator = new DonutCalculator(i, this) ;
        this.componentToRepaint = (componentToRepaint == null) ? this : componentToRepaint ;
        // setRadiuses and setFonts are protected and run from the constructor, so an override runs
        // before the subclass's own field initializers.
        setRadiuses() ;
        setForeground(i.getColor("beigel-color-foreground"));
        borderColor = i.getColor("beigel-color-border");
        good = i.getColor("beigel-color-good");
        degraded = i.getColor("beigel-color-degraded");
        unavailable = i.getColor("beigel-color-unavailable");
        spare = i.getColor("beigel-color-spare");
        unused = i.getColor("beigel-color-unused");
        unreachable = i.getColor("beigel-color-unreachable");
        decreased = i.getColor("beigel-color-decreased");
        totalColor = i.getColor("beigel-color-total");
        totalValueColor = i.getColor("beigel-color-total-value");
        addMouseMotionListener(new DonutMouseMotionListener());
        addMouseListener(new DonutMouseListener());
        setFonts() ;
    }

    /**
     * Loads the inner, outer and label radii under the "mini" key prefix.
     */
    protected void setRadiuses() { calculator.setRadiuses("mini") ; }
    protected void setFonts() {
        totalFont = i.getFont("beigel-mini-font-total");
        totalValueFont = i.getFont("beigel-mini-font-total-value");
        totalSuffixFont = i.getFont("beigel-mini-font-total-suffix");
    }

    public class DonutMouseListener implements MouseListener {
        @Override public void mouseClicked(MouseEvent e) { }
        @Override public void mousePressed(MouseEvent e) { }
        @Override public void mouseReleased(MouseEvent e) { }
        /**
         * The delay belongs to the shared ToolTipManager, so it applies to every component: zero
         * while the pointer is over this panel, and 1000 ms again after it leaves.
         */
        @Override public void mouseEntered(MouseEvent e) {
            ToolTipManager.sharedInstance().setInitialDelay(0);
        }

        @Override public void mouseExited(MouseEvent e) {
            ToolTipManager.sharedInstance().setInitialDelay(1000);
        }        
    }    

    /**
     * The motion listener adds one text per move; run receives the list of texts added and applies
     * only the last one.
     */
    SwingAccumulativeRunnable<String> tooltipper  = new SwingAccumulativeRunnable<String> () {
        @Override protected void run(List<String> args) {
            setToolTipText(args.get(args.size() - 1));
        }
    };
    public class DonutMouseMotionListener implements MouseMotionListener {
        @Override public void mouseDragged(MouseEvent e) {}
        @Override public void mouseMoved(MouseEvent e) {
            // The center is recomputed from the panel size here and does not use the center field
            // that paint sets.
            Point center = new Point(Donut.this.getWidth() / 2, Donut.this.getHeight() / 2);
            Point p = e.getPoint();

            // Euclidean distance from the center; a distance between the inner and outer radius
            // means the pointer is on the ring.
            double mouseToCenter = (Math.sqrt((center.getX() - p.getX())
                    * (center.getX() - p.getX())
                    + ((center.getY() - p.getY()) * (center.getY() - p.getY()))));
            float angle = getAngle(center, p);
            // On the ring, the angle is rounded to a whole degree and looked up in the
            // calculator's 360-entry table, and the part's name is lowercased into a key, e.g.
            // Good becomes "capacity-good-title".
            if (mouseToCenter <= calculator.getOuterRadius() && mouseToCenter >= calculator.getInnerRadius())  {
                showToolTip = true;
                // angles just below 360 round up to 360, which is the same place as 0
                tooltipper.add(i.x("capacity-"  + String.valueOf(toolTipMapping(calculator.getDonutValueByAngle(Math.round(angle) % 360))).toLowerCase() + "-title")) ;
            }
            // WORM mouse hover
            else if (mouseToCenter <= calculator.getInnerRadius() - 3 && mouseToCenter >= calculator.getInnerRadius() - 13
                    && angle <= calculator.getUnusedAngleStart()) { // mouse is hovering in the inner worm area
                // The inner band lies 3 to 13 pixels inside the inner radius and counts only up to
                // the start of the unused arc, i.e. across the used parts.
                showToolTip = showInnerWormTooltip ;
                if (showInnerWormTooltip) {
                    // The last snapAngle degrees before the unused start show the snapshots text;
                    // e.g. an unused start of 216 with a snap angle of 20 covers 196 to 216, and
                    // the rest of the band shows the volumes text.
                    if (calculator.getSnapAngle() != 0 && angle >= (calculator.getUnusedAngleStart() - calculator.getSnapAngle())) {
                        tooltipper.add(i.x("capacity-snapshots")) ;
                    } else {
                        tooltipper.add(i.x("volumesCapacity")) ;
                    }                        
                } else {
                    // A null text clears the tooltip.
                    tooltipper.add((String) null) ;
                }

            }  // mouse is out of the doughnut
              else {
                showToolTip = false;
                tooltipper.add((String) null);
            }
        }
    }

    
    /**
     * Returns the part unchanged; its String.valueOf forms the tooltip key, so an override can
     * return another object to select different keys.
     */
    protected Object toolTipMapping(DonutCalculator.DonutValues v) { return v ; }
    
    @Override
    public Point getToolTipLocation(MouseEvent event) {
        int paddingX = 10;
        int paddingY = 20;
        // The x position is capped at the parent width minus 85 to keep the tooltip from running
        // past the parent's right side; returning null hands placement back to Swing's default.
        int x = Math.min(this.getParent().getWidth() - 85, event.getX() + paddingX);
        return showToolTip ? new Point(x, event.getY() + paddingY) : null;
    }

    /**
     * Returns degrees clockwise from straight up, in [0, 360). atan2 gets dx, then dy, both
     * computed as center minus point, and the result is negated. A point right of center gives
     * atan2(negative, 0) = -90, negated to 90. A point left of center gives 90, negated to -90 and
     * shifted to 270. A point straight above gives 0.
     */
    public float getAngle(Point center, Point p) {
        //Calculate angle from mouse point to center
        float angle = (float) Math.toDegrees(Math.atan2(center.x - p.getX(),center.y - p.getY()))*-1;
        
        // Always return value from 0-360
        if(angle < 0) {
          angle += 360;
        }
        return angle;
    }

    /**
     * Overload without a gradient; paint uses it for every solid part.
     */
    protected void drawSector(Graphics2D g, int radius, int from, int angle, Color color) {
        drawSector(g, radius, from, angle, color, null) ;
    }
    /**
     * Converts clockwise-from-top angles into Java2D arcs, which run counter-clockwise from three
     * o'clock: the start is 90 - (from + angle) and the extent is angle. For example, from 0 with
     * angle 90 gives start 0 and extent 90, the top-right quarter. The bounding box comes from the
     * uppperLeft field.
     */
    protected void drawSector(Graphics2D g, int radius, int from, int angle, Color color, Color color2) {
        // The border wedge goes down first. The colored wedge then starts one degree further
        // clockwise, so a one-degree border strip stays visible at the sector's start as a
        // divider. The color spills one degree into the next arc, where it stays visible unless a
        // sector drawn later covers it.
        g.setColor(borderColor);
        g.fillArc(uppperLeft.x, uppperLeft.y
                , radius * 2, radius * 2,
                90 - (from + angle), angle);
        if (color2 == null) {
            g.setColor(color);
        } else {
            // Cyclic gradient along the vertical line through the panel center, from the wedge
            // box's top edge to radius pixels below the center.
            GradientPaint gradient = new GradientPaint(getWidth() / 2, this.uppperLeft.y,
                    color, getWidth() / 2, (getHeight() / 2) + radius,
                    color2, true);
            g.setPaint(gradient);
        }
        g.fillArc(uppperLeft.x,
                uppperLeft.y, radius * 2,
                radius * 2, 90 - (from + angle) - 1, angle);
    }


    protected void drawSectorStripes(Graphics2D g, int upper, int lower, int from,
            int angle, Color c) {
        // Nothing is drawn for a zero or negative span.
        if(angle>0){
            boolean isLittle = upper-lower<12;
            g.setColor(borderColor);
            // first draw the area of the sector
            g.fillArc(uppperLeft.x, uppperLeft.y, radius*2, radius*2, 90-(from+angle), angle);
            g.setColor(unused);  // default color for blank space
            // This fill starts one degree further clockwise and runs one degree longer, so it
            // covers the whole border wedge and this sector gets no divider.
            g.fillArc(uppperLeft.x, uppperLeft.y, radius*2, radius*2, 90-(from+angle)- 1, angle+1);
            g.setColor(borderColor);
            // now draw the stripes;
            
            g.setColor(c);
            /* if the stripes section is small, draw one stripe. Default 4 */
            int stripes = isLittle ? 1 : 4;
            // The 1-pixel stroke stays set on g after this method returns.
            g.setStroke(new BasicStroke(1));
            
            // Stripes are concentric arcs: the first sits c1 pixels in from the outer edge, the
            // next ones follow every step pixels, and the arc box shrinks by i on each side. A
            // ring width of 20 gives four stripes with step 4 and c1 4, so the offsets are 4, 8,
            // 12 and 16. A width of 10 gives a single stripe at offset 5, because the next offset,
            // 14, passes the width. The extent of angle - 2 stops the stripes short of the
            // sector's end.
            int step = (upper-lower-stripes)/stripes;
            int c1=(upper-lower)/(stripes+1);
            for(int i=c1; i<upper-lower; i+=step){
                g.drawArc(uppperLeft.x+i+1, uppperLeft.y+i+1,(2*(upper-i))-1, (2*(upper-i))-1,
                       90-(from+angle), angle-2);
            }
        }
    }

    /**
     * Writes the scaled total in the hole: the number with its binary-scale suffix on one line,
     * and the total label above it.
     */
    protected void drawTotal(Graphics2D g, DonutCalculator calc) {
        String t = i.x("beigel-total");
        Rectangle2D box = totalFont.getStringBounds(t, g.getFontRenderContext());
        ScaledValue v = ScaledValue.scaleBinary(calc.getTotalValue());
        // One decimal place, formatted with the default locale.
        String lg = String.format("%.1f", v.getValue()) ;
        String sc = " " + v.getScaleBinary();
        Rectangle2D boxV = totalValueFont.getStringBounds(lg, g.getFontRenderContext());
        Rectangle2D boxSc = totalSuffixFont.getStringBounds(sc, g.getFontRenderContext());

        // The number and its suffix are centered as one run, with the baseline half the number's
        // height below the middle, so the digits sit just under the center.
        int x = (int) (getWidth() - boxV.getWidth() - boxSc.getWidth())/2 ;
        int y = (int) (getHeight() + boxV.getHeight()) / 2 ;

        g.setColor(totalValueColor) ;
        g.setFont(totalValueFont);
        g.drawString(lg, x, y);
        g.setFont(totalSuffixFont);
        g.drawString(sc, (int) (x + boxV.getWidth()), y);

        x = (int) (getWidth() - box.getWidth())/2 ;
        // The label's baseline is half the number's height above the middle, which puts the label
        // directly above the number.
        y = (int) (getHeight() - boxV.getHeight()) / 2 ;

        g.setColor(totalColor) ;
        g.setFont(totalFont);
        g.drawString(t, x, y);
    }

    @Override
    public void paint(Graphics g) {
        // Overriding paint itself bypasses JPanel's own background fill, so an opaque panel is
        // cleared here.
        if (isOpaque()) {
            g.setColor(getBackground()) ;
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(2));
        // Outer ring geometry; drawSectorStripes and drawSector below use these values.
        radius = calculator.getOuterRadius();
        center = new Point(getWidth() / 2, getHeight() / 2);
        uppperLeft = new Point(center.x - radius, center.y - radius);

        
        // draw unreachable as stripes
        drawSectorStripes(g2, radius, calculator.getInnerRadius(), calculator.getUnreachableAngleStart(), calculator.getUnreachableAngle(), unreachable);
        
        // Draw donut sections
        drawSector(g2, radius, calculator.getGoodAngleStart(), calculator.getGoodAngle(), good);
        drawSector(g2, radius, calculator.getDegradedAngleStart(), calculator.getDegradedAngle(), degraded);
        drawSector(g2, radius, calculator.getUnavailableAngleStart(), calculator.getUnavailableAngle(), unavailable);
        // Each sector's position comes only from its start angle; call order matters only for
        // which one-degree spill ends up on top.
        drawSector(g2, radius, calculator.getSpareAngleStart(), calculator.getSpareAngle(), spare);
        drawSector(g2, radius, calculator.getUnusedAngleStart(), calculator.getUnusedAngle(), unused);
        drawSector(g2, radius, calculator.getDecreasedAngleStart(), calculator.getDecreasedAngle(), decreased);
        
        //also draw border for outterCircle
        g2.setColor(borderColor);
        g2.drawOval(uppperLeft.x, uppperLeft.y, radius * 2, radius * 2);

        // The hole's filled oval covers the inner part of every pie wedge drawn above, leaving
        // only the ring, and then gets its own border.
        radius = calculator.getInnerRadius();
        center = new Point(getWidth() / 2, getHeight() / 2);
        uppperLeft = new Point(center.x - radius, center.y - radius);

        
        // draw the hole
        g2.setColor(getBackground());
        g2.fillOval(uppperLeft.x, uppperLeft.y, radius * 2, radius * 2);
        g2.setColor(borderColor);
        g2.drawOval(uppperLeft.x, uppperLeft.y, radius * 2, radius * 2);

        //draw labels
        drawTotal(g2, calculator) ;
        
        
        // Draw the snapshots taken line
        radius -= 5;
        center = new Point(getWidth() / 2, getHeight() / 2);
        uppperLeft = new Point(center.x - radius, center.y - radius);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);    
        // The snapshot call gets a circle 5 pixels inside the hole edge, the start of the good arc
        // and the start of the unused arc (the bounds of the used parts), the snap span, a
        // looked-up color and a weight of 5.
        drawSnapshotLine(g2, radius, calculator.getGoodAngleStart(), calculator.getUnusedAngleStart(), calculator.getSnapAngle(),
                i.getColor("beigel-snapshots-color"), 5);
    }
    
    /**
     * Draws nothing in this class; it is protected, so a subclass can draw the line from these
     * bounds.
     */
    protected void drawSnapshotLine(Graphics2D g, int r, int from, int angle, int snap, Color c, float weight) {
            
    }

    
    /**
     * Passes the amounts to the calculator, which derives unused as the remainder, and then
     * repaints componentToRepaint; the degree table used by hover lookups changes immediately,
     * before the repaint runs.
     */
    public void set(long total, long good, long degraded, long unavailable, long spare, long unreachable, long decreased, long snap) {
        calculator.set(total, good, degraded, unavailable, spare, unreachable, decreased, snap) ;
        componentToRepaint.repaint(); }
}
