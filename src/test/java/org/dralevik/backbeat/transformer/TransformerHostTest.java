/*
 * Tests the transformers, both in a deployed pipeline and one by one. A composition XML document
 * runs through TranscribingSupplier. Beans and maps are turned into maps, XML and an Email.
 * Transformers that read settings run inside probe beans, first with their settings and then
 * without them. Failures are collected as text through Host.failure and compared as one list, so a
 * single assertion covers each bean's results in order.
 */
package org.dralevik.backbeat.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dralevik.Host;
import org.dralevik.backbeat.composition.Composition;
import org.dralevik.backbeat.io.Email;
import org.dralevik.backbeat.supplier.LocalSessionSupplierHome;
import org.junit.Test;

public class TransformerHostTest {

    @Test
    public void aPipelineTranscribesUnwrapsAndWraps() throws Exception {
        // EntityTranscriber makes the composition, ObjectUnwrapperTransformer takes its name,
        // ObjectWrapperTransformer wraps the answer
        String xml = new String(Files.readAllBytes(new File("c:/dralevik/composition.xml").toPath()), "UTF-8").replace("\"test\"", "\"Café\"");
        // The sample composition is read as UTF-8, with its name "test" replaced by "Café", so the
        // test checks that a non-ASCII name survives transcription, unwrapping and wrapping.
        ObjectWrapper answer = (ObjectWrapper) ((LocalSessionSupplierHome) Host.lookup(
            "java:global/host/TranscribingSupplier!org.dralevik.backbeat.supplier.LocalSessionSupplierHome"))
            .create().acquireInformation(xml);
        assertEquals("Café", answer.getContents());
    }

    @Test
    public void beansAndMapsBecomeMapsXMLAndEmail() throws Exception {
        Object same = new Object();
        // assertSame shows that NullTransformer returns the very object it was given.
        assertSame(same, new NullTransformer().transform(same));
        // A plain Exception is expected to transform to null, not to XML.
        assertNull(new BackBeatExceptionToXML().transform(new Exception()));
        Map<String, Object> naima = new HashMap<String, Object>();
        naima.put("title", "Naima");
        naima.put("minutes", 4);
        String xml = (String) new MapToXMLTransformer().transform(naima);
        // The XML is checked for substrings, because a HashMap gives no fixed entry order. The
        // integer 4 is expected to appear as the quoted attribute text "4".
        for (String text : new String[] { "<map-entry >", "title", "Naima", "minutes", "\"4\"" }) {
            assertTrue(xml, xml.contains(text));
        }
        List<Host.Book> books = Arrays.asList(new Host.Book("1", "Dune"), new Host.Book("2", "Emma"));
        // Each bean becomes a Map keyed by property name, in the input's order, so index 1 is Emma
        // and index 0 holds isbn "1".
        List<Map> maps = (List<Map>) new JavaBeanCollectionToMapCollection().transform(books);
        assertEquals("Emma", maps.get(1).get("title"));
        assertEquals("1", maps.get(0).get("isbn"));
        Email email = (Email) new JavaBeanCollectionToEmail().transform(books);
        // The body lists each bean's properties as "name:  value" lines, with two spaces after the
        // colon, isbn before title, and one bean after another.
        assertEquals("isbn:  1\ntitle:  Dune\nisbn:  2\ntitle:  Emma\n", email.getBody().toString());
    }

    @Test
    public void configuredTransformersWorkFromTheirSettings() throws Exception {
        // TransformProbe's environment holds the settings that these transformers read when they
        // are constructed or run.
        List<Object> answers = (List<Object>) Host.inBean("TransformProbe", () -> {
            // Wrapping and then unwrapping gives back the original string.
            Object unwrapped = new ObjectUnwrapperTransformer().transform(new ObjectWrapperTransformer().transform("inside"));
            String titled = (String) new XMLToXMLTransformer().transform(new StringReader("<book title='Dune'/>"));
            Composition composition = (Composition) new XMLToPOJOTransformer().transform("c:/dralevik/composition.xml");
            new XMLToFileTransformer().transform("<book title='Dune'/>");
            // Host.failure yields text made of the exception's simple class name, a colon and its
            // message, as the expected strings below show.
            return Arrays.asList(unwrapped, titled, composition.play("ab"),
                Host.failure(() -> new ObjectWrapperTransformer().transform(Integer.valueOf(1))),
                Host.failure(() -> new ObjectUnwrapperTransformer().transform("not a wrapper")),
                Host.failure(() -> new XMLToFileTransformer().transform(Integer.valueOf(1))));
        });
        // The expected list follows the order of the list built in the bean. The three failures
        // are wrapping an Integer where a String is required, unwrapping a non-wrapper, and
        // writing a non-String.
        assertEquals(Arrays.asList("inside", "<title>Dune</title>", "[2]ab]1[",
            "TransformerException: Precondition 2 failed -- expected a class that is assignable from java.lang.String, found a java.lang.Integer",
            "TransformerException: Expected an instance of \"org.dralevik.backbeat.transformer.ObjectWrapper\", found an instance of \"java.lang.String\"",
            "TransformerException: Expected a String, got a java.lang.Integer"), answers);
        // XMLToFileTransformer writes its input unchanged to target/xml-file.xml; trim drops
        // surrounding whitespace. BarePortalProbe then lacks the env entries, so both constructors
        // fail. XMLToXMLTransformer reports a TransformerException, and ObjectWrapperTransformer
        // an IllegalStateException.
        assertEquals("<book title='Dune'/>", new String(Files.readAllBytes(new File("target/xml-file.xml").toPath())).trim());
        // without their settings
        assertEquals(Arrays.asList(
            "TransformerException: NamingException when constructing a TransformerFactory with JNDI entry \"java:comp/env/style-sheet-file-name\" -- check the deployment descriptor.",
            "IllegalStateException: Unable to find \"java:comp/env/wrapper-class-name\" in JNDI.  Please check the deployment descriptor."),
            Host.inBean("BarePortalProbe", () -> Arrays.asList(Host.failure(() -> new XMLToXMLTransformer()),
                Host.failure(() -> new ObjectWrapperTransformer()))));
    }
}
