/*
 * Checks two model rules: the JSON from InstalledService.toJson must escape backslashes and double
 * quotes so that Document.parse reads back the original strings, and Property.isValid rejects a
 * blank or null value only when the last constructor argument is true.
 */
package com.e2e.stingray.installer.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bson.Document;
import org.junit.Test;

public class ModelTest {
    @Test
    public void installedServiceJsonKeepsBackslashesAndQuotes() {
        InstalledService service = new InstalledService("id1", "svc", "host", true);
        service.addOtherProp("logDir", "C:\\svc\\logs");
        service.addOtherProp("title", "the \"main\" one");
        // Parsing the JSON back, rather than comparing text, tests the escaping whatever the key
        // order or spacing; the first constructor argument is expected under _id.
        Document record = Document.parse(service.toJson());
        assertEquals("C:\\svc\\logs", record.getString("logDir"));
        assertEquals("the \"main\" one", record.getString("title"));
        assertEquals("id1", record.getString("_id"));
    }

    @Test
    public void requiredPropertyIsInvalidWhenBlank() {
        assertFalse(new Property("db.name", "text", " ", true).isValid());
        assertFalse(new Property("db.name", "text", null, true).isValid());
        assertTrue(new Property("db.name", "text", "sting", true).isValid());
        assertTrue(new Property("db.note", "text", "", false).isValid());
    }
}
