package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.locale.LocaleService;
import com.emc.ecs.ui.util.GuiChangingCommand;
import com.emc.ecs.util.i18n.I18Ner;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of a specific {@link PropSheetController} which shows the properties of a volume.
 * <p>
 * It is a reflective properties sheet. The only thing that needs to be specified are customizations (and the "fast changing properties" list,
 * which is a performance enhancer).
 */
public class VolumeControllerConfigurator
{
	// Fast changing properties - These are updated much more often
	private static final Set<Property> fastChangingProps = createFastChangingList();

	// Non-simple values
	private static final HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> nonSimpleProps = createNonSimplePropsList();

	// Fild to getter mapping (most fields are reflected in the getter's name)
	private static final HashMap<String, Method> fieldToGetter = createFieldToGetterMapping();

	// Interest sets
	private static final Set<Class> intersets = createIntersetsList();

	//
	protected final static Logger log = LoggerFactory.getLogger(VolumeControllerConfigurator.class);
	//
	private static I18Ner i18n;
	//
	private static IDataModel model;
	//
	private static LocaleService localeService;

	/**
	 * Initiates list of properties which change often (that is, will be referred to in the controller's "tick" method).
	 */
	private static Set<Property> createFastChangingList()
	{
		// Left empty, so no volume property is refreshed on the fast tick.
		Set<Property> propList = new HashSet<Property>();

		// put all fast (auto-ticked) properties here
		// none

		return propList;
	}

	/**
	 * Initiates list of non-simple properties that require special handling. That is, those that are not represented by simple text boxes as the
	 * "default" would provide.
	 */
	private static HashMap<String, List<GuiChangingCommand<Object, PropSheetPanel>>> createNonSimplePropsList()
	{
		CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList = new CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>>();

		createEssentialsPropsList(propList);

		return propList.getCommandsListMap();
	}

	/**
	 * The keys are model field names; the components written to may have other names, such as
	 * "sp-name" or "volume-size".
	 */
	private static void createEssentialsPropsList(CommonControllerConfigurator.CommandsListHashMap<String, GuiChangingCommand<Object, PropSheetPanel>> propList)
	{
		// Storage Pool id
		propList.put("storagePoolId", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValue, final PropSheetPanel panel)
			{
				// The value is a storage pool id (Long). Both components show the pool's name
				// looked up in the model, not the raw id, so the pool must be in the model.
				return new Runnable()
				{
					@Override
					public void run()
					{
						((JTextField) panel.components.get("sp-name")).setText(model.getObject(StoragePool.class, (Long) value).getName());
						((JTextField) panel.components.get("storagePoolId")).setText(model.getObject(StoragePool.class, (Long) value).getName());
					}
				};
			}
		});

		propList.put("volumeType", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValue, final PropSheetPanel panel)
			{
				// The message key is built from the value's string form, "sheet-volume-" plus the
				// type.
				return new Runnable()
				{
					@Override
					public void run()
					{
						((JTextField) panel.components.get("volume-type")).setText(i18n.x("sheet-volume-" + value.toString()));
					}
				};
			}
		});

		propList.put("volumeSizeInKb", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValue, final PropSheetPanel panel)
			{
				return new Runnable()
				{
					@Override
					public void run()
					{
						// The size arrives in KB and is shown as a number plus a translated binary
						// unit name.
						final ScaledValue size = ScaledValue.scaleBinary((Long) value);
						((JTextField) panel.components.get("volume-size")).setText(i18n.x("capacity", size.getValue(), i18n.x(size.getScaleBinary())));
					}
				};
			}
		});

		propList.put("isObfuscated", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValue, final PropSheetPanel panel)
			{
				// A Boolean value gives the key "sheet-volume-true" or "sheet-volume-false".
				return new Runnable()
				{
					@Override
					public void run()
					{
						((JTextField) panel.components.get("volume-obfuscated")).setText(i18n.x("sheet-volume-" + value));
					}
				};
			}
		});

		propList.put("creationTime", new GuiChangingCommand<Object, PropSheetPanel>()
		{
			@Override
			protected Runnable actualCommand(final Object value, HashMap<String, Object> oldValue, final PropSheetPanel panel)
			{
				return new Runnable()
				{
					@Override
					public void run()
					{
						// The value is in seconds and Date expects milliseconds, for example
						// 1,500,000,000 s becomes 1,500,000,000,000 ms. The text uses
						// Date.toString, that is the JVM's default time zone.
						Date date = new Date(1000L * (Long) value);
						((JTextField) panel.components.get("volume-creation-time")).setText(date.toString());
					}
				};
			}
		});
	}

	/**
	 * Initiates list of interest sets
	 */
	private static Set<Class> createIntersetsList()
	{
		// Left empty: the volume sheet follows no other classes.
		Set<Class> intersets = new HashSet<Class>();
		return intersets;
	}

	/**
	 * Maps fields which are of the {@link Property} class to their getters.
	 */
	private static HashMap<String, Method> createFieldToGetterMapping()
	{
		return PropSheetController.getFieldValue(Volume.class);
	}

	/**
	 * Configures a specific instance of {@link PropSheetController} to show the properties of a volume.
	 * 
	 * @param controller
	 *            Controller which we configure.
	 * @param localeService
	 *            Locale service.
	 */
	public static void configure(PropSheetController controller, I18Ner i18n, IDataModel model, LocaleService localeService)
	{
		// These are static, so the last configure call applies to every volume sheet. The commands
		// read them at run time, so this must come before any update.
		VolumeControllerConfigurator.i18n = i18n;
		VolumeControllerConfigurator.model = model;
		VolumeControllerConfigurator.localeService = localeService;
		CommonControllerConfigurator.i18n = i18n;
		// Sets fast changing properties (performance)
		controller.setFastChangingProps(fastChangingProps);
		// Sets non-simple properties + customizations
		controller.setFieldToGetter(fieldToGetter);
		controller.setNonSimpleProps(nonSimpleProps);
		controller.setInterSets(intersets);
	}
}
