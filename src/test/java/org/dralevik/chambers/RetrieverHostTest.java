/*
 * Tests the retrievers in TransformProbe's environment. It passes one value, a parsed DOM
 * document, an AtomicReference, and a map of query parameters, and compares every answer or
 * failure text as a single list. It also checks that a bean with no select entries yields no SQL
 * statements.
 */
package org.dralevik.chambers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dralevik.Host;
import org.dralevik.backbeat.composition.Composition;
import org.junit.Test;

public class RetrieverHostTest {

    @Test
    public void retrieversAnswerFromTheirSettings() throws Exception {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("isbn", "1");
        // The apostrophe in O'Brien tests quoting: the expected statement doubles it, as in
        // 'O''Brien'.
        keys.put("name", "O'Brien");
        List<Object> answers = (List<Object>) Host.inBean("TransformProbe", () -> {
            // The parsed DOM document is handed to EntityTranscriber, which is expected to build a
            // Composition named "doc".
            Object document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream("<composition name='doc' description='d' env-name='J2SE'/>".getBytes()));
            return Arrays.asList(new NullRetriever().retrieve("same"),
                ((Composition) new EntityTranscriber().retrieve(document)).getName(),
                new ObjectUnwrapperRetriever().retrieve(new AtomicReference<String>("unwrapped") { }),
                Host.failure(() -> new ObjectUnwrapperRetriever().retrieve("not a reference")),
                Arrays.asList((String[]) new ParameterizedSQLQueryRetriever().retrieve(keys)),
                Host.failure(() -> new ParameterizedSQLQueryRetriever().retrieve(new HashMap())));
        });
        // An empty map leaves isbn without a value, hence that failure. Under BarePortalProbe a
        // null parameter map still gives an empty array, because no statement is configured.
        assertEquals(Arrays.asList("same", "doc", "unwrapped",
            "RetrieverException: Expected an instance of \"java.util.concurrent.atomic.AtomicReference\", found an instance of \"java.lang.String\"",
            Arrays.asList("SELECT * FROM book WHERE isbn = '1'", "SELECT * FROM person WHERE name = 'O''Brien'"),
            "RetrieverException: :Value not provided for query parameter: isbn"), answers);
        // no select-N entry at all: no statements
        assertEquals(0, ((String[]) Host.inBean("BarePortalProbe", () -> new ParameterizedSQLQueryRetriever().retrieve(null))).length);
    }
}
