package iw.test.agent;

import static iw.test.agent.Agent.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.softwareag.util.IDataMap;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reads the JSON schemas that schema:get builds for the input and output of the describe service,
 * and walks the nested properties to check the type each field maps to. map unwraps one child
 * document, so a path such as properties, tags, items reads as nested calls.
 */
class SchemaTest {
    private static IDataMap map(IDataMap parent, String key) {
        return new IDataMap(parent.getAsIData(key));
    }

    @Test
    void getDescribesTheSignatureAsJsonSchema() throws Exception {
        IDataMap out = call("iw.test.agent.manage.schema:get", "service", "acme.sample:describe");
        IDataMap input = map(out, "input-schema");
        assertEquals("http://json-schema.org/draft-07/schema#", input.get("$schema"));
        assertEquals("acme.sample:describe#input", input.get("$id"));
        assertEquals("object", input.get("type"));
        // required lists just name and count, in that order.
        assertArrayEquals(new String[] {"name", "count"}, input.getAsStringArray("required"));

        IDataMap properties = map(input, "properties");
        assertEquals("string", map(properties, "name").get("type"));
        assertEquals("Who orders", map(properties, "name").get("description"));
        IDataMap address = map(properties, "address");
        assertEquals("object", address.get("type"));
        assertEquals("string", map(map(address, "properties"), "street").get("type"));
        assertArrayEquals(new String[] {"street"}, address.getAsStringArray("required"));
        // Whole numbers map to integer, other numbers to number, and flags to boolean.
        assertEquals("integer", map(properties, "count").get("type"));
        assertEquals("number", map(properties, "ratio").get("type"));
        assertEquals("boolean", map(properties, "flag").get("type"));
        assertEquals("array", map(properties, "tags").get("type"));
        assertEquals("string", map(map(properties, "tags"), "items").get("type"));
        // A string table becomes an array whose items are themselves arrays of strings.
        assertEquals("array", map(map(properties, "matrix"), "items").get("type"));
        assertEquals("string", map(map(map(properties, "matrix"), "items"), "items").get("type"));
        IDataMap buyer = map(properties, "buyer");
        IDataMap contact = map(map(properties, "contacts"), "items");
        assertEquals("array", map(properties, "contacts").get("type"));
        // A single record and a record list share one shape: the list's items carry the same
        // properties and required fields as the single buyer record.
        for (IDataMap person : new IDataMap[] {buyer, contact}) {
            assertEquals("object", person.get("type"));
            // keySet order is compared, so first comes before email in the schema.
            assertEquals(List.of("first", "email"), List.copyOf(map(person, "properties").keySet()));
            assertArrayEquals(new String[] {"first"}, person.getAsStringArray("required"));
        }

        IDataMap output = map(out, "output-schema");
        assertEquals("acme.sample:describe#output", output.get("$id"));
        // The output schema has an id of its own but no properties, so describe declares no
        // outputs.
        assertEquals(0, map(output, "properties").size());
    }
}
