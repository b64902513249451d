/*
 * Resolves names through a JNDI Context, either passed in or taken from a new InitialContext when
 * Bandstand.create builds this class reflectively. A single lookup logs and returns null on
 * failure, while orderedLookup probes numbered names and collects their bound strings.
 */
package org.dralevik.backbeat.bandstand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Runtime Services
 *
 */
public class J2EEBandstand extends Bandstand {

    private Context ctx;

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context theCtx) {
        ctx = theCtx;
    }

    public J2EEBandstand(Context inContext) {
        ctx = inContext;
    }

    /**
     * The constructor Bandstand.create uses: the JNDI context of the calling component.
     */
    public J2EEBandstand() throws NamingException {
        // A NamingException here propagates, and under Bandstand.create it is caught and rethrown
        // as an InstantiationException.
        this(new InitialContext());
    }

    @Override
    public Object lookup(String name) {
        try {
            return getCtx().lookup(name);
        } catch (NamingException ne) {
            String err = "Unable to lookup \"" + name + "\" via JNDI";
            log.log(Level.SEVERE, err, ne);
            return null;
        }

    }

    @Override
    public void looky() {
        // Does nothing
    }

    @Override
    public Collection<String> orderedLookup(String baseName) {
        // Numbering starts at 1, so with passage-1 and passage-2 bound and passage-3 unbound,
        // baseName "passage" yields both values in that order.
        int seqNum = 1;
        Collection<String> answer = new ArrayList<String>();
        boolean endOfList = false;
        do {
            String fullName = baseName + "-" + seqNum;

            try {
                String passageName = (String) ctx.lookup(fullName);
                answer.add(passageName);
                seqNum++;
            } catch (NamingException ne) {
                // Any NamingException ends the scan, so a gap in the numbering hides every later
                // entry, and a missing baseName-1 gives an empty list.
                endOfList = true;
            }

        } while (!endOfList);
        return answer;
    }
}
