/*
 * Produces JSON Schema (draft-07) documents for the input and output signature of an Integration
 * Server service. get looks the service up in the namespace and hands each signature record to
 * buildSchema, which writes the $schema, $id and type headers and merges in what buildObjectSchema
 * returns. buildObjectSchema walks the record's fields, takes each field's JSON type from jsonType
 * and calls itself for nested record fields, so a nested document becomes a nested object schema.
 */
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;

import java.util.ArrayList;
import java.util.List;

public final class schema
{

	// ---( internal utility methods )---

	final static schema _instance = new schema();

	// ---( server methods )---




	public static final void get (IData pipeline) throws ServiceException
        {
		IDataMap pipelineIn = new IDataMap(pipeline);
		String service = pipelineIn.getAsNonEmptyString("service");
		
		Namespace.current();
		
		NSName svcNSName = NSName.create(service);
		// A null lookup result is turned into a ServiceException that names the requested service.
		BaseService svc = Namespace.getService(svcNSName);
		if (svc == null)
			throw new ServiceException("Unknown service '" + service + "'");
		NSSignature nsSig = svc.getSignature();
		
		NSRecord inputRec = nsSig.getInput();
		NSRecord outputRec = nsSig.getOutput();
		
		// Both schemas go back into the caller's pipeline under input-schema and output-schema;
		// nothing is returned directly.
		pipelineIn.put("input-schema", buildSchema(service, inputRec, "input"));
		pipelineIn.put("output-schema", buildSchema(service, outputRec, "output"));
                
	}

	/**
	 * Builds a JSON schema document from an IS specification
	 * @param nsRec Either the input or output of the service
	 * @param docType String input/output
	 * @return IData JSON schema
	 */
	private static IData buildSchema(String serviceID, NSRecord nsRec, 
		String docType)
	{
		IDataMap schemaMap = new IDataMap();
		schemaMap.put("$schema", "http://json-schema.org/draft-07/schema#");
		// The id ties the schema to the service and to the side, so for service a.b:c the input
		// schema gets $id a.b:c#input.
		schemaMap.put("$id", serviceID + "#" + docType);
		schemaMap.put("type", "object");
		
		IData schema = schemaMap.getIData();
		
		IData properties = buildObjectSchema(nsRec);
		
		// After the merge the returned document carries the header keys plus the properties and
		// required entries built from the record.
		IDataUtil.merge(properties, schema);
		
		return schema;
	}
	
	/**
	 * This is a recursive method that puts together an IData object
	 * 
	 * @param recField NSRecord either input or output or object schema
	 * @return IData NSField
	 */
	private static IData buildObjectSchema(NSRecord recField)
	{
		IDataMap fieldProps = new IDataMap();
		
		List <String>required = new ArrayList<String>();
		
		//	going through the inputs of the service
		IDataMap properties = new IDataMap();
		NSField[] fields = recField.getFields();
        for (NSField field : fields)
        {
    		
        	//	REQUIRED
        	if(!field.isOptional())
        		required.add(field.getName());
        	
        	IDataMap props = new IDataMap();
        	int dim = field.getDimensions();
        	int type = field.getType();
        	
        	// Dimension picks the shape: 0 is a single value, 1 an array of that type, 2 an array
        	// of arrays whose innermost items get only a type and no nested properties.
        	if(dim == 0)
        	{
        		props.put("type", jsonType(field));
        		// Types 2 and 4 are the codes jsonType reports as object, so only those fields
        		// recurse and get their own properties and required lists.
        		if((type == 2) || (type == 4))
        			IDataUtil.merge(buildObjectSchema((NSRecord)field), props.getIData());
        	}
        	
        	if(dim == 1)
        	{
        		props.put("type", "array");
        		
        		IDataMap itemsFields = new IDataMap();
        		itemsFields.put("type", jsonType(field));
        		if ((type == 2) || (type == 4) )
        			IDataUtil.merge(buildObjectSchema((NSRecord)field), itemsFields.getIData());
        		
        		props.put("items", itemsFields.getIData());
        	}
        		
        	
        	if(dim == 2)
        	{
        		props.put("type", "array");
        		
        		IDataMap itemsFields = new IDataMap();
        		itemsFields.put("type", "array");
        				
        		IDataMap itemsSubFields = new IDataMap();
        		itemsSubFields.put("type", jsonType(field));
        		
        		itemsFields.put("items", itemsSubFields.getIData());
        		props.put("items", itemsFields.getIData());
        	}
        	
        	props.put("description", field.getComment());
        	
        	properties.put(field.getName(), props.getIData());
        }
        
        fieldProps.put("properties", properties.getIData());
        fieldProps.put("required", required.toArray(new String[required.size()]));
        
        return fieldProps.getIData();
	}
	
	private static String jsonType(NSField field)
	{
		// Any type code not matched below leaves the result as the string null.
		String type = "null";
		int typ = field.getType();
		
		//	STRINGS
		if( typ == 1)
		{
			type = "string";
			field.getContentType();
		}
		
		//	OBJECTS
		if(   (  typ == 2) || (typ == 4   ))
			type = "object";
		
		//	PRIMITIVES
		if(typ == 3)
		{
			// For primitive fields the JSON type comes from the Java wrapper code: 2, 6, 7, 8 and
			// 12 give integer, 4, 5 and 11 give number, 1 gives boolean, and any other code stays
			// null.
			int obj = field.getJavaWrapperType();
			
			// wrapper types mapped to JSON integer
			if((obj == 2) || (obj == 8) 
					|| (obj == 6) || (obj == 7) 
					|| (obj == 12) )
				type = "integer";
			
			// wrapper types mapped to JSON number
			if((obj == 5) || (obj == 4) 
					|| (obj == 11) )
				type = "number";
			
			if(obj == 1)
				type = "boolean";
		}

		return type;
	}
}
