/*
 * Guice module that wires the Swing client and also holds its entry point. configure binds the
 * connection, two event buses, services, data models, a panel factory, controllers and panels,
 * mostly as singletons. main builds the injector, applies look-and-feel values from the i18n
 * colors, reads command-line options into static fields, then on the Swing thread starts three
 * services one after another and opens the login window. BundledI18Ner resolves text, colors,
 * fonts and icons from resource bundles named through a brand bundle, caching decoded values. The
 * static fields set by main are read later by the preferences-file provider and by showLogin, so
 * main must set them before those run.
 */
package com.emc.ecs.ui.module;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.EventBusProvider;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.app.module.Model;
import com.emc.ecs.app.module.Preferences;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.ProtoDataPersist;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.model.RequestPublisher;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.IFastChangingPropertyModel;
import com.emc.ecs.model.service.IOnDemandPoller;
import com.emc.ecs.model.service.ModelService;
import com.emc.ecs.net.LayeredProtocolConnection;
import com.emc.ecs.net.api.Connection;
import com.emc.ecs.ui.backend.BackendController;
import com.emc.ecs.ui.backend.BackendPanel;
import com.emc.ecs.ui.dashboard.DashboardController;
import com.emc.ecs.ui.dashboard.DashboardPanel;
import com.emc.ecs.ui.dashboard.MiniDashboardController;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel;
import com.emc.ecs.ui.frames.ActivityCentersPanel;
import com.emc.ecs.ui.frames.ECSHeaderController;
import com.emc.ecs.ui.frames.ECSHeaderPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.login.LoginController;
import com.emc.ecs.ui.login.LoginPanel;
import com.emc.ecs.ui.propsheet.PropSheetController;
import com.emc.ecs.ui.taskbar.TaskbarController;
import com.emc.ecs.ui.taskbar.TaskbarPanel;
import com.emc.ecs.ui.taskbar.TasksAggregatorController;
import com.emc.ecs.ui.titlebar.ECSLateralTitleBarController;
import com.emc.ecs.ui.titlebar.ECSMainTitleBarController;
import com.emc.ecs.ui.titlebar.ECSTitleBarController;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.logging.LogbackTypeListener;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice bindings
 */
public class UIModule extends AbstractModule {
	private final static Logger log = LoggerFactory.getLogger(UIModule.class);
	
	/**
	 * Set by main from the first argument; providePrefFile uses it only when neither environment
	 * variable is present.
	 */
	private static String confFileDirectoryFromCli;
	/**
	 * These four stay null unless getHostUserPassPortFromArgs finds the matching option; they are
	 * passed to showLogin as they are.
	 */
	private static String autoHost;
	private static String autoPort;
	private static String autoUser;
	private static String autoPass;

	
	@Override
    protected void configure() {
		// bind common
		bindListener(Matchers.any(), new LogbackTypeListener());		
		// Linked to a singleton-scoped implementation, so every injection of Connection shares one
		// LayeredProtocolConnection per injector.
		bind(Connection.class).to(LayeredProtocolConnection.class).in(Scopes.SINGLETON);
	
        // one singleton event bus per binding annotation
        final Class<? extends Annotation>[] buses = new Class[]{Core.class, Model.class};
        // Each annotation forms its own binding key with singleton scope, so @Core and @Model
        // IEventBus are cached separately.
        for (Class<? extends Annotation> bus : buses) {
            bind(IEventBus.class).annotatedWith(bus).toProvider(EventBusProvider.class).in(Scopes.SINGLETON);
        }

        bind(PreferencesService.class).in(Scopes.SINGLETON);
        bind(CommandService.class).in(Scopes.SINGLETON);
        bind(UsersService.class).in(Scopes.SINGLETON);
		bind(ProtoMetadata.class).in(Scopes.SINGLETON);
		bind(ProtoDataPersist.class).in(Scopes.SINGLETON);
		bind(AlertServer.class).in(Scopes.SINGLETON);
		
		
        // The provider yields null, so any injection point for the named system-id must accept
        // null, such as one marked @Nullable, or Guice fails with a provisioning error.
        bind(Long.class).annotatedWith(Names.named("system-id")).toProvider(Providers.of((Long) null));

        bind(StructuralDataModel.class).in(Scopes.SINGLETON);
        bind(FastChangingPropertyModel.class).in(Scopes.SINGLETON);
        // The interfaces link to the concrete classes, which are singletons themselves, so
        // IDataModel and StructuralDataModel resolve to the same instance.
        bind(IDataModel.class).to(StructuralDataModel.class).in(Scopes.SINGLETON);
        bind(IFastChangingPropertyModel.class).to(FastChangingPropertyModel.class).in(Scopes.SINGLETON);
        bind(ModelService.class).in(Scopes.SINGLETON);

        // Guice generates the PanelFactory implementation; assisted parameters come from factory
        // calls and the rest from this injector.
        install(new FactoryModuleBuilder().build(PanelFactory.class));

        bind(Runnable.class).annotatedWith(Names.named("at-end")).to(SystemExiter.class).in(Scopes.SINGLETON);
 
        bind(ECSWindowManager.class).in(Scopes.SINGLETON);
        
        // One shared Handle for the System type with a null second argument, injected wherever a
        // bare Handle is asked for.
        Handle defaultContext = new Handle(com.emc.ecs.api.model.gen.System.class, null);
        bind(Handle.class).toInstance(defaultContext);
        		
        // Controllers and panels without a scope get a new instance on each injection; the taskbar
        // pair is the exception and is shared.
        bind(DashboardController.class);
		bind(MiniDashboardController.class);
        bind(LoginController.class);        
        bind(ECSHeaderController.class);
        // Callers choose the main or lateral title bar through the binding annotation on the
        // ECSTitleBarController they inject.
        bind(ECSTitleBarController.class).annotatedWith(MainTitle.class).to(ECSMainTitleBarController.class);        
        bind(ECSTitleBarController.class).annotatedWith(LateralTitle.class).to(ECSLateralTitleBarController.class);
        bind(BackendController.class);
        bind(TasksAggregatorController.class);
        bind(TaskbarController.class).in(Scopes.SINGLETON);
        bind(PropSheetController.class);
        
        bind(DashboardPanel.class);
        bind(MiniDashboardPanel.class);
        bind(LoginPanel.class);        
        bind(ECSHeaderPanel.class);
        bind(BackendPanel.class);
        bind(ActivityCentersPanel.class);
        bind(TaskbarPanel.class).in(Scopes.SINGLETON);
        
        log.info("Up");
    }
	
	/**
	 * Each call builds a separate injector, so singletons are per call and not shared across
	 * injectors.
	 */
	public static Injector getInjector() {
		    final Injector injector = Guice.createInjector(new UIModule());
		    return injector;
	}
	
	public static void main(String[] args) {
		final Injector jtor = getInjector();
		I18Ner i18n = jtor.getInstance(I18Ner.class);

		// Look-and-feel defaults go in before any component is created, since Swing reads
		// UIManager values when components are built.
		initLNF(i18n);
		confFileDirectoryFromCli = args.length > 0 ?  args[0] : null;
		
		// Auto-login parsing runs only with three or more arguments, and it scans all of them,
		// including the first.
		if (args.length > 2) {
			getHostUserPassPortFromArgs(args);
		}
		
	    Runnable doRun = new Runnable() {
	        @Override
	        public void run() {
	          
	        Map<Class<? extends Service>, Service> services = Maps.newHashMap();
			ArrayList<Class<? extends AbstractIdleService>> types = Lists.newArrayList(
					PreferencesService.class,
					CommandService.class,
					ModelService.class);
			
			// Services start in list order; awaitRunning blocks until each is running and throws
			// if it fails, so a later service never starts before an earlier one is up. This runs
			// on the Swing thread and holds it while starting.
			for (final Class<? extends Service> type : types) {
				final Service service = jtor.getInstance(type);
				services.put(type, service);
				service.startAsync().awaitRunning();
			}
	          
	          ECSWindowManager manager = jtor.getInstance(ECSWindowManager.class);
			  
			  // Null values here mean no auto-login data was supplied.
			  manager.showLogin(autoHost, autoPort, autoUser, autoPass);
	        }
	      };
		    
	  // invokeAndWait blocks main until the runnable finishes, so startup errors come back to main
	  // as the RuntimeException from runOnEDT.
	  runOnEDT(doRun);		
	}
	
	private static void getHostUserPassPortFromArgs(String[] args) {
		final String USER_ARG_NAME = "--username";
		final String HOST_ARG_NAME = "--host";
		final String PORT_ARG_NAME = "--port";
		final String PASS_ARG_NAME = "--password";
		
		log.info("Getting CLI parameters for auto-login...");
		
		for (String arg : args) {
			if (arg.startsWith(HOST_ARG_NAME) && 
					arg.length() > HOST_ARG_NAME.length()) {
				autoHost = arg.substring(arg.indexOf("=") + 1);
				log.info("Got host=" + autoHost);
			}
			
			if (arg.startsWith(PORT_ARG_NAME) &&
					arg.length() > PORT_ARG_NAME.length()) {
				try {
					autoPort = arg.substring(arg.indexOf("=") + 1);
					log.info("Got port=" + autoPort);
				}
				catch (Exception e) {
					log.error("Tried to get port but invalid number", e);
				}
			}
			
			if (arg.startsWith(USER_ARG_NAME) && 
					arg.length() > USER_ARG_NAME.length()) {
				autoUser = arg.substring(arg.indexOf("=") + 1);
				log.info("Got username=" + autoUser);
			}
			
			if (arg.startsWith(PASS_ARG_NAME) &&
					arg.length() > PASS_ARG_NAME.length()) {
				autoPass = arg.substring(arg.indexOf("=") + 1);
				log.info("Got password");
			}
		}
		
		// Host, port and user are required; the password is optional.
		if (!isAutoLogin()) {
			log.info("Couldn't find all required parameters for auto-login");
		}
		else {
			log.info("Performing Auto-login...");
			
			// setProperty throws on a null value, which is why the password alone is guarded here;
			// the other three are non-null once isAutoLogin holds.
			System.setProperty("scaleio.user", autoUser);
			System.setProperty("scaleio.port", autoPort);
			System.setProperty("scaleio.host", autoHost);
			if (autoPass != null) {
				System.setProperty("scaleio.pass", autoPass);
			}
		}
		
	}
	
	public static boolean isAutoLogin() {
		return autoPort != null && autoHost != null && autoUser != null;
	}
	
   /**
    * Sets the caret color, a scroll bar width of 7, and thumb and track colors. Each getColor call
    * decodes the bundle value, so a missing or malformed key throws here at startup.
    */
   static public void initLNF(I18Ner i18n) {
      UIManager.put("TextField.caretForeground", new ColorUIResource(i18n.getColor("ecs-fg-color")));
      UIManager.put("ScrollBar.width", 7);
      UIManager.put("ScrollBar.thumbHighlight", i18n.getColor("scroller-thumb-color"));
      UIManager.put("ScrollBar.thumbShadow", i18n.getColor("scroller-thumb-color"));
      UIManager.put("ScrollBar.thumbDarkShadow", i18n.getColor("scroller-thumb-color"));
      UIManager.put("ScrollBar.thumb", i18n.getColor("scroller-thumb-color"));
      UIManager.put("ScrollBar.track", i18n.getColor("scroller-track-color"));
      UIManager.put("ScrollBar.trackHighlight", i18n.getColor("scroller-track-color"));
   }
   
   /**
    * invokeAndWait throws Error if called on the Swing thread itself. An exception thrown inside
    * run arrives wrapped in InvocationTargetException and is rethrown unchecked.
    */
   public static void runOnEDT(Runnable doRun) {
       try {
		 SwingUtilities.invokeAndWait(doRun);
       }
       catch(InvocationTargetException e) {
			throw new RuntimeException("Injection exception: " + e.getMessage(), e);
       }
       catch(InterruptedException e) {
		   throw new RuntimeException("Injection exception: " + e.getMessage(), e);
       }
   }
	
	/**
	 * Neither executor provider is scoped, so each injection creates a new single-thread pool.
	 */
	@Provides Executor providesExecutor() {
		return providesExecutorService();
	}
	
	@Provides ExecutorService providesExecutorService() {
		return Executors.newFixedThreadPool(1);
	}
	
	@Provides ScheduledExecutorService provideScheduledExecutorService() {
		return Executors.newScheduledThreadPool(1);
	}
	
	/**
	 * Static and built with the no-argument constructor, so this binding ignores the locale
	 * preference and needs no PreferencesService; that is why main can obtain it before any
	 * service starts.
	 */
	@Provides @Singleton public static I18Ner providesI18Ner() {
		return new BundledI18Ner();
	}
	
	
	/**
	 * Text lookups fall back to the key itself, while values decoded from bundle entries are
	 * cached per key in the three maps. The maps are unsynchronized.
	 */
	public static class BundledI18Ner implements I18Ner {
		private static final String brandBundleName = "com.emc.ecs.brand.brand";
		private static final String codes = "com.emc.ecs.api.net.codes"; 
		/**
		 * These run at class initialization; if the brand bundle or a key is missing,
		 * MissingResourceException surfaces as ExceptionInInitializerError on first use of the
		 * class.
		 */
		private static final String bundleName = bundleNameForSpecificBrand("BRAND_NS");
		private static final String iconsNS = bundleNameForSpecificBrand("BRAND_IMAGES");
		public static final String prefDirectory =bundleNameForSpecificBrand("BRAND_PREF_DIRECTORY"); 
		private final ResourceBundle resourceBundle;
		private final ResourceBundle codeBundle;
		private final Map<String, Font> fontMap = Maps.newHashMap();
		private final Map<String, Color> colorMap = Maps.newHashMap();
		private final Map<String, ImageIcon> imageIconMap = Maps.newHashMap();
		
		/**
		 * Overwritten by every replaceExtNames call.
		 */
		Pattern pattern;
		
		public BundledI18Ner() {
			resourceBundle = ResourceBundle.getBundle(bundleName);
			codeBundle     = ResourceBundle.getBundle(codes);
		}
		
		/**
		 * Uses the stored Locale when present; otherwise it loads both bundles for the default
		 * locale, as the no-argument constructor does.
		 */
		@Inject public BundledI18Ner(PreferencesService preferences) {

            Preference<Locale> localePref = preferences.get(PreferenceKey.Locale);
            if (localePref == null || localePref.getValue() == null) {
				resourceBundle = ResourceBundle.getBundle(bundleName);
				codeBundle     = ResourceBundle.getBundle(codes);
			}
			else {
				resourceBundle = ResourceBundle.getBundle(bundleName, localePref.getValue());
				codeBundle     = ResourceBundle.getBundle(codes, localePref.getValue());
			}
		}
		
		/**
		 * A value without '$' is returned unchanged. Otherwise "${company.name}" is replaced by
		 * the company.name system property, or by a built-in default when that property is unset
		 * or empty. For example, "a.${company.name}.b" with company.name=acme gives "a.acme.b".
		 */
		private static String bundleNameForSpecificBrand(String key){	 
			
			String bundle=ResourceBundle.getBundle(brandBundleName).getString(key);
			if (!bundle.contains("$"))
				return bundle;

			bundle=bundle.replace("${company.name}", System.getProperty("company.name")!=null&&!System.getProperty("company.name").isEmpty()?System.getProperty("company.name"):"emc");
				return bundle;	
			}
		
		public static String getBundleName(){
			return bundleName;
		}
		
		@Override public String x(String key) {
			try {
				return resourceBundle.getString(key);
			}
			catch(MissingResourceException e) {
				// a missing key is shown as the key itself
				return key;
			}
		}
		
		/**
		 * ResultCode names are read from the codes bundle with no fallback, so a missing code
		 * throws MissingResourceException. Other enums go through x(String) and fall back to the
		 * name.
		 */
		@Override public String x(Enum key) {
			if (key instanceof ResultCode) {
				return replaceExtNames(codeBundle.getString(key.name()));
			}
			else {
				return x(key.name());
			}
		}
		
		/**
		 * Look for matches for the following string format: ... "ex" ... which means that if 
		 * we have an external variable in quotes we should substitute it forward.
		 */
		private String replaceExtNames(String string) {
			// Each match yields the text before a quote and the quoted text; both are trimmed,
			// looked up through x, and appended after a space, and the quotes are dropped. For
			// Failed on "node" now, with neither part in the bundle, this builds " Failed on
			// node", appends " now", and trims to "Failed on node now".
			StringBuilder sb = new StringBuilder();
			pattern = Pattern.compile("(.*?)\"(.+?)\"");
			final Matcher matcher = pattern.matcher(string);
			int last = -1;
			boolean foundMatch = false;
			
			while (matcher.find()) {
				foundMatch = true;
				
				for (int i = 1; i <= matcher.groupCount(); i++) {
					sb.append(" ");
					sb.append(x(matcher.group(i).trim()));
				}
				
				last = matcher.end();
			}
			
			if (!foundMatch) {
				return string;
			}
			else {
				// last is at least 0 once a match exists; the tail is appended only when text
				// remains after the final closing quote.
				if (last <= string.length() - 1 && last != -1) {
					sb.append(string.substring(last));
				}
				
				String retStr = sb.toString();
				retStr = retStr.trim();
				return retStr;
			}
		}
		
		
		/**
		 * The looked-up text is the format template; a missing key makes the key itself the
		 * template.
		 */
		@Override public String x(String key, Object... args) {
			return String.format(x(key), args);
		}
		
		@Override public String formatAmount(long size) {
			return formatInternal("%.1f %s", size);
		}
		
		@Override public String formatIops(double size) {
			return x("iops", size);
		}
		
		@Override public String formatRate(long size) {
			return formatInternal("%.1f %s/s", size);
		}
		
		/**
		 * The scale enum's string form is looked up as a bundle key, so every scale needs an
		 * entry, or the raw name is shown as the suffix.
		 */
		private String formatInternal(String format, double size) {
			final ScaledValue scaled = ScaledValue.scaleBinary(size);
			String suffix = scaled.getScaleBinary().toString();
			return String.format(format, scaled.getValue(), x(suffix));
		}
		
		@Override
		public Font getFont(String key) {
			Font font = fontMap.get(key);
			
			if (font == null) {
				// Font.decode parses strings of the form "name-style-size"; on unparseable parts
				// it falls back to defaults rather than failing.
				font = Font.decode(x(key));
				fontMap.put(key, font);
			}
			
			return font;
		}
		
		@Override
		public Color getColor(String key) {
			Color color = colorMap.get(key);
			
			if (color == null) {
				// Color.decode needs an integer string such as "#RRGGBB" or "0xRRGGBB" and throws
				// NumberFormatException otherwise, including when the key is missing and x returns
				// the key.
				color = Color.decode(x(key));
				colorMap.put(key, color);
			}
			
			return color;
		}
		
		@Override
		public ImageIcon getIcon(String key) {
			ImageIcon icon = imageIconMap.get(key);
			
			if (icon == null) {
				// A null icon is not treated as cached, so a missing resource is looked up again
				// on every call.
				icon = createImageIcon(iconsNS + x(key), key);
				imageIconMap.put(key, icon);
			}
			
			return icon;
		}
		
		private ImageIcon createImageIcon(String path, String key) {
			// The path is iconsNS plus the bundle value; Class.getResource resolves it relative to
			// this class's package unless it starts with '/'.
			URL url = getClass().getResource(path);
	        
	        if (url != null) {
	        	// The description drops everything from the first "-dimmed" onward, so
	        	// "save-dimmed" and "save" both yield "save".
	        	int endIndex = key.indexOf("-dimmed");
	        	
	        	if (endIndex < 0)
	        		endIndex = key.length();
	        		
	        	return new ImageIcon(url, key.substring(0, endIndex));
	        }
	        else {
	            return null;
	        }
		}
	}
	
  /*
   * Exits the VM; bound as the "at-end" action.
   */
  static public class SystemExiter implements Runnable {

    @Override
    public void run() {
      // Terminates the whole JVM with status 0, skipping any remaining Swing or service shutdown.
      System.exit(0);
    }
    
  }
  
  /**
   * Uses the AppData (or user.home) environment directory for the preferences file;
   * otherwise the directory given on the command line, or /opt/emc/scaleio/gui.
   */
  @Provides @Preferences @Singleton private File providePrefFile() {
	  String directory;
	  
	  // "user.home" is read as an environment variable, not as the Java system property. When
	  // neither variable exists, the CLI directory or a fixed fallback path is used.
	  if (System.getenv("AppData") == null && System.getenv("user.home") == null) {
		  directory = confFileDirectoryFromCli != null ? confFileDirectoryFromCli : "/opt/emc/scaleio/gui";
		  if (confFileDirectoryFromCli == null) {
			  log.warn("Could not detect user.home from environment, failing back to /opt/emc/scaleio/gui");
		  }
	  }
	  else {
		  directory = System.getenv("AppData") != null ? System.getenv("AppData") : System.getenv("user.home"); 
	  }
	  
	  // prefDirectory is joined by plain string concatenation, so any separator between the base
	  // directory and it must come from the bundle value. Singleton scope fixes the path at the
	  // first request.
	  return new File(directory + BundledI18Ner.prefDirectory, ".ecs.json");
  }
  
  @Provides @Singleton private IOnDemandPoller provideIOnDemandPoller() {
  	// Every IOnDemandPoller injection shares this one instance; pollMeNow only writes a line to
  	// standard error and does not use the request.
  	return new IOnDemandPoller() {
		@Override
		public void pollMeNow(RequestPublisher polled) {
			System.err.println("polling request received 2");
		}
	};
  }
	
}
