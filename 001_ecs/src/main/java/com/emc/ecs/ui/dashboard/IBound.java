/*
 * Defines the binding records through which model values reach dashboard widgets, plus the setters
 * a bound view must accept for them. Each record is an immutable pair of a key of generic type T,
 * naming the target widget, and the value to show. A controller builds these records and hands any
 * number of them to one of the set overloads. The implementer dispatches them by key. The toString
 * methods only format the pair for logging or debugging.
 */
package com.emc.ecs.ui.dashboard;

import com.emc.ecs.ui.TitleBinding;

import javax.swing.Icon;

/**
 * Binds UI components to model values.
 */
public interface IBound {

    /**
     * Text to place on the widget identified by key, and the value passed to the TextBinding
     * overload of set.
     */
    static class TextBinding<T> {
        public final T key;
        public final String text;

        public TextBinding(T key, String text) {
            this.key = key;

            this.text = text;
        }

        public String toString() {
            return String.format("[%s] %s", key, text);
        }
    }

    ;

    /**
     * Same shape as TextBinding, but a separate type so that set can route the string to a tooltip
     * rather than to the visible text.
     */
    static class TooltipBinding<T> {
        public final T key;
        public final String text;

        public TooltipBinding(T key, String text) {
            this.key = key;

            this.text = text;
        }

        public String toString() {
            return String.format("[%s] %s", key, text);
        }
    }

    ;

    /**
     * Marks the keyed widget as not applicable when isNotApplicable is true; naString holds the
     * text to show in that case.
     */
    static class NotApplicableBinding<T> {
        public final T key;
        public final boolean isNotApplicable;
        public final String naString;

        public NotApplicableBinding(T key, boolean isNotApplicable, String naString) {
            this.key = key;

            this.isNotApplicable = isNotApplicable;
            this.naString = naString;
        }

        public String toString() {
            return String.format("[%s] %s - %s", key, isNotApplicable, naString);
        }
    }

    ;

    /**
     * Shows or hides the keyed widget; invisibilityType chooses how "hidden" is rendered when
     * visible is false.
     */
    static class VisibleBinding<T> {
        /**
         * What to do when invisible.
         * <p>
         * SetPanelInvisible: Setting for Panels
         * SetInvisible: Setting for leaf items
         * MatchForegroundToBackground:
         * Set for leaf items INSIDE a panel - sets the foreground color to the panel's background
         * DimPanel: Setting for a single entity
         * DimObject: the object is lit/dimmed rather than made invisible
         */
        public enum InvisibilityType {SetInvisible, SetPanelInvisible, MatchForegroundToBackground, DimPanel, DimObject};

        public final T key;
        public final boolean visible;
        public final InvisibilityType invisibilityType;

        public VisibleBinding(T key, boolean visible, InvisibilityType invisibilityType) {
            this.key = key;

            this.visible = visible;

            this.invisibilityType = invisibilityType;
        }

        /**
         * Prints only key and visibility; invisibilityType is left out of the text.
         */
        public String toString() {
            return String.format("[%s] %s", key, visible);
        }
    }

    /**
     * Icon to put on the keyed widget; the icon is held by reference, not copied.
     */
    static class IconBinding<T> {
        public final T key;
        public final Icon icon;

        public IconBinding(T key, Icon icon) {
            this.key = key;

            this.icon = icon;
        }

        public String toString() {
            return String.format("[%s] %s", key, icon);
        }
    }

    /**
     * Alert count for the keyed widget; the interface has no set overload that takes this type.
     */
    static class AlertNumBinding<T> {
        public final T key;
        public final int numOfAlerts;

        public AlertNumBinding(T key, int numOfAlerts) {
            this.key = key;

            this.numOfAlerts = numOfAlerts;
        }

        public String toString() {
            return String.format("[%s] %d", key, numOfAlerts);
        }
    }

    /**
     * Values for one capacity donut; all counts are longs, so the constructor accepts any range,
     * including negatives.
     */
    static class DonutBinding<T> {
        public final T key;
        public final long totalValue;
        public final long goodValue;
        public final long degradedValue;
        public final long unavailableValue;
        public final long spareValue;
        public final long unreachable;
        public final long decreased;
        public final long snapshot;

        public DonutBinding(T key, long totalValue, long goodValue, long degradedValue, long unavailableValue, long spareValue, long unreachable, long decreased, long snapshot) {
            this.key = key;

            this.totalValue = totalValue;
            this.goodValue = goodValue;
            this.degradedValue = degradedValue;
            this.unavailableValue = unavailableValue;
            this.spareValue = spareValue;
            this.unreachable = unreachable;
            this.decreased = decreased;
            this.snapshot = snapshot;
        }

        /**
         * For example, key Donut with values 100, 60, 10, 5, 20, 3, 2, 7 prints "[Donut] 100 = 60
         * + 10 + 5 + 20 + 3 + 2 (7)". Snapshot is shown apart in parentheses, and the format does
         * not check that the parts add up to the total.
         */
        public String toString() {
            return String.format("[%s] %d = %d + %d + %d + %d + %d + %d (%d)",
                key,
                totalValue, goodValue, degradedValue, unavailableValue, spareValue,
                unreachable, decreased, snapshot);
        }
    }

    /**
     * Each overload is varargs, so one call can update many widgets, and an empty call is allowed;
     * TitleBinding is the only one that takes a single value.
     */
    void set(TextBinding...bindings);
    void set(TitleBinding title);
    void set(IconBinding...bindings);
    void set(TooltipBinding...bindings);
    void set(DonutBinding...bindings);

    void set(VisibleBinding...bindings);
    void set(NotApplicableBinding...bindings);
}
