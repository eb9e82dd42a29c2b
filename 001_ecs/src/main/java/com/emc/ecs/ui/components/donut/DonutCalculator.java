/*
 * Converts capacity amounts into whole-degree arcs on a circle measured clockwise from the top,
 * laid out in the order good, degraded, unavailable, unused, unreachable, spare, decreased. set
 * stores the amounts and computes each span. It then rebuilds, in this order, a 360-entry
 * degree-to-part table, the per-part start and amount maps, and four quarter lists of arc
 * midpoints; the lists come last because they read both maps. The getters chain the spans into
 * start angles, and angleToPoint turns an angle into a position on the label radius within the
 * container's bounds. Radii are integer strings looked up through the I18Ner.
 */
package com.emc.ecs.ui.components.donut;

import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class DonutCalculator {
    // the component the donut is drawn on
    private Component container;

    // The two radiuses of the donut.
    private int innerRadius;
    private int outerRadius;

    // The radius of the label
    private int labelRadius;

    // The values the donut is made of
    private long totalValue;
    private long goodValue;
    private long degradedValue;
    private long unavailableValue;
    private long spareValue;
    private long unusedValue;
    private long snapValue;
    private long unreachableValue;
    private long decreasedValue;
    
    // Now that we know the values, we can calculate their angle
    private int goodAngle;
    private int degradedAngle;
    private int unavailableAngle;
    private int spareAngle;
    private int unusedAngle;
    private int unreachableAngle;
    private int decreasedAngle;
    /**
     * The snap span is not subtracted when unused is computed, so it overlaps the other arcs
     * instead of taking a span of its own.
     */
    private int snapAngle;
    private final I18Ner i;

    /**
     * Declaration order is the order values() yields in populateQuarterListsForDisplay; it is not
     * the drawing order, where Unreachable comes before Spare.
     */
    public enum DonutValues{Good, Degraded, Unavailable, Unused, Spare, Unreachable,Decreased}; // order is very important

    /**
     * One label entry: a part, its amount and the middle angle of its arc; the class is
     * non-static, so each entry belongs to a calculator instance.
     */
    public class DonutValueAndAngle {
        private DonutValues donutValue;
        private long actualValue;
        private int angle;

        public DonutValueAndAngle(DonutValues donutValue, long actualValue, int angle) { this.donutValue = donutValue ; this.actualValue = actualValue ; this.angle = angle ; }
        public DonutValues getDonutValue() { return donutValue; }
        public void setDonutValue(DonutValues donutValue) { this.donutValue = donutValue; }
        public long getActualValue() { return actualValue; }
        public void setActualValue(long actualValue) { this.actualValue = actualValue; }
        public int getAngle() { return angle; }
        public void setAngle(int angle) { this.angle = angle; }
    }
    
    /**
     * The index is a whole degree from 0 to 359 and the value is the part covering that degree;
     * the constructor fills it with Unused, so lookups work before the first set.
     */
    private final ArrayList<DonutValues> angleToValueMapping = Lists.newArrayListWithCapacity(360);

    // build the mappings between donuts and actual values
    private final Map<DonutValues, Integer> valueToAngleStartMapping = Maps.newEnumMap(DonutValues.class);
    /**
     * Both maps are filled only by set; before that they are empty, and the unboxing in
     * getAngleMiddle and getActualValue would fail.
     */
    private final Map<DonutValues, Long> donutValueToActualValueMapping = Maps.newEnumMap(DonutValues.class);
    
    /**
     * Four lists, one per 90-degree quarter clockwise from the top, cleared and refilled on each
     * set.
     */
    private ArrayList<LinkedList<DonutValueAndAngle>> fourQuartersList = Lists.newArrayListWithCapacity(4);
    
    /**
     * Each part goes to the quarter that holds its arc's middle; quarters 0 and 2 append while 1
     * and 3 prepend, so in those two the later-iterated parts come first. With Good at 180 degrees
     * and Degraded at 36, Good's middle of 90 lands in quarter 1 and Degraded's 198 in quarter 2.
     * Zero-span parts still get an entry at their start angle.
     */
    private void populateQuarterListsForDisplay() {
        fourQuartersList.clear();
        //first the four lists
        fourQuartersList.add(new LinkedList<DonutCalculator.DonutValueAndAngle>());
        fourQuartersList.add(new LinkedList<DonutCalculator.DonutValueAndAngle>());
        fourQuartersList.add(new LinkedList<DonutCalculator.DonutValueAndAngle>());
        fourQuartersList.add(new LinkedList<DonutCalculator.DonutValueAndAngle>());
        
         
        for (DonutValues dv : DonutValues.values()) {
            int angle = getAngleMiddle(dv);
            long actualValue = getActualValue(dv);
     
            if (angle < 90) 
                fourQuartersList.get(0).addLast(new DonutValueAndAngle(dv, actualValue, angle));
            else if (angle < 180) 
                fourQuartersList.get(1).addFirst(new DonutValueAndAngle(dv, actualValue, angle));
            else if (angle < 270) 
                fourQuartersList.get(2).addLast(new DonutValueAndAngle(dv, actualValue, angle));
            else
                fourQuartersList.get(3).addFirst(new DonutValueAndAngle(dv, actualValue, angle));
        }
    }
    
    /**
     * The span is value out of total in degrees, truncated, and any nonzero part under 3 degrees
     * is widened to 3: 250 of 1000 gives 90, while 1 of 1000 gives 0, raised to 3. A total of zero
     * or less gives 0 for every part.
     */
    private int calculateAngle(long value, long total) {
        int result = 0;
        if (total > 0) {
            result = (int) ((value * 360) / total);
            if (result < 3 && value > 0) result = 3; // making sure the visible portion is not too tiny
        }
        return result;
    }

    /**
     * Radii stay 0 until setRadiuses is called, and the amounts stay 0 until set is called.
     */
    public DonutCalculator(I18Ner i, Component container) {
        this.i = i;
        this.container = container;
        setAllAnglesUnused() ;
    }

    /**
     * Keys have the form "beigel-<prefix>-radius-inner"; for example, Donut's "mini" prefix reads
     * "beigel-mini-radius-inner".
     */
    public void setRadiuses(String donutPrefix) {
        String prefix = "beigel-" + donutPrefix + "-";
        innerRadius = (getInt(prefix + "radius-inner"));
        outerRadius  = (getInt(prefix + "radius-outer"));
        labelRadius = (getInt(prefix + "radius-label"));
    }
    
    private void setAllAnglesUnused() {
        angleToValueMapping.clear();
        for (int i = 0; i < 360; i++)
            angleToValueMapping.add(DonutValues.Unused);
    }

    /**
     * Integer.decode accepts decimal, 0x-prefixed hex and leading-zero octal; any other text
     * throws NumberFormatException.
     */
    private int getInt(String key) { return Integer.decode(i.x(key)); }

    /**
     * Unused takes whatever the listed parts leave of the total, both as an amount and as an
     * angle; the angle is 360 minus the other spans minus one more degree. Example: total 1000,
     * good 500, degraded 100 and the rest 0 give spans of 180 and 36, an unused amount of 400 and
     * an unused angle of 143.
     */
    public void set(long totalValue, long goodValue, long degradedValue, long unavailableValue,
                    long spareValue, long unreachableValue, long decreasedValue, long snapValue) {
        this.totalValue = totalValue;
        this.goodValue = goodValue;
        this.degradedValue = degradedValue;
        this.unavailableValue = unavailableValue;
        this.spareValue = spareValue;
        this.unreachableValue = unreachableValue;
        this.decreasedValue = decreasedValue;
        this.snapValue = snapValue;
        unusedValue = totalValue - goodValue - degradedValue - unavailableValue
                - spareValue - unreachableValue - decreasedValue;
        goodAngle = calculateAngle(goodValue, totalValue);
        degradedAngle = calculateAngle(degradedValue, totalValue);
        unavailableAngle = calculateAngle(unavailableValue, totalValue);
        spareAngle = calculateAngle(spareValue, totalValue);
        unreachableAngle = calculateAngle(unreachableValue, totalValue);
        decreasedAngle = calculateAngle(decreasedValue, totalValue);
        snapAngle = calculateAngle(snapValue, totalValue);

        // now we can calculate the unused - it is what's left over in 360
        unusedAngle = 360 - goodAngle - degradedAngle - unavailableAngle - spareAngle -
                unreachableAngle - decreasedAngle - 1; // strange one off angle;

        // now update the datastructures
        populateAnglesList();
        populateDonutValueToAnglesMap();
        populateDonutValueToActualValueMap();
        
        // Runs last because getAngleMiddle and getActualValue read both maps filled just above.
        populateQuarterListsForDisplay();
   }

    /**
     * Returns the same list object each time, and every set clears and refills it.
     */
    public ArrayList<LinkedList<DonutValueAndAngle>> get4QuarterLists() {
        return fourQuartersList;
    }

    /**
     * Unused here is the remainder amount from set, not a value derived from its angle.
     */
    private void populateDonutValueToActualValueMap() {
        donutValueToActualValueMapping.put(DonutValues.Good, goodValue);
        donutValueToActualValueMapping.put(DonutValues.Degraded, degradedValue);
        donutValueToActualValueMapping.put(DonutValues.Unavailable, unavailableValue);
        donutValueToActualValueMapping.put(DonutValues.Unused, unusedValue);
        donutValueToActualValueMapping.put(DonutValues.Decreased, decreasedValue);
        donutValueToActualValueMapping.put(DonutValues.Spare, spareValue);
        donutValueToActualValueMapping.put(DonutValues.Unreachable, unreachableValue);
    }

    private void populateDonutValueToAnglesMap() {
        //don't need populateDonutValueToActualValueMap  to be updated before - this func only depends on angles
        // its order is important, since each start depends on the previous entry already being in the map
        valueToAngleStartMapping.put(DonutValues.Good, 0);
        valueToAngleStartMapping.put(DonutValues.Degraded, goodAngle);
        valueToAngleStartMapping.put(DonutValues.Unavailable, valueToAngleStartMapping.get(DonutValues.Degraded) + degradedAngle);
        valueToAngleStartMapping.put(DonutValues.Unused, valueToAngleStartMapping.get(DonutValues.Unavailable) + unavailableAngle);
        // After unused, the order is unreachable, spare, decreased, the same chain the start
        // getters compute.
        valueToAngleStartMapping.put(DonutValues.Unreachable, valueToAngleStartMapping.get(DonutValues.Unused) + unusedAngle);
        valueToAngleStartMapping.put(DonutValues.Spare, valueToAngleStartMapping.get(DonutValues.Unreachable) + unreachableAngle);
        valueToAngleStartMapping.put(DonutValues.Decreased, valueToAngleStartMapping.get(DonutValues.Spare) + spareAngle);
    }
    
    /**
     * The angle must be 0 to 359, which is why Donut reduces it mod 360; any other value throws
     * IndexOutOfBoundsException.
     */
    public DonutValues getDonutValueByAngle(int angle) { return angleToValueMapping.get(angle); }
    
    /**
     * Each degree gets the part whose range it falls in, tested against the getter chain rather
     * than the map. In the set example, degrees 0 to 179 become Good, 180 to 215 Degraded and 216
     * to 358 Unused. Degree 359, where unreachable, spare and decreased all start, falls to Spare
     * because decreasedValue is 0.
     */
    private void populateAnglesList() {
        angleToValueMapping.clear();
        for (int i=0; i < 360; i++) {
            if (i < getDegradedAngleStart()) angleToValueMapping.add(DonutValues.Good);
            else if (i < getUnavailableAngleStart()) angleToValueMapping.add(DonutValues.Degraded);
            else if (i < getUnusedAngleStart()) angleToValueMapping.add(DonutValues.Unavailable);
            else if (i < getUnreachableAngleStart()) angleToValueMapping.add(DonutValues.Unused);
            else if (i < getSpareAngleStart()) angleToValueMapping.add(DonutValues.Unreachable);
            else if (i < getDecreasedAngleStart() || decreasedValue == 0) angleToValueMapping.add(DonutValues.Spare);
            else angleToValueMapping.add(DonutValues.Decreased);
        }
    }
    
    /**
     * The smaller side of the container's current bounds.
     */
    public int getSize() {
        Rectangle bounds = getBounds();
        return Math.min(bounds.width, bounds.height);
    }

    /**
     * Bounds of the component given at construction; a subclass can override this to measure
     * elsewhere.
     */
    protected Rectangle getBounds() { return container.getBounds(); }

    public int getInnerRadius() { return innerRadius; }

    public int getOuterRadius() { return outerRadius; }

    public int getLabelRadius() { return labelRadius; }
    
    // on donut drawing like this, angle==0 means the top of the y axis,
    // the right is 90, bottom is 180 and left is 270
    public Point angleToPoint(int angle) {
        // Sine gives x and minus cosine gives y, because screen y grows downward. With a label
        // radius of 50 in a 200 by 200 container, angle 90 yields (150, 100) and angle 180 yields
        // (100, 150).
        int radius = getLabelRadius();
        double a = Math.toRadians(angle);
        Rectangle bounds = getBounds();

        // then we divide donut width by 2 and add r * sin
        return new Point((int) (bounds.width / 2 + radius * Math.sin(a)),
                (int) (bounds.height / 2 - radius * Math.cos(a)));
    }
    
    /**
     * Adds half of a span re-derived from the stored amount to the mapped start, so for Unused the
     * half comes from unusedValue, not unusedAngle, and can differ. For example, good at 1 of 1000
     * gets a span raised to 3 and a middle of 0 + 1 = 1.
     */
    public int getAngleMiddle(DonutValues dv) {
        int startAngle = valueToAngleStartMapping.get(dv);
        long angle = calculateAngle(donutValueToActualValueMapping.get(dv), totalValue);
        return startAngle + (int) (angle / 2L);
    }
    
    public long getActualValue(DonutValues dv) { return donutValueToActualValueMapping.get(dv); }

    /**
     * This is the angle of first area from zero angle (startAngle )
     *
     * @return int
     */
    public int getGoodAngleStart() { return 0; }

    /**
     * This is the size of the first arc of the donut
     *
     * @return int
     */
    public int getGoodAngle() { return goodAngle; }
    public long getGoodValue() { return goodValue; }

    /**
     * The middle of the first arc, where its label goes.
     *
     * @return int
     */
    public int getGoodLabelAngle() { return getGoodAngleStart() + (getGoodAngle() / 2); }
    /**
     * Position on the label radius at the middle of the good arc.
     */
    public Point getGoodLabelPoint() { return angleToPoint(getGoodLabelAngle()); }

    /**
     * This is the start angle of the second arc of the donut (absolute angle)
     *
     * @return int
     */
    public int getDegradedAngleStart() { return getGoodAngle(); }
    public int getDegradedAngle() { return degradedAngle; }
    public long getDegradedValue() { return degradedValue; }
    /**
     * Halving truncates, so a start of 180 with a span of 37 gives 198.
     */
    public int getDegradedLabelAngle() { return getDegradedAngleStart() +  (getDegradedAngle() / 2); }
    
    /**
     * This is the start angle of the unavailable arc (absolute angle)
     *
     * @return int
     */
    public int getUnavailableAngleStart() { return getDegradedAngleStart() + degradedAngle; }
    public long getUnavailableValue() { return unavailableValue; }
    public int getUnavailableAngle() { return unavailableAngle; }
    public int getUnavailableLabelAngle() { return getUnavailableAngleStart() + (getUnavailableAngle() / 2); }

    /**
     * The start angle of the unused part of the donut
     *
     * @return int
     */
    public int getUnusedAngleStart() { return getUnavailableAngleStart() + unavailableAngle; }
    public long getUnusedValue() { return unusedValue; }
    public int getUnusedAngle() { return unusedAngle; }
    public int getUnusedLabelAngle() { return getUnusedAngleStart() + (getUnusedAngle() / 2); }

    /**
     * Decreased is the last arc, so its start adds up every span before it in the chain.
     */
    public int getDecreasedAngleStart() { return getSpareAngleStart() + spareAngle; }
    public long getDecreasedValue() { return decreasedValue; }
    public int getDecreasedAngle() { return decreasedAngle; }
    public int getDecreasedLabelAngle() { return getDecreasedAngleStart()+ (getDecreasedAngle() / 2); }

    public int getSpareAngleStart() { return getUnreachableAngleStart() + unreachableAngle; }
    public long getSpareValue() { return spareValue; }
    public int getSpareAngle() { return spareAngle; }
    public int getSpareLabelAngle() { return getSpareAngleStart() + (getSpareAngle() / 2); }

    /**
     * Unreachable follows unused, whose span is the remainder, so changing any earlier span moves
     * this start and every start after it.
     */
    public int getUnreachableAngleStart() { return getUnusedAngleStart() + unusedAngle; }

    public long getUnreachableValue() { return unreachableValue; }
    public int getUnreachableAngle() { return unreachableAngle; }
    
    public int getUnreachableLabelAngle() { return getUnreachableAngleStart() + (getUnreachableAngle() / 2); }

    public long getTotalValue() { return totalValue; }
    public long getSnapValue() { return snapValue; }
    /**
     * The snap span is not part of the start chain; Donut measures it backwards from the unused
     * start.
     */
    public int getSnapAngle() { return snapAngle; }
}
