package iw.test.agent.manage;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSDependencyManager$NSFilter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

import iw.test.agent.logging;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Namespace utility functions.
 */

public final class ns {

	/**
	 * Class load runs the private constructor once; it has no effect of its own.
	 */
	static
	{
		new ns();
	}

	/**
	 * Get references for a Flow service.
	 */
	
	public static final void getReferencedServices(IData pipeline)
	{
		//	Get input parameters.
		
		IDataMap	pipelineMap = new IDataMap(pipeline);
		// The service is looked up by this name without a null check before NSName.create.
		String		service = pipelineMap.getAsNonEmptyString("service-name");
		
		//	Get references for the service.
		
		DependencyManager dm = NSDependencyManager.current();
		IData nsDeps;
		// Default filter from the dependency manager; the result is further narrowed by
		// filterServices.
		NSDependencyManager$NSFilter niceFilter = NSDependencyManager$NSFilter.create();
		IData nsDepsClean;
		
		// Returns null when there are no dependencies, which is replaced below by an empty
		// document.
		nsDeps = dm.getReferenced(NSName.create(service), niceFilter);
		
		//	Ensure not to return null.
		
		nsDepsClean = nsDeps != null ? nsDeps : IDataFactory.create();
		
		IDataMap nsDepsCleanMap = new IDataMap(nsDepsClean);
		
		//	Get dependencies as array.
		
		IData[] references = nsDepsCleanMap.getAsIDataArray("reference");
		
		//	Return unique and filtered references.
		
		pipelineMap.put("references", uniqueReferences(references));
		// Both outputs come from the same raw reference array; uniqueReferences flattens,
		// filterServices keeps the tree.
		pipelineMap.put("filtered-references", filterServices(references));
	}
	
	/**
	 * List all installed packages including status&mdash;enabled or disabled.
	 */
	
	public static final void listPackages(IData pipeline)
	{
		//	Get input parameters.
		
		IDataMap	pipelineMap = new IDataMap(pipeline);
		
		//	List all packages.
		
		pipelineMap.put("packages", collectPackages());
	}
	
	/**
	 * List all of the services contained in all of the packages currently installed (regardless of
	 * whether those packages are enabled or disabled).  This service supports optional search criteria 
	 * that allow you to include only the services matching the specified search criteria in the report.
	 */
	
	public static final void listServices(IData pipeline)
	{
		//	Get input parameters.
		
		IDataMap	pipelineMap = new IDataMap(pipeline);
		// Fewer than two characters and no package means findServices returns an empty list.
		String		serviceNamePart = pipelineMap.getAsNonEmptyString("serviceNamePart");
		String		pkg = pipelineMap.getAsNonEmptyString("package");
		
		//	Find services by service name part.
		
		IData[] services = findServices(serviceNamePart, pkg);
		
		//	Add services to pipeline.
		
		pipelineMap.put("services", services);
	}
	
	private static IData[] filterServices(IData[] references)
	{
		// A null input yields an empty array, so callers never receive null.
		if (null == references)	return new IData[0];
		
		ArrayList cleanReferences = new ArrayList();

		for (IData reference : references)
			{
				IDataMap refMap = new IDataMap(reference);
				String service = refMap.getAsNonEmptyString("name");
				NSType type;
				
				// Entries whose type is not a service are skipped but still logged below.
				if ((type = (NSType)refMap.get("type")) instanceof NSServiceType)
					{
						NSServiceType st = (NSServiceType)type;
						
						//	Skip special services.
						
						if (! st.isSpecService())
							{
								String serviceName = null;
								String pkgName = null;

								String[] fields = service.split("/");
								// Names are split on slash: "Pkg/a.b:svc" gives package Pkg and
								// service a.b:svc; no slash yields package "unknown".
								serviceName = fields.length > 1 ? fields[1] : fields[0];
								pkgName = fields.length > 1 ? fields[0] : "unknown";
								
								IDataMap serviceMap = new IDataMap();
								
								serviceMap.put("service", serviceName);
								serviceMap.put("package", pkgName);
								
								serviceMap.put("type", type.toString());
								
								serviceMap.put("disabled", refMap.getAsBoolean("isFlowServiceDisabled"));
								
								IData[] children = refMap.getAsIDataArray("reference");
								IData[] cleanChildren;
								
								if (null != children)
									{
										// Child trees are filtered recursively; an empty result is
										// omitted rather than stored as an empty array.
										if (null != (cleanChildren = filterServices(children)))
											{
												if (cleanChildren.length > 0)
													{
														serviceMap.put("references", cleanChildren);
													}
											}
									}
								
								cleanReferences.add(serviceMap.getIData());
							}
					}
			
				// type is dereferenced here, so a reference without a type entry throws.
				logging.writeLog(LOGGER_NAME, Level.TRACE, "[ns-filter] " + service + "; type: " + type.getClass().getName() + "; value: " + type.toString());
			}
		
		//	Convert cleaned references into an array.
		
		return (IData[])cleanReferences.toArray(new IData[cleanReferences.size()]);
	}
	
	/**
	 * Return the IData array containing only unique references.
	 */
	
	private static IData[] uniqueReferences(IData[] references)
	{
		// Keyed on service name so repeats across the tree collapse to the first one found.
		IDataMap map = new IDataMap();
		
		//	Add entries to map where key is equal to service name.

		if (references != null)
			for (IData reference : references)
				collectReferences(map, reference);
		
		//	Copy map entries into array.
		
		IData[] unique = new IData[map.size()];

		int i = 0;
		String key;

		for (Iterator it = map.keySet().iterator(); it.hasNext(); ) 
			{
				key = (String)it.next();
				
				// Order follows the map's key iteration.
				unique[i++] = (IData)map.get(key);
			}
		
		//	Return unique references in an array.
		
		return unique;
	}
	
	/**
	 * Collect unique service references recursively.
	 * 
	 * @param map Map to store unique entries.
	 * @param idocChild IData node containing service reference.
	 */
	
	private static void collectReferences(IDataMap map, IData idocChild)
	{
		IDataMap mapChild = new IDataMap(idocChild);

		Object sType = null;
		String name = null;

		//	Get type attribute from IData node.

		if ((sType = mapChild.get("type")) instanceof NSServiceType)
			{
				//	Reference entry is a service.

				name = mapChild.getAsNonEmptyString("name");
				
				String serviceName = null;
				String pkgName = null;

				// Same slash split as filterServices: the part after the package is the key.
				String[] fields = name.split("/");
				serviceName = fields.length > 1 ? fields[1] : fields[0];
				pkgName = fields.length > 1 ? fields[0] : "unknown";
				
				//	Is service already in the map?
				
				if (! map.containsKey(serviceName))
					{
						IDataMap serviceMap = new IDataMap();

						serviceMap.put("name", serviceName);
						serviceMap.put("package", pkgName);

						serviceMap.put("type", mapChild.get("type").toString());

						map.put(serviceName, serviceMap.getIData());

						//	Collect children, if possible.

						IData[] children = mapChild.getAsIDataArray("reference");

						if (children != null)
							for (IData child: children)
								collectReferences(map, child);
					}
			}

		return;
	}
	
	/**
	 * Return all packages installed on the system.  The resulting attributes are <em>name</em>,
	 * <em>enabled</em>, and <em>system-package</em>.
	 */
	
	private static IData[] collectPackages()
	{
		// Includes disabled packages.
		com.wm.app.b2b.server.Package[] packages = PackageManager.getAllPackages();
		
		//	Add all packages and their information to a map keyed on package name.
		
		IDataMap map = new IDataMap();
		
		for (com.wm.app.b2b.server.Package pkg : packages)
			{
				IDataMap packageMap = new IDataMap();
				
				//	Add package metadata.
				
				packageMap.put("name", pkg.getName());
				packageMap.put("enabled", String.valueOf(pkg.isEnabled()));
				packageMap.put("system-package", String.valueOf(pkg.getManifest().isSystemPkg()));
				
				// Keyed by package name, so duplicates keep one entry.
				map.put(pkg.getName(), packageMap);
			}
		
		//	Copy map entries into array.
		
		IData[] pkgArray = new IData[map.size()];

		int i = 0;
		IDataCursor hc;

		// An empty map fails first and the array stays zero length.
		if ((hc = map.getIData().getCursor()).first())
			{
				do 
					{
						pkgArray[i++] = (IData)hc.getValue();
					} 
				while (hc.next());
			}		

		//	Return packages array to caller.
		
		return pkgArray;
	}
	
	/**
	 * Return services matching a service name part and/or a package name.
	 */
	
	private static IData[] findServices(String namePart, String pkgName) 
	{	
		//	Initialize services array.

		IData[] services;
		
		// Requires a name fragment of two or more characters or a package name.
		if ((namePart == null || namePart.length() < 2) && pkgName == null)
			return new IData[0];
		
		Namespace ns = Namespace.current();
				
		IData[] nodes = ns.getNodeList(NSService.TYPE);
		
		IDataMap map = new IDataMap();
		
		for (IData node : nodes)
			{
				IDataMap nsMap = new IDataMap(node);
				
				String nodeName = nsMap.getAsNonEmptyString("nsname");
				String pkg = nsMap.getAsNonEmptyString("package");
				
				//	Skip internal services.
				
				if (nodeName.startsWith("wm.") || nodeName.startsWith("wx.") || nodeName.startsWith("xwm"))
					continue;
				
				// With no package the name must match; with a package the name filter is optional.
				// A namePart shorter than two still filters here.
				if ((pkgName == null && nodeName.toLowerCase().contains(namePart.toLowerCase())) || (pkg.equals(pkgName) && (namePart == null || nodeName.toLowerCase().contains(namePart.toLowerCase()))))
					map.put(nodeName, node);
			}
		
		//	Copy map entries into services array.
		
		services = new IData[map.size()];

		int i = 0;
		IDataCursor hc;

		if ((hc = map.getIData().getCursor()).first())
			{
				do 
					{
						services[i++] = (IData)hc.getValue();
					} 
				while (hc.next());
			}
	
		//	Return services array to caller.

		return services;
  }
		
	private static final String LOGGER_NAME = "iw.test.agent.ns";
	
}
