/*
 * Controller for commands run over many objects at once, shown as one table row per handle.
 * setHandles builds the rows from the data model, optionally adds a secondary and a third related
 * object to each row, drops handles that the objection function rejects, and then calls
 * onHandleSet. On submit it hides the form, gets one action per handle from getRowAction with its
 * row index, and runs them all through an AggregatedAction. That aggregated action has this class
 * as its finish listener and uses its executor. The inner table model keeps one RowContainer per
 * row and animates a spinner angle for rows in Pending status.
 */
package com.emc.ecs.ui.commands.abstractcommand;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel.ObjectRowStatus;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel.RowContainer;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public abstract class MultiCommandController extends CommandController implements IActionFinishedListener {
	protected RightTableModel tableModel;
	/**
	 * The same set object passed to setHandles, so removing rejected handles also changes the
	 * caller's set.
	 */
	protected Set<Handle> handles;
	
	// Row number to the objects shown in that row
	protected Map<Integer, ArrayList<Handled>> objects = Maps.newHashMap();

	private AggregatedAction aggregatedAction;
	private ToggleAction abortAction;
	/**
	 * Collects each row action created on submit.
	 */
	private Set<ECSAction> actions = Sets.newHashSet();

	public MultiCommandController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager,
								  Executor executor, CommandService commandService) {
		super(i18n, bus, model, manager, actionManager, executor, commandService);
		// Created after super() returns, unlike the exit and submit actions, which the super
		// constructor builds.
		this.abortAction = createAbortAction();
	}
	
	/**
	 * Created lazily so that setHandles can ensure it exists before adding rows.
	 */
	protected RightTableModel getTableModel() {
		if (tableModel == null)
			tableModel = new RightTableModel();
		return tableModel;
	}

	public Map<Integer, ArrayList<Handled>> getObjects() {
		return objects;
	}

	/**
	 * Takes element 0 of each row's list, which is the object made from the handle. The cast to T
	 * is unchecked, so a wrong T fails only where the elements are used.
	 */
	public <T extends Handled> Set<T> getPrimaryObjects() {
		Set<T> primaryObjects = Sets.newHashSet();
		Collection<ArrayList<Handled>> handledLists = getObjects().values();
		for (ArrayList<Handled> handledList : handledLists) {
			primaryObjects.add((T)handledList.get(0));
		}

		return primaryObjects;
	}

	/**
	 * Index 0 is the primary object, 1 the secondary and 2 the third. A row without that index
	 * throws IndexOutOfBoundsException, and an unknown row throws NullPointerException.
	 */
	public Handled getObject(int row, int objNum) {
		return (objects.get(row)).get(objNum);
	}

	/**
	 * Left empty because the overridden createSubmitAction does the submit work itself.
	 */
	@Override
	protected void onSubmitActionPerformed() {}

	/**
	 * Only kept handles get row numbers. With handles A, B and C iterated in that order and B
	 * rejected, A becomes row 0 and C row 1. The third function is applied to the secondary
	 * object, and only when a secondary function is given.
	 */
	public void setHandles(Set<Handle> newHandles, Function<Handled, Handled> getSecondaryObject, Function<Handled, Handled> getThirdObject, Function<Handled, Boolean> objection) {
		this.handles = newHandles;
		Set<Handle> handlesToRemove = Sets.newHashSet();
		getTableModel();

		int row = 0;
		for (Handle handle : this.handles) {
			Handled handled = model.getObject(handle);
			// A null objection keeps every handle.
			if (objection != null && objection.apply(handled)) {
				handlesToRemove.add(handle);
				continue;
			}

			ArrayList<Handled> objectsForRow = Lists.newArrayList();
			objectsForRow.add(handled);
			if (getSecondaryObject != null) {
				Handled secondary = getSecondaryObject.apply(handled);
				objectsForRow.add(secondary);
				if (getThirdObject != null) {
					objectsForRow.add(getThirdObject.apply(secondary));
				}
			}

			this.objects.put(row, objectsForRow);
			RowContainer rowContainer = new RowContainer(objectsForRow, ObjectRowStatus.Queued);
			// Error text is shown only while the form is closed. This cast requires commandPanel
			// to be a MultiCommandPanel that is already linked.
			rowContainer.showErrorText(!((MultiCommandPanel)commandPanel).isFormOpen());
			this.tableModel.add(rowContainer, row);
			row++;
		}

		// Removal waits until after the loop, because for the usual Set implementations removing
		// while iterating throws ConcurrentModificationException.
		for (Handle remove : handlesToRemove)
			this.handles.remove(remove);

		// Called last, so the hook sees only the kept handles.
		this.onHandleSet();
	}

	@Override
	protected ToggleAction createSubmitAction() {
		ToggleAction submitAction = new ToggleAction(i18n, null, "button", false, true, false) {
			@Override
			public void onActionPerformed(ActionEvent e) {
				manager.setPanelModal(commandPanel, false);

				// The form hide is posted to the event queue, so it runs after this handler
				// returns.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((MultiCommandPanel) commandPanel).hideForm();
					}
				});

				commandPanel.setSubmitClicked();
				commandPanel.setEnabled(false);

				// Row indices follow the handles' iteration order and start at 0 on every submit.
				int row = 0;
				// A new aggregated action is made for each submit, with this controller as its
				// finish listener.
				aggregatedAction = new AggregatedAction(MultiCommandController.this, bus);
				for (Handle handle : handles) {
					ECSAction singleAction = getRowAction(handle, row++);
					actions.add(singleAction);
					aggregatedAction.addActions(singleAction);
				}

				// Run the aggregated action
				aggregatedAction.executeWrapper();
			}
		};

		return submitAction;
	}

	private ToggleAction createAbortAction() {
		return new ToggleAction(i18n, "command-dialog-abort", "button", false, true, false) {
			@Override
			public void onActionPerformed(ActionEvent event) {
				for (ECSAction action : actions) {
				}

				// Afterwards the cancel button acts as a close button that runs the exit action.
				commandPanel.cancelButton.setAction(exitAction);
				commandPanel.cancelButton.setText(i18n.x("close"));
			}
		};
	}

	public ToggleAction getAbortAction() {
		return abortAction;
	}

	@Override
	public void completedAction(ECSAction action, CommandResult<? extends Response> response) {

	}

	@Override
	public Executor executor() {
		return this.executor;
	}



	/**
	 * Subclasses build the action for one handle; row is the table row it reports to.
	 */
	protected abstract ECSAction getRowAction(final Handle handle, final int row);

	protected class RightTableModel extends DefaultTableModel {

		/**
		 * Rows currently showing the progress icon; the repaint task redraws exactly these rows.
		 */
		Set<Integer> progressIconsShown = Sets.newConcurrentHashSet();
		/**
		 * Spinner rotation in degrees, advanced by 10 every 100 ms and wrapped at 360, so 350
		 * becomes 0.
		 */
		int angle = 0;
		Timer timer;

		public RightTableModel() {
			// There are two columns, but every cell returns the whole RowContainer of its row.
			setColumnCount(2);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * Maps each row index to its container. Keys stay dense from 0, so the map size equals the
		 * row count.
		 */
		private final Map<Integer, RowContainer> objects = Maps.newHashMap();
		
		public synchronized void add(RowContainer row, int rowNum) {
			objects.put(rowNum, row);
			// A row added as Pending starts its spinner at once.
			if (row.getStatus() == ObjectRowStatus.Pending)
				incProgressIconsShown(rowNum);

			fireTableRowsInserted(rowNum, rowNum);
		}

		public synchronized void remove(int row) {
			RowContainer rowContainer = objects.remove(row);
			if (rowContainer.getStatus() == ObjectRowStatus.Pending)
				decProgressIconsShown(row);
			// Later rows move up by one so keys stay 0..size-1.
			for (int i = row; i < objects.size(); i++)
				objects.put(i, objects.remove(i + 1));
			// Pending indices above the removed row shift down as well: removing row 1 with {0, 2,
			// 3} pending gives {0, 1, 2}.
			Set<Integer> shifted = Sets.newHashSet();
			for (int shown : progressIconsShown)
				shifted.add(shown > row ? shown - 1 : shown);
			progressIconsShown.clear();
			progressIconsShown.addAll(shifted);

			fireTableDataChanged();
		}

		private void incProgressIconsShown(int row) {
			progressIconsShown.add(row);
			// The first pending row starts a timer, and later pending rows share it.
			if (progressIconsShown.size() == 1) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Ticks arrive on the timer thread; invokeLater moves the angle change and
						// the repaints onto the Swing thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								angle = (angle + 10) % 360;
								for (int row : progressIconsShown) {
									fireTableRowsUpdated(row, row);
								}
							}
						});
					}
				}, 100 , 100);
			}
		}

		private void decProgressIconsShown(int row) {
			progressIconsShown.remove(row);
			// The timer stops once no row is pending; a later pending row creates a new timer in
			// incProgressIconsShown.
			if (progressIconsShown.isEmpty() && timer != null) {
				timer.cancel();
			}
		}

		/**
		 * The column is ignored, and a row not in the map gives null.
		 */
		@Override
		public Object getValueAt(int row, int column) { return objects.get(row); }

		@Override
		public int getRowCount() {
			// objects is still null while DefaultTableModel's own constructor runs, so the count
			// reads 0 at that point.
			return objects != null ? objects.size() : 0;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Only a change into or out of Pending touches the spinner set, so setting Pending
			// twice on the same row counts once.
			RowContainer rowContainer = (RowContainer)value;

			if (rowContainer.getStatus() == ObjectRowStatus.Pending) {
				if (!objects.containsKey(row) || objects.get(row).getStatus() != ObjectRowStatus.Pending) {
					incProgressIconsShown(row);
				}
			} else {
				if (objects.containsKey(row) && objects.get(row).getStatus() == ObjectRowStatus.Pending) {
					decProgressIconsShown(row);
				}
			}

			objects.put(row, rowContainer);
			fireTableRowsUpdated(row, row);
		}
		
		/**
		 * Marks every row Pending and starts the spinner for rows that were not already spinning.
		 */
		public void setAllProgress() {
			for (Map.Entry<Integer, RowContainer> entry : objects.entrySet()) {
				RowContainer rowContainer = entry.getValue();
				if (rowContainer.getStatus() != ObjectRowStatus.Pending)
					incProgressIconsShown(entry.getKey());
				rowContainer.setStatus(ObjectRowStatus.Pending);
			}

			fireTableRowsUpdated(0, objects.size() - 1);
		}
		
		public int getAngle() { return angle; }

		/**
		 * Uses the same rule as setHandles: error text shows only while the form is closed.
		 */
		public void setFormOpen(boolean isFormOpen) {
			for (RowContainer rowContainer : objects.values()) {
				rowContainer.showErrorText(!isFormOpen);
			}
		}
	}

	/**
	 * Counts table rows, that is kept handles. A row holding three objects still counts once.
	 */
	@Override
	public int getObjectChangedCount() {
		return objects.size();
	}
}
