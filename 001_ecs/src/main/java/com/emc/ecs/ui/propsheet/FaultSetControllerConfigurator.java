/*
 * Configures the property sheet for a fault set. It sets up no fast-changing properties, one
 * command that shows the protection domain's name instead of its id, getters taken from FaultSet,
 * and Sds as the related class. configure stores the translator and model and passes the four
 * collections to the controller. The command reads model when its runnable runs, so configure must
 * be called before that.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.i18n.I18Ner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaultSetControllerConfigurator {
	
	private static final Set<Property> fastChangingProps = createFastChangingList();
	private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();
	private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();
	private static final Set<Class> intersets = createIntersetsList();
	private static I18Ner i18n;
	private static IDataModel model;


	@SuppressWarnings("hiding")
    protected final static Logger log = LoggerFactory.getLogger(FaultSetControllerConfigurator.class);
	
	private static Set<Property> createFastChangingList() {
		Set<Property> propList = new HashSet<Property>();
		return propList;
	}

	private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList() {
		@SuppressWarnings("rawtypes")
        CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = 
            new CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>>();
		// The value must be a Long id that the model can resolve; the field then shows that
		// ProtectionDomain's name.
		propList.put("protectionDomainId", new GuiChangingCommand<Object, PropSheetPanel>() {
			@Override
			protected Runnable actualCommand(final Object value, final HashMap<String, Object> oldValues, final PropSheetPanel panel) {
				return new Runnable() {
					@Override
					public void run() {
						((JTextField)panel.components.get("protectionDomainId")).setText(
						        model.getObject(ProtectionDomain.class, (Long)value).getName());
					}
				};
			}
		});

        return propList.getCommandsListMap();
	}

	private static Set<Class> createIntersetsList() {
		Set<Class> intersets = new HashSet<Class>();
		// Sds is the one class registered in the related-class set that the controller receives.
		intersets.add(Sds.class);
		
		return intersets;
	}
	
	private static HashMap<String, Method> createFieldToGetterMapping() {
		return PropSheetController.getFieldValue(FaultSet.class);
	}

	/**
	 * Also sets CommonControllerConfigurator's translator; the same static collections go to every
	 * controller configured here.
	 */
	public static void configure(PropSheetController controller, I18Ner i18, IDataModel modelParam) {
		i18n = i18;
		model = modelParam;
		CommonControllerConfigurator.i18n = i18;
		controller.setFastChangingProps(fastChangingProps);
        controller.setFieldToGetter(fieldToGetter);
        controller.setNonSimpleProps(nonSimpleProps);
		controller.setInterSets(intersets);

	}
}
