/*
 * Builds the Swing renderers and minimum pixel widths for the table's columns, switching on each
 * Column value and drawing colors, fonts, icons and text from an I18Ner. The two instance methods,
 * forHeader and forColumn, create a new renderer on each call, configured from the injected i18n
 * field. The static getMinimalWidthFor takes its own I18Ner. It returns either a fixed pixel count
 * or a width measured with the cell font. forHeader always yields a renderer, forColumn yields
 * null for columns it has no case for, and getMinimalWidthFor falls back to 20 pixels. The nested
 * DomainActionedHeaderRenderer wraps a default cell label inside a horizontal panel.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.ui.components.renderers.SimpleScaledValueRenderer.ValueType;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Stateless apart from the I18Ner, so one instance can serve every table that needs header or cell
 * renderers.
 */
public class Renderers {

  /**
   * Minimum width returned by getMinimalWidthFor for the InUseBar and CapacityUsageBar columns.
   */
  public static final int BAR_MIN_WIDTH = 50;

  /**
   * Source of icons, colors, fonts and localized strings, passed to every renderer the instance
   * methods create.
   */
  private final I18Ner i18n;

  /**
   * Guice supplies the I18Ner through this constructor.
   */
  @Inject
  public Renderers(I18Ner i18n) {
    this.i18n = i18n;
  }


  /**
   * Starts from a DefaultHeaderRenderer, or a subclass of it, and then adjusts its alignment, adds
   * an icon label or changes its MigLayout column constraints. Every branch assigns renderer, so
   * the result is never null, and columns without a case get an unmodified default header.
   */
  public TableCellRenderer forHeader(Column column) {
    DefaultHeaderRenderer renderer;
    switch (column) {
      case HealthDonut:
        // Anonymous subclass whose addComponents has an empty body, so the donut header skips
        // whatever the base class would add there.
        renderer = new DefaultHeaderRenderer(i18n, column) {
          @Override
          protected void addComponents() {
            // nothing
          }
        };
        break;
      case Events:
      case MaxCapacity:
        renderer = new DefaultHeaderRenderer(i18n, column);
        // Leading alignment means left in left-to-right locales and right in right-to-left ones.
        renderer.setHorizontalAlignment(SwingConstants.LEADING);
        break;
      // Gets the same leading alignment as Events and MaxCapacity, set in its own branch.
      case WorkloadIndication:
        renderer = new DefaultHeaderRenderer(i18n, column);
        renderer.setHorizontalAlignment(SwingConstants.LEADING);
        break;
      case RebalanceJobsIndication:
      case RebuildJobsIndication:
      case BackwardRebuildDirected:
      case ForwardRebuildDirected:
      case RebuildDirected:
      case RebalanceDirected:
        renderer = new DefaultHeaderRenderer(i18n, column);
        // The header text is centered for all the direction and job-indication columns above.
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        break;
      case ActiveBackwardRebuild: {
        renderer = new DefaultHeaderRenderer(i18n, column);
        // Index 0 puts the left arrow before the components the header already holds, whereas the
        // forward case below appends its arrow after them.
        renderer.add(new JLabel(i18n.getIcon("arrow-left")), 0);
        break;
      }
      case ActiveForwardRebuild: {
        renderer = new DefaultHeaderRenderer(i18n, column);
        renderer.add(new JLabel(i18n.getIcon("arrow-right")));
        break;
      }
      case BackwardRebuildExtendedDirected:
      case ForwardRebuildExtendedDirected:
      case RebalanceExtendedDirected:
        // The extended directed columns use a dedicated header subclass with no further tweaks
        // here.
        renderer = new ExtendedDirectedActivityHeaderRenderer(i18n, column);
        break;

      // This cast assumes DefaultHeaderRenderer lays out with MigLayout; any other layout would
      // throw ClassCastException. "3[l, fill, grow]3" gives one left-aligned column that fills and
      // grows, with a 3-pixel gap on both sides.
      case InUseBar:
      case CapacityUsageBar:
        renderer = new DefaultHeaderRenderer(i18n, column);
        ((MigLayout) renderer.getLayout()).setColumnConstraints("3[l, fill, grow]3");
        break;

      // Same single growing column, but with a 3-pixel gap before it and none after it.
      case RamCacheEntryEvictionCapcity:
      case RamCacheBigBlockEvictionCapacity:
      case RamCacheHitRate:
      case RamCacheInUse:
        renderer = new DefaultHeaderRenderer(i18n, column);
        ((MigLayout) renderer.getLayout()).setColumnConstraints("3[l, fill, grow]0");
        break;

      // The mirror of the previous group: no gap before the column and 3 pixels after it.
      case RamCacheUsageBar:
      case RamCacheHitRateBar:
      case RamCacheEntryEvictionCount:
      case RamCacheBigBlockEvictionCount:
        renderer = new DefaultHeaderRenderer(i18n, column);
        ((MigLayout) renderer.getLayout()).setColumnConstraints("0[l, fill, grow]3");
        break;

      // These capacity headers get a plain default renderer, identical in effect to the default
      // branch.
      case ThickCapacity:
      case ThinCapacity:
      case SnapCapacity:
      case SpareCapacity:
      case UsedCapacity:
        renderer = new DefaultHeaderRenderer(i18n, column);
        break;

      // Uses the 3-before, 0-after constraint, like the RAM cache value headers.
      case RebuildIOPriorityAppIopsThreshold:
      case RebalanceIOPriorityAppIopsThreshold:
        renderer = new DefaultHeaderRenderer(i18n, column);
        ((MigLayout) renderer.getLayout()).setColumnConstraints("3[l, fill, grow]0");
        break;

      // Uses the 0-before, 3-after constraint, the mirror of the IOPS threshold headers.
      case RebalanceIOPriorityAppBwThreshold:
      case RebuildIOPriorityAppBwThreshold:
        renderer = new DefaultHeaderRenderer(i18n, column);
        ((MigLayout) renderer.getLayout()).setColumnConstraints("0[l, fill, grow]3");
        break;

      // WorkloadIOPS is listed but shares the default branch, so it gets an unmodified header.
      case WorkloadIOPS:
      default:
        renderer = new DefaultHeaderRenderer(i18n, column);
    }

    return renderer;
  }

  /**
   * Returns a fresh renderer per call, chosen by the column's kind of data. Columns without a case
   * reach the empty default and the method returns null, so callers must handle that result.
   */
  public TableCellRenderer forColumn(Column column) {

    switch (column) {
      case HealthDonut:
        return new DonutRenderer(column, i18n);
      case Events:
        return new EventsCellRenderer(column, i18n);
      case MaxCapacity:

        // Anonymous subclass that also dims the value when it equals the row's TotalCapacity. For
        // example, if both columns hold the same ScaledValue, dimmed becomes true even if the
        // superclass returned false.
        return new SimpleScaledValueRenderer(column, ValueType.Capacity, i18n) {
          @Override
          protected boolean getFormattedDimmed() {
            boolean dimmed = super.getFormattedDimmed();
            // The comparison is skipped when the superclass already dims the value or there is no
            // scaled value to compare.
            if (!dimmed && scaledValue != null) {
              @SuppressWarnings("unchecked")
              CellValue<ScaledValue> total = (CellValue<ScaledValue>) domainRow.getValueAt(Column.TotalCapacity);
              // If the row has no TotalCapacity entry, the superclass's decision stands.
              if (total != null) {
                dimmed = scaledValue.equals(total.getValue());
              }
            }
            return dimmed;
          }
        };

      case WorkloadIOPS:
      case WorkloadIndication:
        return new IOPSScaledValueRenderer(column, i18n);

      // Each jobs-indication renderer is given the directed columns it summarizes: one for
      // rebalance, and both backward and forward for rebuild.
      case RebalanceJobsIndication:
        return new MultiActivityDirectionCellRenderer(i18n, column, Column.RebalanceDirected);
      case RebuildJobsIndication:
        return new MultiActivityDirectionCellRenderer(i18n, column, Column.BackwardRebuildDirected, Column.ForwardRebuildDirected);

      case BackwardRebuildDirected:
      case ForwardRebuildDirected:
        // Backward and forward directed columns use the two-argument constructor, while
        // RebuildDirected and RebalanceDirected below pass an extra true flag.
        return new DirectedActivityCellRenderer(column, i18n);

      case RebuildDirected:
      case RebalanceDirected:
        return new DirectedActivityCellRenderer(column, i18n, true);

      case ActiveBackwardRebuild:
      case ActiveForwardRebuild:
      case PendingBackwardRebuild:
      case PendingForwardRebuild:
      case UnplannedRebuild:
      case PendingRebalance:
      case ActiveRebalance:
        // All active, pending and unplanned rebuild and rebalance amounts render as colored
        // capacity values.
        return new ColoredScaledValueRenderer(column, ValueType.Capacity, i18n);

      case BackwardRebuildExtendedDirected:
      case ForwardRebuildExtendedDirected:
      case RebalanceExtendedDirected:
        return new ExtendedDirectedActivityCellRenderer(column, i18n);

      case InUseBar: {
        // Each bar renderer receives an array of color keys. InUseBar gets one key,
        // CapacityUsageBar gets four keys and an extra argument of 1.
        String[] colorKeys = {"capacity-thick-color"};
        return new CapacityBarCellRenderer(column, i18n, colorKeys);
      }
      case CapacityUsageBar: {
        String[] colorKeys = {"capacity-thick-color", "capacity-thin-color", "beigel-snapshots-color", "beigel-color-spare"};
        return new CapacityBarCellRenderer(column, i18n, colorKeys, 1);
      }

      case RamCacheEntryEvictionCapcity:
      case RamCacheBigBlockEvictionCapacity:
        // Eviction capacities render as plain capacity values, like RamCacheInUse and RamCacheSize
        // further down.
        return new SimpleScaledValueRenderer(column, ValueType.Capacity, i18n);

      case RamCacheHitRate:
        return new PercentageCellRenderer(column, i18n);

      case RamCacheUsageBar: {
          // The usage bar and the hit-rate bar both use the single dimmed backend color.
          String[] colorKeys = {"backend-dimmed-color"};
          return new CapacityBarCellRenderer(column, i18n, colorKeys);
      }

      case RamCacheHitRateBar: {
        String[] colorKeys = {"backend-dimmed-color"};
        return new CapacityBarCellRenderer(column, i18n, colorKeys);
      }

      case RamCacheInUse:
      case RamCacheSize:
        return new SimpleScaledValueRenderer(column, ValueType.Capacity, i18n);

      case RamCacheEntryEvictionCount:
      case RamCacheBigBlockEvictionCount:
      case RamCacheNoEvictionCount:
      case RamCacheSkipTotal:
      case RamCacheSkipLargeIo:
      case RamCacheSkipUnaligned:
      case RamCacheSkipCacheAllBusy:
      case RamCache4KEntryCount:
      case RamCache8KEntryCount:
      case RamCache16KEntryCount:
      case RamCache32KEntryCount:
      case RamCache64KEntryCount:
      case RamCache128KEntryCount:
      case RamCache4KEntryCurrentNumber:
      case RamCache8KEntryCurrentNumber:
      case RamCache16KEntryCurrentNumber:
      case RamCache32KEntryCurrentNumber:
      case RamCache64KEntryCurrentNumber:
      case RamCache128KEntryCurrentNumber:
        // Every eviction, skip and entry-size counter is shown with the count renderer.
        return new CountCellRenderer(column, i18n);

      case ThickCapacity:
      case ThinCapacity:
      case SnapCapacity:
      case SpareCapacity:
      case UsedCapacity:
        // These capacity columns use the usage renderer, matching the plain headers forHeader
        // gives them.
        return new UsageCellRenderer(column, i18n);

      case RebuildIOPriorityAppIopsThreshold:
      case RebalanceIOPriorityAppIopsThreshold:
      case RebuildIOPriorityConcurrentIoLimit:
      case RebalanceIOPriorityBwLimit:
      case RebalanceIOPriorityAppThresholdPeriod:
      case RebalanceIOPriorityConcurrentIoLimit:
      case RebuildIOPriorityBwLimit:
      case RebuildIOPriorityAppThresholdPeriod:
        // The IOPS thresholds, concurrency and bandwidth limits, and threshold periods all use the
        // simple cell renderer; only the two bandwidth thresholds below are scaled.
        return new SimpleCellRenderer(column, i18n);

      case RebalanceIOPriorityAppBwThreshold:
      case RebuildIOPriorityAppBwThreshold:
        return new SimpleScaledValueRenderer(column, ValueType.Bandwidth, i18n);

      case Name:
        return new NameCellRenderer(column, i18n);

      case TotalCapacity:
      case FreeCapacity:
      case UnusedCapacity:
        return new SimpleScaledValueRenderer(column, ValueType.Capacity, i18n);

      case WorkloadBandwidth:
        return new SimpleScaledValueRenderer(column, ValueType.Bandwidth, i18n);

      case AppTotalWorkloadIOPSMinimal:
      case PrimaryReadWorkloadIOPSMinimal:
      case WriteWorkloadIOPSMinimal:
      case SecWriteWorkloadIOPSMinimal:
      case TotalWorkloadIOPSMinimal:
      case TotalReadWorkloadIOPSMinimal:
      case TotalWriteWorkloadIOPSMinimal:
        return new IOPSScaledValueRenderer(column, i18n);

      case Rebuild:
      case Rebalance:
        return new ColoredScaledValueRenderer(column, ValueType.Bandwidth, i18n);

      case Servers:
      case Devices:
      case Pools:
      case Volumes:
        return new CountCellRenderer(column, i18n);

      case Activity:
        return new ActivityCellRenderer(column, i18n);

      case CapacityHealthBar: {
        String[] colorKeys = {"beigel-color-good", "capacity-degraded-color", "capacity-failed-color"};
        return new CapacityBarCellRenderer(column, i18n, colorKeys);
      }

      case RebuildPlanningBar: {
        // Keys are built from the Preset constant's string form, giving
        // "<preset>-capacity-degraded-color" and similar.
        String degraded = String.format("%s-capacity-degraded-color", Preset.RebuildPlanning);
        String active = String.format("%s-capacity-degraded-active-color", Preset.RebuildPlanning);
        String pending = String.format("%s-capacity-degraded-pending-color", Preset.RebuildPlanning);
        // Five keys arranged symmetrically, with active and pending on either side of degraded in
        // the middle; the array's order is what the bar renderer receives.
        String[] colorKeys = {active, pending, degraded, pending, active};
        return new CapacityBarCellRenderer(column, i18n, colorKeys);
      }

      case RebalancePlanningBar: {
        String active = String.format("%s-capacity-degraded-active-color", Preset.RebalancePlanning);
        String pending = String.format("%s-capacity-degraded-pending-color", Preset.RebalancePlanning);
        // Rebalance planning uses only the active and pending keys from its own preset.
        String[] colorKeys = {active, pending};
        return new CapacityBarCellRenderer(column, i18n, colorKeys);
      }

      case ProtectedCapacity:
      case DegradedCapacity:
      case FailedCapacity:
        return new ColoredScaledValueRenderer(column, ValueType.Capacity, i18n);

      case AppTotalWorkloadBandwidthMinimal:
      case PrimaryReadWorkloadBandwidthMinimal:
      case WriteWorkloadBandwidthMinimal:
      case SecWriteWorkloadBandwidthMinimal:
      case TotalWorkloadBandwidthMinimal:
      case TotalReadWorkloadBandwidthMinimal:
      case TotalWriteWorkloadBandwidthMinimal:
      case AppWriteWorkloadBandwidthMinimal:
        return new ColoredScaledValueRenderer(column, ValueType.Bandwidth, i18n);

      case BckRebuildBandwidth:
      case FwdRebuildBandwidth:
      case RebalanceBandwidth:
        // Rebuild and rebalance bandwidth use the multi-value renderer, unlike the single colored
        // values of the workload bandwidth columns.
        return new MultiScaledValueRenderer(column, ValueType.Bandwidth, i18n);

      case AppTotalWorkloadIOSizeMinimal:
      case PrimaryReadWorkloadIOSizeMinimal:
      case WriteWorkloadIOSizeMinimal:
      case SecWriteWorkloadIOSizeMinimal:
      case TotalWorkloadIOSizeMinimal:
      case TotalReadWorkloadIOSizeMinimal:
      case TotalWriteWorkloadIOSizeMinimal:
        return new ColoredScaledValueRenderer(column, ValueType.IOSize, i18n);

      case RamCacheEnabled:
        // The renderer is parameterized with an array of two enum constants taken from different
        // enum types, so its type argument is inferred from the diamond.
        return new ValueAsBooleanCellRenderer<>(column, i18n, new Enum[]{Column.Enabled.No, Column.InUse.No});

      case RamCacheWriteMode:
      case RebalanceIOPriorityPolicy:
      case RebuildIOPriorityPolicy:
        // Write mode and the IO priority policies are enum values rendered by name through the
        // enum renderer.
        return new EnumCellRenderer(column, i18n);

      case DevAvgReadSizeInBytes:
      case DevAvgWriteSizeInBytes:
          return new SimpleScaledValueRenderer(column, ValueType.Capacity, i18n);

      case DevAvgReadLatencyInMicroSec:
      case DevAvgWriteLatencyInMicroSec:
          return new CountCellRenderer(column, i18n);

      case DevDIScanned:
        return new SimpleScaledValueRenderer(column, ValueType.Capacity, i18n);

      case DevFixedReadErrorCount:
          return new CountCellRenderer(column, i18n);

      case DevDIScanCompareErrorCount:
          return new CountCellRenderer(column, i18n);

      case State:
          return new StateRenderer(column, i18n);

      case OverallThrottlingIOLimit:
      case RebuildThrottlingIOLimit:
      case RebalanceThrottlingIOLimit:
        // The three throttling IO limits use the boolean-aware scaled renderer in bandwidth units.
        return new BooleanScaledValueRenderer(column, ValueType.Bandwidth, i18n);

      case RebuildThrottlingQueueLength:
      case RebalanceThrottlingQueueLength:
      case RebuildThrottlingOutgoingJobsCount:
      case RebalanceThrottlingOutgoingJobsCount:
        return new CountCellRenderer(column, i18n);

      case RebuildThrottlingIncomingJobLimit:
      case RebalanceThrottlingIncomingJobLimit:
        return new SimpleScaledValueRenderer(column, ValueType.Bandwidth, i18n);

      // The default branch is empty, so an unmatched column reaches the final return null.
      default:
    }

    return null;
  }

  /**
   * One panel and one delegate label are shared by every cell this renderer paints, so each call
   * overwrites the previous state.
   */
  protected static class DomainActionedHeaderRenderer implements TableCellRenderer {

    private final DefaultTableCellRenderer delegate = new DefaultTableCellRenderer();
    private final JPanel panel = new JPanel();

    protected DomainActionedHeaderRenderer(I18Ner i18n, Action action) {

      // A horizontal BoxLayout holds the delegate label as the panel's only child.
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      panel.add(delegate);
      // The panel and the label share the same background key, so no differently colored strip
      // shows around the label.
      panel.setBackground(i18n.getColor("ecs-bg-color"));

      delegate.setBackground(i18n.getColor("ecs-bg-color"));
      delegate.setFont(i18n.getFont("backend-title-font"));
      delegate.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The delegate updates its own text and styling from the call, and its return value is
      // dropped because the label is already inside the panel.
      delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      return panel;
    }

  }

  /**
   * Returns the minimal width in pixels of the given column.
   */
  public static int getMinimalWidthFor(I18Ner i18n, Column column) {

    // A throwaway Canvas supplies FontMetrics without needing a displayed component. These
    // measurements run for every column, even those that return a constant.
    Font font = i18n.getFont("backend-cell-font");
    Canvas canvas = new Canvas();
    FontMetrics fm = canvas.getFontMetrics(font);
    // The width of "W" serves as a wide-character unit for the Name column.
    int W = SwingUtilities.computeStringWidth(fm, "W");
    // Both settings are parsed as integers, so a non-numeric localized value throws
    // NumberFormatException before any case is reached.
    int iconGap = Integer.valueOf(i18n.x("backend-icon-gap-px"));
    int gap = Integer.valueOf(i18n.x("backend-margin"));

    switch (column) {

      case HealthDonut:
        // The fixed widths below are pixel counts returned without measuring anything.
        return 27;

      case Events:
        return 80;

      case MaxCapacity:
      case TotalCapacity:
        return 93;

      case WorkloadIndication:
        return 32;

      case RebalanceJobsIndication:
        return 98;

      case RebuildJobsIndication:
        return 196;

      case BackwardRebuildDirected:
      case ForwardRebuildDirected:
      case RebuildDirected:
      case RebalanceDirected:
        return 202;

      case ActiveBackwardRebuild:
      case ActiveForwardRebuild:
      case PendingBackwardRebuild:
      case PendingForwardRebuild:
      case UnplannedRebuild:
      case PendingRebalance:
      case ActiveRebalance:
        return 90;

      // Both the rebuild and the rebalance extended directed columns return 410 pixels, from
      // separate branches.
      case BackwardRebuildExtendedDirected:
      case ForwardRebuildExtendedDirected:
        return 410;

      case RebalanceExtendedDirected:
        return 410;

      case InUseBar:
      case CapacityUsageBar:
        return BAR_MIN_WIDTH;

      case RamCacheEntryEvictionCapcity:
      case RamCacheBigBlockEvictionCapacity:
        return 65;

      case RamCacheHitRate:
        return 60;

      case RamCacheInUse:
      case RamCacheEnabled:
      case RamCacheSize:
      case RamCacheWriteMode:
        return 100;

      case RamCacheUsageBar:
      case RamCacheHitRateBar:
        return 60;

      case RamCacheEntryEvictionCount:
      case RamCacheBigBlockEvictionCount:
      case RamCacheNoEvictionCount:
      case RamCacheSkipTotal:
      case RamCacheSkipLargeIo:
      case RamCacheSkipUnaligned:
      case RamCacheSkipCacheAllBusy:
      case RamCache4KEntryCount:
      case RamCache8KEntryCount:
      case RamCache16KEntryCount:
      case RamCache32KEntryCount:
      case RamCache64KEntryCount:
      case RamCache128KEntryCount:
      case RamCache4KEntryCurrentNumber:
      case RamCache8KEntryCurrentNumber:
      case RamCache16KEntryCurrentNumber:
      case RamCache32KEntryCurrentNumber:
      case RamCache64KEntryCurrentNumber:
      case RamCache128KEntryCurrentNumber:
        return 155;

      case ThickCapacity:
      case ThinCapacity:
      case SnapCapacity:
      case SpareCapacity:
      case UsedCapacity:
        return 122;

      case RebuildIOPriorityAppIopsThreshold:
      case RebalanceIOPriorityAppIopsThreshold:
      case RebalanceIOPriorityAppBwThreshold:
      case RebuildIOPriorityAppBwThreshold:
      case RebalanceIOPriorityBwLimit:
      case RebalanceIOPriorityAppThresholdPeriod:
      case RebuildIOPriorityBwLimit:
      case RebuildIOPriorityAppThresholdPeriod:
      case RebalanceIOPriorityPolicy:
      case RebuildIOPriorityPolicy:
        return 130;

      case Name:
        // Room for 14 wide characters plus four 16-pixel icons, each with its gap. For example,
        // with W = 10 and iconGap = 4, this gives 140 + 80 = 220 pixels.
        int width = 14 * W + (iconGap + 16) * 4;
        return width;

      case FreeCapacity:
        return 210;

      case UnusedCapacity:
        return 90;

      case WorkloadBandwidth:
        return 81;

      case WorkloadIOPS:
        return 96;

      case AppTotalWorkloadIOPSMinimal:
      case PrimaryReadWorkloadIOPSMinimal:
      case WriteWorkloadIOPSMinimal:
      case SecWriteWorkloadIOPSMinimal:
      case TotalWorkloadIOPSMinimal:
      case TotalReadWorkloadIOPSMinimal:
      case TotalWriteWorkloadIOPSMinimal:
        return 88;

      case Rebuild:
      case Rebalance:
        return 110;

      case Servers:
      case Pools:
        // Servers and Pools both measure the localized Pools header text, keyed as Column's class
        // name plus ".Pools", and add the margin on each side. For example, 40 pixels of text with
        // gap 5 gives 50.
        width = SwingUtilities.computeStringWidth(fm, i18n.x(Column.class.getName() + "." + Column.Pools)) + gap * 2;
        return width;

      case Devices:
        // Measures the formatted integer 32768 in the cell font, plus a margin on both sides, so
        // the column fits numbers of that length.
        width = SwingUtilities.computeStringWidth(fm, i18n.x("int", 32768)) + gap * 2;
        return width;

      case Volumes:
        // Same measurement for 262144 (256 * 1024), one digit longer than the Devices sample.
        width = SwingUtilities.computeStringWidth(fm, i18n.x("int", 256 * 1024)) + gap * 2;
        return width;

      case Activity:
        return 172;

      case CapacityHealthBar:
      case RebuildPlanningBar:
      case RebalancePlanningBar:
        return 145;

      case ProtectedCapacity:
      case DegradedCapacity:
      case FailedCapacity:
        return 95;

      case AppTotalWorkloadBandwidthMinimal:
      case PrimaryReadWorkloadBandwidthMinimal:
      case WriteWorkloadBandwidthMinimal:
      case SecWriteWorkloadBandwidthMinimal:
      case TotalWorkloadBandwidthMinimal:
      case TotalReadWorkloadBandwidthMinimal:
      case TotalWriteWorkloadBandwidthMinimal:
      case AppWriteWorkloadBandwidthMinimal:
        return 83;

      case BckRebuildBandwidth:
      case FwdRebuildBandwidth:
      case RebalanceBandwidth:
        return 226;

      case AppTotalWorkloadIOSizeMinimal:
      case PrimaryReadWorkloadIOSizeMinimal:
      case WriteWorkloadIOSizeMinimal:
      case SecWriteWorkloadIOSizeMinimal:
      case TotalWorkloadIOSizeMinimal:
      case TotalReadWorkloadIOSizeMinimal:
      case TotalWriteWorkloadIOSizeMinimal:
        return 83;

      case RebuildIOPriorityConcurrentIoLimit:
      case RebalanceIOPriorityConcurrentIoLimit:
        return 178;

      case DevAvgReadSizeInBytes:
      case DevAvgWriteSizeInBytes:
      case DevAvgReadLatencyInMicroSec:
      // Read and write sizes and latencies share one width, even though forColumn renders sizes as
      // capacities and latencies as counts.
      case DevAvgWriteLatencyInMicroSec:
        return 141;

      case DevDIScanned:
      case DevFixedReadErrorCount:
      case DevDIScanCompareErrorCount:
        return 123;

      case State:
        return 2500;

      case OverallThrottlingIOLimit:
        return 96;

      case RebuildThrottlingIOLimit:
        return 96;

      case RebalanceThrottlingIOLimit:
        return 116;

      case RebuildThrottlingQueueLength:
        return 126;

      case RebalanceThrottlingQueueLength:
        return 145;

      case RebuildThrottlingOutgoingJobsCount:
        return 130;

      case RebalanceThrottlingOutgoingJobsCount:
        return 147;

      case RebuildThrottlingIncomingJobLimit:
        return 132;

      case RebalanceThrottlingIncomingJobLimit:
        return 150;

      default:
    }

    // Any column not listed, and the empty default, gets 20 pixels.
    return 20;
  }

}
