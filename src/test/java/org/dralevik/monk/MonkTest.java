/*
 * Tests both directions of the XML mapping: Monk turns XML into object graphs, guided either by a
 * blueprint document or by names alone, and XMLFactory writes beans, maps and lists back out as
 * XML. The nested static classes are fixtures that the blueprints and input documents name by
 * binary name, such as MonkTest$Shelf, and the tests read their private fields directly. One test
 * changes the global XMLIntrospector search paths and restores them in a finally block, so the
 * other tests see the usual lookup.
 */
package org.dralevik.monk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MonkTest {

    /**
     * Built through its constructor, because the shelf blueprint sets ctor='true' with label first
     * and the literal 'oak' second; the test expects wood to equal "oak".
     */
    public static class Shelf {
        private final String label;
        private final String wood;
        private final List<Book> books = new ArrayList<Book>();
        private String stamp;

        public Shelf(String inLabel, String inWood) {
            label = inLabel;
            wood = inWood;
        }

        /**
         * The book blueprint reaches this method on the parent through '../makeBook'; each call
         * appends, so the books keep document order, Dune before Emma.
         */
        public Book makeBook(String inTitle) {
            Book book = new Book();
            book.setTitle(inTitle);
            books.add(book);
            return book;
        }

        /**
         * Receives the String built for the stamp child, so code 'S1' arrives here as "#S1".
         */
        public void setStamp(String inStamp) {
            stamp = inStamp;
        }
    }

    public static class Book {
        private String title;

        public void setTitle(String inTitle) {
            title = inTitle;
        }
    }

    /**
     * Builds the String subject of the stamp blueprint by prefixing '#' to the code attribute.
     */
    public static class Stamper {
        public String stamp(String inCode) {
            return "#" + inCode;
        }
    }

    /**
     * count has a setter but total has only a getter, so total='9' in the input is passed over
     * while count='5' is set.
     */
    public static class Pages {
        private int count;

        public void setCount(int inCount) {
            count = inCount;
        }

        public int getTotal() {
            return count;
        }
    }

    /**
     * Every call to the getter throws, so writing a Faulty is expected to fail with
     * XMLInfoException.
     */
    public static class Faulty {
        public String getName() {
            throw new IllegalStateException("no name");
        }
    }

    public static class Hidden {
    }

    /**
     * Sits beside Hidden and has a private constructor; the test expects writing a Hidden to throw
     * XMLInfoException.
     */
    public static class HiddenXMLInfo extends XMLInfo {
        private HiddenXMLInfo() {
        }
    }

    /**
     * Shelf takes a mandatory label and the literal 'oak'; book is deferred and built by the
     * parent's makeBook; stamp has String as its subject and is produced by Stamper.stamp.
     */
    private static final String BLUEPRINTS =
        "<blueprints>\n"
        + "  <!-- a shelf is built from its label and a literal wood -->\n"
        + "  <class-meta-data xml-name='shelf' subject-name='org.dralevik.monk.MonkTest$Shelf'>\n"
        + "    <builder target-name='org.dralevik.monk.MonkTest$Shelf' ctor='true'><formal-arguments>\n"
        + "      <attribute xml-name='label' java-class-name='java.lang.String' mandatory='true'/>\n"
        + "      <attribute xml-name='oak' literal='true'/>\n"
        + "    </formal-arguments></builder>\n"
        + "  </class-meta-data>\n"
        + "  <class-meta-data xml-name='book' subject-name='org.dralevik.monk.MonkTest$Book'>\n"
        + "    <builder target-name='../' factory-method-name='../makeBook' deferred='t'><formal-arguments>\n"
        + "      <attribute xml-name='title' java-class-name='java.lang.String'/>\n"
        + "    </formal-arguments></builder>\n"
        + "  </class-meta-data>\n"
        + "  <class-meta-data xml-name='stamp' subject-name='java.lang.String'>\n"
        + "    <builder target-name='org.dralevik.monk.MonkTest$Stamper' factory-method-name='stamp'><formal-arguments>\n"
        + "      <attribute xml-name='code' java-class-name='java.lang.String'/>\n"
        + "    </formal-arguments></builder>\n"
        + "  </class-meta-data>\n"
        + "</blueprints>";

    private static InputStream stream(String inXml) {
        // getBytes uses the platform default charset, which is enough here because every document
        // is ASCII.
        return new ByteArrayInputStream(inXml.getBytes());
    }

    @Test
    public void buildsAGraphWithLiteralDeferredAndFactoryBuilders() throws MonkException {
        Monk monk = Monk.createMonk(stream(BLUEPRINTS));
        // The comment node between the two books is skipped, so exactly two books are built.
        Shelf shelf = (Shelf) monk.create(stream(
            "<shelf label='top'><book title='Dune'/><!-- none --><book title='Emma'/><stamp code='S1'/></shelf>"));
        assertEquals("top", shelf.label);
        assertEquals("oak", shelf.wood);
        assertEquals(2, shelf.books.size());
        assertEquals("Dune", shelf.books.get(0).title);
        assertEquals("Emma", shelf.books.get(1).title);
        assertEquals("#S1", shelf.stamp);
        // the same blueprints handed over as a Map
        Monk fromMap = Monk.createMonk((Map) Blueprints.buildBlueprints(stream(BLUEPRINTS)));
        assertEquals("low", ((Shelf) fromMap.create(stream("<shelf label='low'/>"))).label);
    }

    @Test
    public void aMissingMandatoryArgumentNamesTheClass() throws MonkException {
        Monk monk = Monk.createMonk(stream(BLUEPRINTS));
        try {
            monk.create(stream("<shelf/>"));
            // AssertionError is not a MonkException, so the catch below lets it propagate and fail
            // the test.
            throw new AssertionError("no MonkException");
        } catch (MonkException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("label")
                && expected.getMessage().contains("org.dralevik.monk.MonkTest$Shelf"));
        }
    }

    @Test
    public void readsWithoutBlueprintsByClassMapAndMetaName() throws MonkException {
        // With no blueprints, the builder element maps to Builder, target-name sets targetName,
        // and deferred='t' reads back as true.
        Builder builder = (Builder) Monk.createMonk().create(stream(
            "<builder target-name='a.B' deferred='t'><!-- class map --></builder>"));
        assertEquals("a.B", builder.getTargetName());
        assertTrue(builder.getIsDeferred());

        // meta-name names the class to build directly, and title fills that class's setter.
        Book book = (Book) new DocumentProcessor().process(stream(
            "<thing meta-name='org.dralevik.monk.MonkTest$Book' title='Dune'/>"));
        assertEquals("Dune", book.title);

        // an external DTD is not fetched; an int setter is set; a read-only property is passed over
        Pages pages = (Pages) new DocumentProcessor().process(stream("<!DOCTYPE thing SYSTEM 'missing.dtd'>"
            + "<thing meta-name='org.dralevik.monk.MonkTest$Pages' count='5' total='9'/>"));
        assertEquals(5, pages.count);
    }

    private static Element parse(String inXml) throws Exception {
        // A default, non-namespace-aware parser; it throws on malformed output, which is what
        // checks well-formedness.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream(inXml));
        return doc.getDocumentElement();
    }

    @Test
    public void writesABeanAndAMapAsWellFormedXML() throws Exception {
        Builder builder = new Builder();
        builder.setTargetName("a.B");
        Attribute arg = new Attribute();
        arg.setXmlName("label");
        builder.getFormalArguments().add(arg);
        // Bean properties become attributes under their Java names, and list members become
        // elements named after the class with dots turned into hyphens.
        Element bean = parse(XMLFactory.createXML(builder));
        assertEquals("a.B", bean.getAttribute("targetName"));
        assertEquals("label", ((Element) bean.getElementsByTagName("org-dralevik-monk-Attribute").item(0))
            .getAttribute("xmlName"));

        Map<String, Long> map = new HashMap<String, Long>();
        map.put("seven", 7L);
        // One map entry should give one map-entry element whose value child carries "7".
        Element entries = parse(XMLFactory.createXML(map));
        assertEquals(1, entries.getElementsByTagName("map-entry").getLength());
        assertEquals("7", ((Element) entries.getElementsByTagName("value").item(0)).getAttribute("value"));
    }

    @Test
    public void renderingFailuresAreThrownAndNullMembersSkipped() throws Exception {
        String[] paths = XMLIntrospector.getBeanInfoSearchPaths();
        // Saves the global paths first, because the finally block must restore them for the other
        // tests.
        XMLIntrospector.setBeanInfoSearchPaths(new String[0]); // only the XMLInfo beside the bean
        try {
            for (Object unwritable : new Object[] { new Faulty(), new Hidden() }) {
                try {
                    XMLFactory.createXML(unwritable);
                    throw new AssertionError("no XMLInfoException for " + unwritable);
                } catch (XMLInfoException expected) {
                }
            }
        } finally {
            XMLIntrospector.setBeanInfoSearchPaths(paths);
        }
        // The null member is skipped, so the two-element list yields a single string-value
        // element.
        Element list = parse(XMLFactory.createXML(new ArrayList<String>(java.util.Arrays.asList("a", null))));
        assertEquals(1, list.getElementsByTagName("string-value").getLength());
    }
}
