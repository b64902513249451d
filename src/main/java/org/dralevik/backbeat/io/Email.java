package org.dralevik.backbeat.io;

import java.io.Serializable;

/**
 * The body of an e-mail message, as EmailOutputConduit sends it.
 */
public class Email implements Serializable {

    private StringBuffer body = null;

    public Email() {
    }

    public StringBuffer getBody() {
        return body;
    }

    public void setBody(StringBuffer inBody) {
        body = inBody;
    }
}
