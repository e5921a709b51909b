/*
 * Generates and removes flow services under the iw.test.agent.notifier.generated interface of the
 * IwTestAgent package. create picks one of two builders: localNotifier registers a service that
 * calls pub.sync:notify on this server, and remoteNotifier registers one that sends the same
 * notify request through pub.remote:invoke over the central alias. Both take the listenerInputSig
 * record as input and return 'notified'. Both name the service after the UUID with its hyphens
 * removed, which is also the notify key. removeAll deletes the nodes of that interface that belong
 * to the package.
 */
package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;

public final class notifier
{
    static {
        new notifier();
    }

    /**
     * Reads uuid, central-instance-key, central-alias and $alias from the pipeline and registers a
     * notifier. It then writes back uuid, the full service name and the package name.
     */
    public static final void create(IData pipeline) throws ServiceException
    {
        IDataMap pipelineMap = new IDataMap(pipeline);
        String uuid = pipelineMap.getAsNonEmptyString("uuid");
        String centralKey = pipelineMap.getAsNonEmptyString("central-instance-key");
        String centralAlias = pipelineMap.getAsNonEmptyString("central-alias");
        String targetAlias = pipelineMap.getAsNonEmptyString("$alias");

        // A missing uuid gets a generated one, so callers may omit it.
        if (uuid == null)
        {
            uuid = com.wm.util.UUID.generate();
        }

        // A non-local alias means the notification is forwarded to the central server
        if ((targetAlias != null) && (!"".equals(targetAlias)) && (targetAlias.indexOf("local") < 0))
        {
            // Forwarding needs the central alias (central-alias); without one nothing is registered.
            if ((centralAlias == null) || ("".equals(centralAlias)))
            {
                throw new ServiceException(logging.getMessage("nt10"));
            }
            // A non-null result is an error text. It is logged and thrown with template nt5, and
            // no service is registered.
            String error = config.validateAlias(centralAlias, centralKey);
            if (error != null)
            {
                logging.writeLog("iw.test.agent.notifier", Level.ERROR,
                        String.format(logging.getMessage("nt5"), error));
                throw new ServiceException(String.format(logging.getMessage("nt5"), error));
            }
            // The central alias, not $alias, becomes the alias the generated service calls.
            remoteNotifier(centralAlias, uuid);
        }
        else
        {
            localNotifier(uuid);
        }
        pipelineMap.put("uuid", uuid);
        // Example: uuid 1a2b-3c4d yields service iw.test.agent.notifier.generated:1a2b3c4d, the
        // same key the builders register.
        pipelineMap.put("service", "iw.test.agent.notifier.generated:" + uuid.replace("-", ""));
        pipelineMap.put("package", "IwTestAgent");
    }

    /**
     * Deletes, via wm.server.ns:deleteNode, each node that getNodeList reports for the generated
     * interface and this package. It returns their names in removedServices and a summary in
     * $message.
     */
    public static final void removeAll(IData pipeline) throws ServiceException
    {
        IDataMap pipelineMap = new IDataMap(pipeline);
        String message = "Removed notifier service(s)";
        NSInterface iface = Namespace.getInterface(NSName.create("iw.test.agent.notifier.generated"));
        // Lists only nodes of the generated interface that belong to this package; before the
        // first notifier there may be no such interface, and so nothing to remove.
        IData[] nodeList = iface == null ? null : iface.getNodeList(com.wm.app.b2b.server.PackageManager.getPackage("IwTestAgent"));
        if (nodeList != null)
        {
            // Sized to the whole list; since any failed deletion throws, a completed loop fills
            // every slot.
            String[] removedServices = new String[nodeList.length];

            int cnt = 0;
            for (int index = 0; index < nodeList.length; index++) {
                IData node = nodeList[index];
                IDataMap nodeMap = new IDataMap(node);
                String nodeName = nodeMap.getAsNonEmptyString("node_nsName");
                try
                {
                    // The node record from getNodeList is passed unchanged as deleteNode's input.
                    Service.doInvoke(NSName.create("wm.server.ns:deleteNode"), node);
                    logging.writeLog("iw.test.agent.notifier",
                            Level.DEBUG,
                            String.format(
                                    logging.getMessage("nt6"),
                                    nodeName));
                    removedServices[cnt++] = nodeName;
                } catch (Exception e) {
                    String error = String.format(
                            logging.getMessage("nt7"),
                            nodeName,
                            e.getClass().getName() + ": " + e.getMessage());
                    logging.writeLog("iw.test.agent.notifier", Level.ERROR, error);
                    // The first failure stops the loop; nodes already deleted stay deleted, and
                    // removedServices is not written.
                    throw new ServiceException(error);
                }
            }
            pipelineMap.put("removedServices", removedServices);
        }
        else {
            // With no interface or no list, the message comes from template nt9 and
            // removedServices is left out.
            message = logging.getMessage("nt9");
        }
        pipelineMap.put("$message", message);
    }

    // Registers a flow service that forwards the event to the remote server via pub.remote:invoke
    private static void remoteNotifier(String targetAlias, String uuid) throws ServiceException
    {
        String packageName = "IwTestAgent";
        String interfaceName = "iw.test.agent.notifier.generated";

        // The package must be loaded; otherwise template nt1 names it in the thrown error.
        com.wm.app.b2b.server.Package pkg = com.wm.app.b2b.server.PackageManager.getPackage(packageName);

        if (pkg == null)
        {
            throw new ServiceException(String.format(logging.getMessage("nt1"), packageName));
        }

        Interface ifc = new Interface(NSName.create(interfaceName));

        // The interface node is created only when the package store has no description for it, so
        // the first notifier creates it and later ones reuse it.
        if (!pkg.getStore().descriptionPathExists(ifc.getNSName())) {
            Namespace.current().putNode(ifc, new com.wm.app.b2b.server.Package(packageName));
        }

        Namespace namespace = Namespace.current();
        // The hyphen-free UUID is both the service's local name and the key placed in the notify
        // call.
        String localKey = uuid.replace("-", "");

        // The input references the listenerInputSig record by name, so that record must exist in
        // the namespace; the output declares only 'notified'.
        NSRecordRef inData = new NSRecordRef(namespace, "in", (NSRecord) namespace.getNode("iw.test.agent.watch:listenerInputSig"), 0);
        NSRecord outData = new NSRecord(namespace, "out", 0);

        NSField notified = new NSField(namespace, "notified", 3, 0);
        notified.setJavaWrapperType(6);
        outData.addField(notified);
        NSSignature sig = new NSSignature(inData, outData);

        // The root runs two MAP steps around one INVOKE: prepare builds invokePipeline, the invoke
        // sends it, and cleanup keeps only the reply flag.
        com.wm.lang.flow.FlowRoot node = new com.wm.lang.flow.FlowRoot(
                new com.wm.util.Values(new Object[][] {
                        { "type", "ROOT" } }));

        FlowMap flowMap = new FlowMap(
                new com.wm.util.Values(new Object[][] {
                        { "comment", "-- Compose invoke pipeline: set key=" + localKey + " and map 'data' to 'value' --" },
                        { "label", "prepare" }}));

        FlowMapSet flowMapSet = new FlowMapSet(new com.wm.util.Values());
        flowMapSet.setOverwrite(true);
        // This path uses the slash-separated name;type;depth string form; the steps below give the
        // same kind of path as parallel name, type and depth arrays.
        flowMapSet.setField("invokePipeline;2;0/$service;1;0");
        // pub.remote:invoke takes its target service, alias and scope from $service, $alias and
        // $scope, so the remote server runs pub.sync:notify.
        flowMapSet.setInput("pub.sync:notify");
        flowMap.addNode(flowMapSet);

        flowMapSet = new FlowMapSet(new com.wm.util.Values());
        flowMapSet.setOverwrite(true);
        flowMapSet.setField(new String[] { "invokePipeline", "$alias" }, new int[] { 2, 1 }, new int[] { 0, 0 });
        // targetAlias here holds the central-alias value that create passed in.
        flowMapSet.setInput(targetAlias);
        flowMap.addNode(flowMapSet);

        flowMapSet = new FlowMapSet(new com.wm.util.Values());
        flowMapSet.setOverwrite(true);
        flowMapSet.setField(new String[] { "invokePipeline", "$scope" }, new int[] { 2, 1 }, new int[] { 0, 0 });
        flowMapSet.setInput("SESSION");
        flowMap.addNode(flowMapSet);

        // Parallel arrays: index i gives the source field's name, type code and depth for the i-th
        // copy below.
        String[] mapFrom = { "data", "event", "emitter", "exception", "exceptionMessage" };
        int[] mapFromType = { 2, 1, 1, 1, 1 };
        int[] mapFromDepth = { 0, 0, 0, 0, 0 };
        FlowMapCopy flowMapCopy = new FlowMapCopy(null);
        flowMapCopy.setName("Link");
        // Each event field lands under invokePipeline/value, which becomes pub.sync:notify's value
        // document on the remote side.
        flowMapCopy.setMapTo(new String[] { "invokePipeline", "value", "data" }, new int[] { 2, 2, 2 }, new int[] { 0, 0, 0 });
        flowMapCopy.setMapFrom(mapFrom[0], mapFromType[0], mapFromDepth[0]);
        flowMap.addNode(flowMapCopy);

        flowMapCopy = new FlowMapCopy(null);
        flowMapCopy.setName("Link");
        flowMapCopy.setMapTo(new String[] { "invokePipeline", "value", "event" }, new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
        flowMapCopy.setMapFrom(mapFrom[1], mapFromType[1], mapFromDepth[1]);
        flowMap.addNode(flowMapCopy);

        flowMapCopy = new FlowMapCopy(null);
        flowMapCopy.setName("Link");
        flowMapCopy.setMapTo(new String[] { "invokePipeline", "value", "emitter" }, new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
        flowMapCopy.setMapFrom(mapFrom[2], mapFromType[2], mapFromDepth[2]);
        flowMap.addNode(flowMapCopy);

        flowMapCopy = new FlowMapCopy(null);
        flowMapCopy.setName("Link");
        flowMapCopy.setMapTo(new String[] { "invokePipeline", "value", "exception" }, new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
        flowMapCopy.setMapFrom(mapFrom[3], mapFromType[3], mapFromDepth[3]);
        flowMap.addNode(flowMapCopy);

        flowMapCopy = new FlowMapCopy(null);
        flowMapCopy.setName("Link");
        flowMapCopy.setMapTo(new String[] { "invokePipeline", "value", "exceptionMessage" }, new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
        flowMapCopy.setMapFrom(mapFrom[4], mapFromType[4], mapFromDepth[4]);
        flowMap.addNode(flowMapCopy);

        // Waiters using pub.sync:wait receive value under this key, the hyphen-free UUID.
        flowMapSet = new FlowMapSet(null);
        flowMapSet.setName("Setter");
        flowMapSet.setField(new String[] { "invokePipeline", "key" }, new int[] { 2, 1 }, new int[] { 0, 0 });
        flowMapSet.setInput(localKey);
        flowMap.addNode(flowMapSet);

        node.addNode(flowMap);

        // With scope invokePipeline, the invoke step sees only that document as its pipeline, and
        // its results, including notified, are written back into it.
        FlowInvoke invokeTargetService = new FlowInvoke(
                new com.wm.util.Values(new Object[][] {
                        { "type", "INVOKE" },
                        { "comment", "-- Will notify remote IS (alias: " + targetAlias + ") with generated key " + localKey + "' --" },
                        { "service", "pub.remote:invoke" },
                        { "scope", "invokePipeline" }
                }));

        node.addNode(invokeTargetService);

        // Copying notified up before deleting invokePipeline leaves the caller with the declared
        // 'notified' output and none of the request fields.
        flowMap = new FlowMap(
                new com.wm.util.Values(new Object[][] {
                        { "comment", "-- Preserve 'notified'; drop 'invokePipeline'" },
                        { "label", "cleanup" }
                }));

        flowMapCopy = new FlowMapCopy(null);
        flowMapCopy.setMapFrom("invokePipeline;2;0/notified;3.6;0");
        flowMapCopy.setMapTo("notified;3.6;0");
        flowMap.addNode(flowMapCopy);

        FlowMapDelete flowMapDelete = new FlowMapDelete(null);
        flowMapDelete.setField("invokePipeline;2;0");
        flowMap.addNode(flowMapDelete);

        node.addNode(flowMap);
        try
        {
            // Registered as interface:localKey in the package; setup errors are rethrown with
            // template nt5.
            com.wm.app.b2b.server.ServerAPI.registerFlowService(
                    packageName,
                    NSName.create(interfaceName, localKey),
                    node,
                    sig);
        }
        catch (com.wm.app.b2b.server.ServiceSetupException e)
        {
            throw new ServiceException(String.format(
                    logging.getMessage("nt5"),
                    e.getMessage()));
        }

        // Success is logged at DEBUG with template nt4; the local builder uses nt3.
        logging.writeLog("iw.test.agent.notifier",
                Level.DEBUG,
                String.format(
                        logging.getMessage("nt4"),
                        interfaceName,
                        localKey));
    }

    // Registers a flow service that calls pub.sync:notify on this server
    private static void localNotifier(String uuid) throws ServiceException
    {
        String packageName = "IwTestAgent";
        String interfaceName = "iw.test.agent.notifier.generated";

        com.wm.app.b2b.server.Package pkg = com.wm.app.b2b.server.PackageManager.getPackage(packageName);

        if (pkg == null)
        {
            throw new ServiceException(String.format(logging.getMessage("nt1"), packageName));
        }

        Interface ifc = new Interface(NSName.create(interfaceName));

        // Same interface bootstrap, signature and naming as the remote builder.
        if (!pkg.getStore().descriptionPathExists(ifc.getNSName())) {
            Namespace.current().putNode(ifc, new com.wm.app.b2b.server.Package(packageName));
        }

        Namespace namespace = Namespace.current();
        String localKey = uuid.replace("-", "");

        NSRecordRef inData = new NSRecordRef(namespace, "in", (NSRecord) namespace.getNode("iw.test.agent.watch:listenerInputSig"), 0);
        NSRecord outData = new NSRecord(namespace, "out", 0);

        NSField notified = new NSField(namespace, "notified", 3, 0);
        notified.setJavaWrapperType(6);
        outData.addField(notified);
        NSSignature sig = new NSSignature(inData, outData);


        com.wm.lang.flow.FlowRoot node = new com.wm.lang.flow.FlowRoot(
                new com.wm.util.Values(new Object[][] {
                        { "type", "ROOT" } }));

        // A single INVOKE step: its input map builds the notify request and its output map removes
        // it again.
        FlowInvoke flowInvoke = new FlowInvoke(
                new com.wm.util.Values(new Object[][] {
                        { "type", "INVOKE" },
                        { "comment", "-- Will notify with generated key " + localKey + "' --" },
                        { "service", "pub.sync:notify" }
                }));
        node.addNode(flowInvoke);


        FlowMap flowMap = new FlowMap(null);

        FlowMapCopy flowMapCopy = new FlowMapCopy(null);
        flowMapCopy.setMapFrom("data", 2, 0);
        // Each event field is copied into the value document that pub.sync:notify hands to
        // waiters.
        flowMapCopy.setMapTo(new String[] { "value", "data" }, new int[] { 2, 2 }, new int[] { 0, 0 });

        FlowMapCopy flowMapCopy1 = new FlowMapCopy(null);
        flowMapCopy1.setMapFrom("event", 1, 0);
        flowMapCopy1.setMapTo(new String[] { "value", "event" }, new int[] { 2, 1 }, new int[] { 0, 0 });

        FlowMapCopy flowMapCopy2 = new FlowMapCopy(null);
        flowMapCopy2.setMapFrom("emitter", 1, 0);
        flowMapCopy2.setMapTo(new String[] { "value", "emitter" }, new int[] { 2, 1 }, new int[] { 0, 0 });

        FlowMapCopy flowMapCopy3 = new FlowMapCopy(null);
        flowMapCopy3.setMapFrom("exception", 1, 0);
        flowMapCopy3.setMapTo(new String[] { "value", "exception" }, new int[] { 2, 1 }, new int[] { 0, 0 });

        FlowMapCopy flowMapCopy4 = new FlowMapCopy(null);
        flowMapCopy4.setMapFrom("exceptionMessage", 1, 0);
        flowMapCopy4.setMapTo(new String[] { "value", "exceptionMessage" }, new int[] { 2, 1 }, new int[] { 0, 0 });

        FlowMapSet flowMapSet = new FlowMapSet(null);
        flowMapSet.setField("key", 1, 0);
        flowMapSet.setInput(localKey);
        // Overwrite replaces any key already in the pipeline, so the call uses this notifier's
        // key.
        flowMapSet.setOverwrite(true);

        flowMap.addNode(flowMapCopy);
        flowMap.addNode(flowMapCopy1);
        flowMap.addNode(flowMapCopy2);
        flowMap.addNode(flowMapCopy3);
        flowMap.addNode(flowMapCopy4);
        flowMap.addNode(flowMapSet);

        // The input and output maps run just before and just after the call.
        flowInvoke.setInputMap(flowMap);

        // Deleting key and value afterwards keeps the request fields out of the caller's pipeline.
        FlowMap mapToPipe = new FlowMap(null);

        FlowMapDelete flowMapDelete = new FlowMapDelete(null);
        flowMapDelete.setField("key", 1, 0);

        FlowMapDelete flowMapDelete2 = new FlowMapDelete(null);
        flowMapDelete2.setField("value", 2, 0);

        mapToPipe.addNode(flowMapDelete);
        mapToPipe.addNode(flowMapDelete2);

        flowInvoke.setOutputMap(mapToPipe);
        try
        {
            com.wm.app.b2b.server.ServerAPI.registerFlowService(
                    packageName,
                    NSName.create(interfaceName, localKey),
                    node,
                    sig);
        }
        catch (com.wm.app.b2b.server.ServiceSetupException e)
        {
            // Registration failures are wrapped with template nt5, as in the remote builder.
            throw new ServiceException(String.format(logging.getMessage("nt5"), e.getMessage()));
        }

        logging.writeLog("iw.test.agent.notifier",
                Level.DEBUG,
                String.format(
                        logging.getMessage("nt3"),
                        interfaceName,
                        localKey));
    }
}
