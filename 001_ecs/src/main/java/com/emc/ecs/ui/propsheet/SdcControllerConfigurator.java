/*
 * Sets up a property-sheet controller for Sdc objects by handing it four static tables, which are
 * built when the class loads. The commands map property names to runnables that update panel
 * components: the connection-state text field, and the read and write rows of the "sdc-workload"
 * table. Those runnables read the static i18n field, which stays null until configure runs, so
 * configure must be called before any command executes.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.MdmConnectionState;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.Workload;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.i18n.I18Ner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdcControllerConfigurator {

	/**
	 * Nothing is added here, so the controller receives an empty set.
	 */
	private static final Set<Property> fastChangingProps = createFastChangingList();
	private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();
	/**
	 * Built once from the Sdc class when this class loads.
	 */
	private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();
	private static final Set<Class> intersets = createIntersetsList();
	private static I18Ner i18n;
	private static IDataModel model;

	/**
	 * Row indexes within the "sdc-workload" table: READ is row 0 and WRITE is row 1.
	 */
	private static enum WorkloadTableRows {
		READ(0), WRITE(1);

		private final int number;

		WorkloadTableRows(int number) {
			this.number = number;
		}

		public int i() {
			return this.number;
		}
	}

	protected static final Logger log = LoggerFactory.getLogger(SdcControllerConfigurator.class);

	private static Set<Property> createFastChangingList() {
		Set<Property> propList = new HashSet<Property>();
		return propList;
	}

	private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList() {
		CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = new CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>>();

		createEssentialsPropsList(propList);
		return propList.getCommandsListMap();
	}

	private static void createEssentialsPropsList(CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList) {
		// The text comes from the key "sheet-sdc-connection-" with the value's string form
		// appended. Only a value equal to MDM_CONNECTED gets the connected color; every other
		// state gets the disconnected color.
		propList.put("mdmConnectionState", new GuiChangingCommand<Object, PropSheetPanel>() {

			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel) {
				return new Runnable() {

					@Override
					public void run() {
						((JTextField) panel.components.get("mdmConnectionState")).setText(i18n.x("sheet-sdc-connection-"
								+ value.toString()));

						panel.components.get("mdmConnectionState").setForeground(
								i18n.getColor(value.equals(MdmConnectionState.MDM_CONNECTED) ? "sheet-sdc-connected-color"
										: "sheet-sdc-disconnected-color"));

					}
				};
			}
		});

		// Both bandwidth counters share one command factory and differ only in the table row they
		// write.
		propList.put(Property.USER_DATA_READ_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.READ.i()));
		propList.put(Property.USER_DATA_WRITE_BWC.toString(), commandForWorkloadTable(WorkloadTableRows.WRITE.i()));

	}

	/**
	 * The runnable fills columns 1 and 2 of the given row. setAged flags those same two cells, so
	 * a stale read counter never marks the write row.
	 */
	private static FastChangingCommand commandForWorkloadTable(final int row) {
		return new FastChangingCommand() {

			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValues, final PropSheetPanel panel) {
				return new Runnable() {
					public void run() {
						final PollingResult.ImmutableBandwidthCounter bwc = (PollingResult.ImmutableBandwidthCounter) value;

						// The weight part is normalized and then scaled to a binary unit, so
						// column 1 shows a value plus its unit label.
						final ScaledValue bwcScaled = ScaledValue.scaleBinary(Workload.normalize(bwc, Workload.BWCAtom.Weight));
						// The count part, normalized, is shown as IOPS in column 2.
						final double iops = Workload.normalize(bwc, Workload.BWCAtom.Number);

						ECSTable<String> table = (ECSTable<String>) panel.components.get("sdc-workload");

						final JLabel ioSizeLabel = (JLabel) table.getComponent(row, 1);
						ioSizeLabel.setText(i18n.x("workload-iosize", bwcScaled.getValue(), i18n.x(bwcScaled.getScaleBinary())));
						// A fresh value has arrived, so the aged flag is cleared for this cell.
						ioSizeLabel.putClientProperty("AGED", false);

						final JLabel workloadIopsLabel = (JLabel) table.getComponent(row, 2);
						workloadIopsLabel.setText(i18n.x("workload-iops", iops));
						workloadIopsLabel.putClientProperty("AGED", false);
					}
				};
			}

			@Override
			public void setAged(PropSheetPanel panel, long now, long delta) {
				// If the panel has no workload table, nothing is marked. Both cells get the same
				// flag from isPropertyAged(now, delta).
				ECSTable<String> table = (ECSTable<String>) panel.components.get("sdc-workload");
				if (table != null) {
					table.getComponent(row, 1).putClientProperty("AGED", isPropertyAged(now, delta));
					table.getComponent(row, 2).putClientProperty("AGED", isPropertyAged(now, delta));
				}
			}

		};
	}

	private static Set<Class> createIntersetsList() {
		Set<Class> intersets = new HashSet<Class>();
		return intersets;
	}

	private static HashMap<String, Method> createFieldToGetterMapping() {
		return PropSheetController.getFieldValue(Sdc.class);
	}

	/**
	 * Stores i18n both here and in CommonControllerConfigurator so that commands from either class
	 * can resolve text and colors. It then installs the four shared static tables on the
	 * controller.
	 */
	public static void configure(PropSheetController controller, I18Ner i18n, IDataModel model) {
		SdcControllerConfigurator.i18n = i18n;
		SdcControllerConfigurator.model = model;
		CommonControllerConfigurator.i18n = i18n;

		controller.setFastChangingProps(fastChangingProps);
		controller.setFieldToGetter(fieldToGetter);
		controller.setNonSimpleProps(nonSimpleProps);
		controller.setInterSets(intersets);
	}

}
