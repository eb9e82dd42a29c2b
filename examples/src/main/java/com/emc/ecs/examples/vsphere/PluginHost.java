/*
 * Loads the plug-in's Spring bundle context with hand-made host services and drives its beans from
 * the command line or from standard input. load builds the user session, with a vCenter session
 * cookie when a URL is given, and registers three singletons before reading bundle-context.xml, so
 * the plug-in's beans find them on refresh. call looks up a bean and either turns getData
 * arguments into a RequestSpec through query, or picks a public method by name and argument count
 * and converts each text argument to its parameter type. print renders whatever comes back as one
 * string, and the tests reuse load, call, query and print.
 */
package com.emc.ecs.examples.vsphere;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.uri.ResourceTypeResolver;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

/**
 * Does the vSphere Web Client's part for the plug-in and no more: logs into the vCenter at
 * -Dvcenter.url (-Dvcenter.user, -Dvcenter.password), loads the plug-in's bundle context with the
 * host's services, calls one bean method as the Web Client's remoting gateway does and prints the result.
 * <pre>
 * PluginHost &lt;bean&gt; &lt;method&gt; [argument ...]
 * </pre>
 * Without arguments it takes the calls from standard input, one a line, and keeps the plug-in loaded
 * until the input ends (so its timers run), each call on its own thread.
 * Arguments are text for String parameters (null for none), JSON for the others (numbers, true/false, lists, beans).
 * A data adapter's getData takes a query: &lt;type&gt; [uri=&lt;object URI&gt;] [relation=&lt;name&gt;]
 * [where=&lt;property&gt;=&lt;text&gt;] [order=&lt;property&gt;[:DESCENDING]] [properties=&lt;name&gt;,...];
 * with a relation the URI is the source object's.
 */
public class PluginHost {
    /**
     * With FAIL_ON_EMPTY_BEANS off, print can serialize results whose classes expose no properties
     * instead of throwing; the same mapper parses the JSON arguments in call.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the context, shutting down its beans, before either exit runs.
        try (GenericXmlApplicationContext plugin = load(System.getProperty("vcenter.url"),
                System.getProperty("vcenter.user", "user"), System.getProperty("vcenter.password", "pass"))) {
            if (args.length > 0) {
                // With arguments there must be at least two, bean and method; a single argument
                // fails on args[1] and ends in the catch with exit status 1.
                System.out.println(print(call(plugin, args[0], args[1], Arrays.copyOfRange(args, 2, args.length))));
            } else {
                callsFromInput(plugin);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0); // the plug-in's pools and timers don't end by themselves
    }

    /**
     * One call a line (bean, method, arguments separated by blanks), each on its own thread as it comes,
     * as the Web Client's requests; ends at the input's end once all are answered.
     */
    private static void callsFromInput(ApplicationContext plugin) throws Exception {
        // Every started thread is kept so the method can wait for all of them once the input ends.
        List<Thread> calls = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Trimming first stops leading blanks from producing an empty first token; a line with
            // fewer than two tokens, such as a blank one, is skipped.
            String[] call = line.trim().split("\\s+");
            if (call.length > 1) {
                // Each line becomes a thread that starts at once, so slow calls overlap and
                // answers print in completion order, prefixed by the method name rather than the
                // bean.
                calls.add(new Thread(() -> {
                    String out;
                    try {
                        out = print(call(plugin, call[0], call[1], Arrays.copyOfRange(call, 2, call.length)));
                    } catch (Exception e) {
                        // Reports the cause when there is one; for a reflective call that is the
                        // exception the plug-in method threw, wrapped in
                        // InvocationTargetException.
                        out = "failed: " + (e.getCause() != null ? e.getCause() : e);
                    }
                    System.out.println(call[1] + ": " + out);
                }));
                calls.get(calls.size() - 1).start();
            }
        }
        // Joining every thread means the method returns, and main exits, only after the last
        // answer is printed.
        for (Thread call : calls) {
            call.join();
        }
    }

    /** The plug-in's beans with the host's services; a session on the vCenter at the URL unless it is null. */
    public static GenericXmlApplicationContext load(String vCenterUrl, String user, String password) throws Exception {
        // The session always exists; without a URL it lists no servers, so beans that look up a
        // vCenter find none.
        UserSession session = new UserSession();
        session.userName = user;
        session.serversInfo = new ServerInfo[0];
        if (vCenterUrl != null) {
            ServerInfo vCenter = new ServerInfo();
            vCenter.name = new URL(vCenterUrl).getHost();
            vCenter.serviceUrl = vCenterUrl;
            // Logs in through the SOAP API, with the boolean ignoring certificate checks, and
            // keeps the connection's session string.
            String cookie = new ServiceInstance(new URL(vCenterUrl), user, password, true).getServerConnection().getSessionStr();
            // Keeps only the cookie's value: the pattern removes a leading vmware_soap_session=
            // and everything from the first semicolon on, so vmware_soap_session="abc"; Path=/
            // becomes "abc".
            vCenter.sessionCookie = cookie.replaceAll("^vmware_soap_session=|;.*$", "");
            session.serversInfo = new ServerInfo[] { vCenter };
        }
        // Shared by the registry and the reference service: the plug-in registers resolvers under
        // the text that its URIs start with before a colon, and lookups read them back.
        Map<String, ResourceTypeResolver> resolvers = new ConcurrentHashMap<>();
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        ConfigurableListableBeanFactory host = context.getBeanFactory();
        // Each host service is a lambda registered before load and refresh, so the bundle's beans
        // can have it injected.
        host.registerSingleton("userSessionService", (UserSessionService) () -> session);
        host.registerSingleton("resourceTypeResolverRegistry", (ResourceTypeResolverRegistry) resolvers::put);
        // Resolves a reference by finding a resolver whose key plus a colon starts the reference's
        // text (key ecs matches ecs:Mdm:1) and asking it for the resource type; with no match it
        // returns null, and the cast requires the reference to be a URI.
        host.registerSingleton("vimObjectReferenceService", (VimObjectReferenceService) ref -> resolvers.entrySet()
                .stream().filter(r -> ref.toString().startsWith(r.getKey() + ":"))
                .map(r -> r.getValue().getResourceType((URI) ref)).findFirst().orElse(null));
        // The XML is loaded and the context refreshed, which creates the plug-in's beans, only
        // after the host singletons are in the factory.
        context.load("classpath:META-INF/spring/bundle-context.xml");
        context.refresh();
        return context;
    }

    public static Object call(ApplicationContext plugin, String bean, String method, String... args) throws Exception {
        Object target = plugin.getBean(bean);
        // getData on a data adapter takes a query built from the text arguments instead of JSON,
        // whatever their count.
        if (target instanceof DataProviderAdapter && method.equals("getData")) {
            return ((DataProviderAdapter) target).getData(query(args));
        }
        // Matches on name and parameter count only, over all public methods including inherited
        // ones.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // A String parameter takes the text as it is, with the literal null mapping to
                    // null; any other parameter is parsed as JSON against its generic type, so 5
                    // gives an int and ["a"] a List<String>.
                    values[i] = m.getParameterTypes()[i] == String.class ? (args[i].equals("null") ? null : args[i])
                            : JSON.readValue(args[i], JSON.getTypeFactory().constructType(m.getGenericParameterTypes()[i]));
                }
                // An exception thrown by the method arrives wrapped in InvocationTargetException,
                // which callsFromInput unwraps with getCause.
                return m.invoke(target, values);
            }
        }
        throw new IllegalArgumentException(bean + " has no method " + method + " with " + args.length + " arguments");
    }

    /**
     * args[0] is the target type; each later argument is name=value split at the first '=', so
     * where=name=DEMO gives the option where with the value name=DEMO. A later duplicate option
     * replaces an earlier one, and an argument without '=' throws.
     */
    static RequestSpec query(String... args) {
        Map<String, String> options = new HashMap<>();
        for (String option : Arrays.copyOfRange(args, 1, args.length)) {
            options.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
        }
        // Without a properties option the set starts with one empty string, which is removed
        // before use; LinkedHashSet keeps the requested order and drops duplicates added for where
        // or order.
        Set<String> properties = new LinkedHashSet<>(Arrays.asList(options.getOrDefault("properties", "").split(",")));
        // A plain Constraint that carries only the target type matches every object of that type.
        Constraint constraint = new Constraint();
        if (options.containsKey("uri")) {
            ObjectIdentityConstraint object = new ObjectIdentityConstraint();
            object.target = URI.create(options.get("uri"));
            constraint = object;
            // With a relation the identity constraint moves inside, so the query asks for objects
            // of the target type related to the object at the URI rather than for that object; a
            // relation without a uri has no effect.
            if (options.containsKey("relation")) {
                RelationalConstraint related = new RelationalConstraint();
                related.relation = options.get("relation");
                related.constraintOnRelatedObject = object;
                constraint = related;
            }
        }
        // Set after the branches so whichever constraint was chosen carries the type.
        constraint.targetType = args[0];
        if (options.containsKey("where")) {
            // the Web Client's list filter: all objects of the type, then any of the property matches
            String[] where = options.get("where").split("=", 2);
            PropertyConstraint property = new PropertyConstraint();
            property.targetType = args[0];
            property.propertyName = where[0];
            property.comparableValue = where[1];
            constraint = composite(Conjoiner.AND, constraint, composite(Conjoiner.OR, property));
            // The filtered property is also requested, as the ordering property is below, so the
            // answer shows the value that matched.
            properties.add(where[0]);
        }
        QuerySpec spec = new QuerySpec();
        spec.name = "query";
        spec.resultSpec = new ResultSpec();
        if (options.containsKey("order")) {
            OrderingPropertySpec order = new OrderingPropertySpec();
            // order=name:DESCENDING gives the property name and DESCENDING; without a suffix the
            // spec's default ordering type stays.
            String[] by = options.get("order").split(":");
            order.propertyNames = new String[] { by[0] };
            order.orderingType = by.length > 1 ? by[1] : order.orderingType;
            spec.resultSpec.order = new OrderingCriteria();
            spec.resultSpec.order.orderingProperties = new OrderingPropertySpec[] { order };
            properties.add(by[0]);
        }
        // Drops the empty name left by an absent properties option or an empty entry such as the
        // middle one in a,,b.
        properties.remove("");
        spec.resourceSpec = new ResourceSpec();
        spec.resourceSpec.constraint = constraint;
        // One PropertySpec carries every requested name; with none requested its array is empty.
        spec.resourceSpec.propertySpecs = new PropertySpec[] { new PropertySpec() };
        spec.resourceSpec.propertySpecs[0].propertyNames = properties.toArray(new String[0]);
        RequestSpec request = new RequestSpec();
        request.querySpec = new QuerySpec[] { spec };
        return request;
    }

    /**
     * The composite takes the target type of its first constraint, so at least one nested
     * constraint is required.
     */
    private static CompositeConstraint composite(Conjoiner conjoiner, Constraint... nested) {
        CompositeConstraint composite = new CompositeConstraint();
        composite.conjoiner = conjoiner;
        composite.nestedConstraints = nested;
        composite.targetType = nested[0].targetType;
        return composite;
    }

    public static String print(Object result) throws Exception {
        // A command result prints as its error code followed by its event data in JSON, for
        // example SUCCESS "admin".
        if (result instanceof CommandResult) {
            CommandResult command = (CommandResult) result;
            return command.getErrorCode() + " " + JSON.writeValueAsString(command.getEventData());
        }
        // Any other result that is not a Response, null included, is printed as JSON; null becomes
        // the text null.
        if (!(result instanceof Response)) {
            return JSON.writeValueAsString(result);
        }
        StringBuilder out = new StringBuilder();
        for (ResultSet set : ((Response) result).resultSet) {
            // Each result set opens with its match count, or invalid query when the adapter left
            // items null. One line per item follows with its URI and its two-blank-separated
            // property=value pairs, the format DataAdaptersTest parses.
            out.append(set.items == null ? "invalid query" : set.totalMatchedObjectCount + " matched");
            for (ResultItem item : set.items == null ? new ResultItem[0] : set.items) {
                out.append('\n').append(item.resourceObject);
                for (PropertyValue value : item.properties) {
                    out.append("  ").append(value.propertyName).append('=').append(value.value);
                }
            }
        }
        return out.toString();
    }
}
