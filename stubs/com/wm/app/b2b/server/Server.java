// Stand-in for Integration Server, the host: loads the packages of the server root (the working
// folder; a flow service with the INVOKE steps of its flow.xml), runs their startup services,
// invokes the services named on standard input and runs the shutdown services at the end of
// input. Built-in services: wm.server.ns:deleteNode,
// wm.server.remote:getServerAliases and pub.remote:invoke, for which every alias that the setting
// remote.aliases (comma separated) names is this same server.
package com.wm.app.b2b.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Server {
    private static final List<String> fieldTypes = Arrays.asList("string", "record", "object", "recref");
    private static final Map<String, Integer> wrapperTypes = Map.of("java.lang.Boolean", 1, "java.lang.Byte", 2,
        "java.lang.Double", 4, "java.lang.Float", 5, "java.lang.Integer", 6, "java.lang.Long", 7, "java.lang.Short", 8,
        "java.math.BigDecimal", 11, "java.math.BigInteger", 12);
    private static Session session;

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                IData input = words.length > 1 ? read(new File(words[1])) : IDataFactory.create();
                new IDataXMLCoder().encode(System.out, invoke(words[0], input));
            } catch (Exception e) {
                System.out.println("error: " + e.getClass().getName() + ": " + e.getMessage());
            }
            System.out.flush();
        }
        stop();
    }

    /** Loads the packages and runs their startup services; a second call does nothing. */
    public static synchronized void start() throws Exception {
        if (session != null) {
            return;
        }
        System.getProperties().putIfAbsent("watt.net.primaryListener", "HTTP@5555");
        for (String folder : new String[] {"config", "pipeline", "logs"}) {
            new File(folder).mkdirs();
        }
        registerBuiltIns();
        File[] folders = new File("packages").listFiles(File::isDirectory);
        Arrays.sort(folders);
        for (File folder : folders) {
            load(folder);
        }
        session = SessionManager.create().createSession(new User("Administrator"));
        for (Package pkg : PackageManager.getAllPackages()) {
            runAll(pkg, "startup_services");
        }
    }

    /** Runs the shutdown services of every package. */
    public static void stop() {
        Package[] packages = PackageManager.getAllPackages();
        for (int i = packages.length - 1; i >= 0; i--) {
            runAll(packages[i], "shutdown_services");
        }
    }

    /** Invokes a service in the session of the server's input, as user Administrator. */
    public static IData invoke(String service, IData input) throws Exception {
        return Service.invokeAs(session, NSName.create(service), input);
    }

    private static void runAll(Package pkg, String list) {
        if (!pkg.isEnabled()) {
            return;
        }
        for (String service : pkg.getServiceList(list)) {
            try {
                invoke(service, IDataFactory.create());
            } catch (Exception e) {
                JournalLogger.log(3, 90, 1, "Service " + service + " of package " + pkg.getName() + " failed: " + e);
            }
        }
    }

    private static IData read(File file) throws Exception {
        try (InputStream is = new FileInputStream(file)) {
            return new IDataXMLCoder().decode(is);
        }
    }

    private static void load(File folder) throws Exception {
        File manifest = new File(folder, "manifest.v3");
        Package pkg = new Package(folder.getName(), manifest.exists() ? read(manifest) : IDataFactory.create());
        PackageManager.addPackage(pkg);
        ClassLoader loader = new URLClassLoader(new URL[] {new File(folder, "code/classes").toURI().toURL()},
            Server.class.getClassLoader());
        loadNodes(pkg, loader, new File(folder, "ns"), null);
    }

    private static void loadNodes(Package pkg, ClassLoader loader, File folder, String folderName) throws Exception {
        File[] children = folder.listFiles(File::isDirectory);
        if (children == null) {
            return;
        }
        for (File child : children) {
            File ndf = new File(child, "node.ndf");
            if (folderName != null && ndf.exists()) {
                loadNode(pkg, loader, NSName.create(folderName, child.getName()), read(ndf), new File(child, "flow.xml"));
            } else {
                String name = folderName == null ? child.getName() : folderName + "." + child.getName();
                Namespace.current().putNode(new Interface(NSName.create(name)), pkg);
                loadNodes(pkg, loader, child, name);
            }
        }
    }

    private static void loadNode(Package pkg, ClassLoader loader, NSName name, IData ndf, File flowXml) throws Exception {
        IDataMap node = new IDataMap(ndf);
        Namespace namespace = Namespace.current();
        if ("record".equals(node.getAsString("node_type"))) {
            NSRecord record = record(name.getFullName(), 0, ndf);
            record.setNSName(name);
            namespace.putNode((com.wm.lang.ns.NSNode) record, pkg);
            return;
        }
        IDataMap signature = new IDataMap(node.getAsIData("svc_sig"));
        NSSignature sig = new NSSignature(record("in", 0, signature.getAsIData("sig_in")),
            record("out", 0, signature.getAsIData("sig_out")));
        BaseService.Body body = null;
        if ("java".equals(node.getAsString("svc_type"))) {
            body = pipeline -> {
                Method method = Class.forName(name.getInterfaceName(), true, loader).getMethod(
                    name.getFullName().substring(name.getInterfaceName().length() + 1), IData.class);
                try {
                    method.invoke(null, pipeline);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            };
        }
        namespace.putNode(new BaseService(name, pkg.getName(), sig, body, flow(node, flowXml)), pkg);
    }

    /** The INVOKE steps of a flow service's flow.xml, at any depth, in document order; else null. */
    private static FlowRoot flow(IDataMap node, File flowXml) throws Exception {
        if (!"flow".equals(node.getAsString("svc_type")) || !flowXml.exists()) {
            return null;
        }
        FlowRoot flow = new FlowRoot(null);
        NodeList invokes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(flowXml).getElementsByTagName("INVOKE");
        for (int i = 0; i < invokes.getLength(); i++) {
            flow.addNode(new FlowInvoke(new Values(new Object[][] {{"service", ((Element) invokes.item(i)).getAttribute("SERVICE")}})));
        }
        return flow;
    }

    private static NSRecord record(String name, int dimensions, IData doc) {
        NSRecord record = new NSRecord(Namespace.current(), name, dimensions);
        IData[] fields = doc == null ? null : new IDataMap(doc).getAsIDataArray("rec_fields");
        for (IData fieldDoc : fields == null ? new IData[0] : fields) {
            IDataMap field = new IDataMap(fieldDoc);
            String fieldName = field.getAsString("field_name");
            int type = fieldTypes.indexOf(field.getAsString("field_type")) + 1;
            int dim = Integer.parseInt(field.getAsNonEmptyString("field_dim", "0"));
            NSField nsField = type == 2 ? record(fieldName, dim, fieldDoc)
                : type == 4 ? new NSRecordRef(Namespace.current(), fieldName, field.getAsString("rec_ref"), dim)
                : new NSField(Namespace.current(), fieldName, type, dim);
            nsField.setOptional("true".equals(field.getAsString("field_opt")));
            nsField.setComment(field.getAsString("field_comment"));
            nsField.setJavaWrapperType(wrapperTypes.getOrDefault(field.getAsNonEmptyString("wrapper_type", ""), 0));
            record.addField(nsField);
        }
        return record;
    }

    private static void registerBuiltIns() {
        IData system = IDataFactory.create(new Object[][] {{"enabled", "yes"}, {"system_package", "yes"}});
        builtIn(new Package("WmRoot", system), "wm.server.ns:deleteNode", pipeline -> {
            String node = new IDataMap(pipeline).getAsString("node_nsName");
            if (!Namespace.current().removeNode(node)) {
                throw new ServiceException("No such node: " + node);
            }
        });
        builtIn(PackageManager.getPackage("WmRoot"), "wm.server.remote:getServerAliases",
            pipeline -> new IDataMap(pipeline).put("servers", aliases().toArray(new String[0])));
        builtIn(new Package("WmPublic", system), "pub.remote:invoke", Server::remoteInvoke);
    }

    private static void builtIn(Package pkg, String name, BaseService.Body body) {
        PackageManager.addPackage(pkg);
        NSSignature sig = new NSSignature(new NSRecord(Namespace.current(), "in", 0), new NSRecord(Namespace.current(), "out", 0));
        Namespace.current().putNode(new BaseService(NSName.create(name), pkg.getName(), sig, body, null), pkg);
    }

    private static List<String> aliases() {
        List<String> aliases = new ArrayList<>(List.of("local"));
        for (String alias : System.getProperty("remote.aliases", "").split(",")) {
            if (!alias.isBlank()) {
                aliases.add(alias.trim());
            }
        }
        return aliases;
    }

    /** Runs $service with the rest of the pipeline in a new session of the same user on this server. */
    private static void remoteInvoke(IData pipeline) throws Exception {
        IDataMap map = new IDataMap(pipeline);
        String alias = map.getAsString("$alias");
        IData input = IDataFactory.create();
        for (String key : map.keySet()) {
            if (!key.equals("$alias") && !key.equals("$service") && !key.equals("$scope")) {
                IDataUtil.put(input.getCursor(), key, map.get(key));
            }
        }
        Session remote = SessionManager.create().createSession(InvokeState.getCurrentUser());
        FutureTask<IData> call = new FutureTask<>(() -> {
            if (!aliases().contains(alias)) {
                throw new ServiceException("Unknown remote server alias: " + alias);
            }
            return Service.invokeAs(remote, NSName.create(map.getAsString("$service")), input);
        });
        new Thread(call).start();
        try {
            IDataUtil.merge(call.get(), pipeline);
        } catch (ExecutionException e) {
            throw new com.wm.app.b2b.client.ServiceException(e.getCause());
        }
    }
}
