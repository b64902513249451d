package org.dralevik.ellington;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.DralevikException;

/**
 * Tries to acquire configuration information that was registered
 * with JNDI.
 *
 */
public class JNDIArranger extends Arranger {

    /**
     * Builds a  <code>java.util.Map</code> that
     * will contain mappings between the supplied property names and values
     * that can be found by looking up JNDI names constructed by
     * prefixing each property name with <code>java:comp/env/</code>.
     */
    @Override
    public Map<String, Object> arrange(String[] propertyNames) throws DralevikException {
        // A missing context is fatal to the whole call, while a failed lookup of a single name is
        // not.
        InitialContext ic = null;
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain a JNDI InitialContext.  "
                 + "This class only works within the JVM of a J2EE app server.";
            log.log(Level.SEVERE, err, ne);
            throw new DralevikException(err, ne);
        }

        Map<String, Object> answers = new HashMap<String, Object>();

        for (String rawPropertyName : propertyNames) {
            // The prefix is used only for the lookup. The map stays keyed by the raw name the
            // caller passed in.
            String jndiName = "java:comp/env/" + rawPropertyName;
            Object value    = null;

            try {
                value = ic.lookup(jndiName);
            } catch (NamingException ne) {
                // A name that fails to resolve still gets a null entry, as the Arranger contract
                // requires. An empty array yields an empty map.
                value = null;
            }
            answers.put(rawPropertyName, value);
        }

        try {
            ic.close();
        } catch (NamingException ne) {
            // the values are already in hand
        }
        return answers;
    }
}
