/*
 * Integration tests for the io conduits and retrievers, each run against a real local endpoint:
 * files under target, a GreenMail SMTP server on Host.SMTP_PORT, a JDK HttpServer on a free port,
 * and the container's in-JVM JMS broker. Conduits that read settings from java:comp/env are built
 * inside a named probe bean through Host.inBean, so each probe's descriptor entries decide file
 * names, mail headers, targets and destinations. Failure cases go through Host.failure, which
 * turns the thrown exception into its simple class name and message for a plain string comparison.
 * Each test that starts a server stops it in a finally block.
 */
package org.dralevik.backbeat.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.dralevik.Host;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

public class ConduitHostTest {

    @Test
    public void fileConduitsWriteAndReadTheirFiles() throws Exception {
        // The test expects StaticFileInputConduit to read this line back, so the file is written
        // before the probe runs.
        Files.write(new File("target/conduit-in.txt").toPath(), "static line\n".getBytes());
        List<Object> read = (List<Object>) Host.inBean("FileProbe", () -> {
            // The later read of target/conduit-out.txt expects both lines, split at the newline in
            // the data.
            new FileOutputConduit().writeData("first\nsecond");
            StaticFileOutputConduit staticOut = new StaticFileOutputConduit();
            staticOut.println("printed");
            // The file is read again after the probe returns, so the stream is closed here first.
            staticOut.close();
            BufferedReader written = (BufferedReader) new FileInputConduit().getData("target/conduit-out.txt");
            List<Object> lines = Arrays.asList(written.readLine(), written.readLine(), new StaticFileInputConduit().readLine());
            // The reader is closed inside the bean, after both lines are read.
            written.close();
            return lines;
        });
        assertEquals(Arrays.asList("first", "second", "static line"), read);
        // trim drops the line ending that println adds.
        assertEquals("printed", new String(Files.readAllBytes(new File("target/conduit-static-out.txt").toPath())).trim());
        // a conduit whose entry is missing fails when it is made
        assertEquals("IllegalStateException: Unable to find \"java:comp/env/input-file-name\" within JNDI.  Please check the deployment descriptor.",
            Host.inBean("BarePortalProbe", () -> Host.failure(() -> new StaticFileInputConduit())));
        // FileInputConduit is built outside any bean here, and an Integer context fails with a
        // BackBeatException that names the accepted types.
        assertEquals("BackBeatException: expected a String, File, FileDescriptor, or InputStream, found a \"java.lang.Integer\"",
            Host.failure(() -> new FileInputConduit().getData(Integer.valueOf(1))));
    }

    /** Sends through the probe's EmailOutputConduit and answers what the SMTP server received. */
    private static MimeMessage[] mailed(GreenMail inSmtp, String inProbe, Object inData) throws Exception {
        // Mailboxes are purged first, so the answer holds only this send's messages.
        inSmtp.purgeEmailFromAllMailboxes();
        Host.inBean(inProbe, () -> new EmailOutputConduit().writeData(inData));
        return inSmtp.getReceivedMessages();
    }

    @Test
    public void emailArrivesAsTextAttachmentAndEmailBody() throws Exception {
        // The server binds the loopback port Host gave to the container's mail session, so the
        // conduit's mail reaches it.
        GreenMail smtp = new GreenMail(new ServerSetup(Host.SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // A String is sent as the body text, after the probe's greeting and a blank line.
            MimeMessage[] text = mailed(smtp, "MailProbe", "plain text");
            // one copy for each of a, b and c
            assertEquals(3, text.length);
            assertEquals("Report", text[0].getSubject());
            assertEquals("[a@example.test, b@example.test]", Arrays.toString(text[0].getRecipients(Message.RecipientType.TO)));
            assertEquals("[c@example.test]", Arrays.toString(text[0].getRecipients(Message.RecipientType.CC)));
            // Carriage returns are removed because SMTP lines end in CRLF.
            assertEquals("Dear reader\n\nplain text", GreenMailUtil.getBody(text[0]).replace("\r", ""));

            File report = new File("target/report.txt");
            Files.write(report.toPath(), "attached text".getBytes());
            // A File is sent as a multipart message, and body part 1 is the attachment, named
            // after the file.
            Multipart withFile = (Multipart) mailed(smtp, "MailProbe", report)[0].getContent();
            assertEquals("report.txt", withFile.getBodyPart(1).getFileName());
            assertEquals("attached text", GreenMailUtil.getBody(withFile.getBodyPart(1)));

            // The Email's body buffer becomes the text, behind the same greeting.
            Email email = new Email();
            email.setBody(new StringBuffer("from an Email"));
            assertEquals("Dear reader\n\nfrom an Email",
                GreenMailUtil.getBody(mailed(smtp, "MailProbe", email)[0]).replace("\r", ""));

            Host.Notice notice = new Host.Notice();
            notice.setBody(new StringBuffer("to whom it names"));
            // This probe takes the recipient from the data's getter, so a single message goes to
            // that one address under its own subject.
            MimeMessage[] named = mailed(smtp, "MailGetterProbe", notice);
            assertEquals(1, named.length);
            assertEquals("Notice", named[0].getSubject());
            assertEquals("[d@example.test]", Arrays.toString(named[0].getAllRecipients()));
            // Here the body starts with the two newlines alone, with no greeting in front.
            assertEquals("\n\nto whom it names", GreenMailUtil.getBody(named[0]).replace("\r", ""));

            // Both null and an unsupported type are refused with a BackBeatException.
            assertEquals(Arrays.asList("BackBeatException: Received a null data object",
                "BackBeatException: Expected a String, File or a Multipart, but received a java.lang.Integer"),
                Host.inBean("MailProbe", () -> Arrays.asList(Host.failure(() -> new EmailOutputConduit().writeData(null)),
                    Host.failure(() -> new EmailOutputConduit().writeData(Integer.valueOf(1))))));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void methodOutputConduitCallsItsTargetInEachMode() throws Exception {
        // transient target: a new Shout for each call
        assertEquals("HI!", Host.inBean("ConfiguredProbe", () -> new MethodOutputConduit().writeData("hi")));
        // one target for the conduit's life
        assertEquals(Arrays.asList(1, 2), Host.inBean("TallyProbe", () -> {
            // One conduit keeps one Tally across both calls, so the counts are 1 and then 2.
            MethodOutputConduit conduit = new MethodOutputConduit();
            return Arrays.asList(conduit.writeData("a"), conduit.writeData("b"));
        }));
        // the data is the target
        Host.Tally tally = new Host.Tally();
        // This call first makes the count 1, so the conduit's call on this same object answers 2,
        // which shows the data itself is the target.
        tally.count(null);
        assertEquals(2, Host.inBean("DataTallyProbe", () -> new MethodOutputConduit().writeData(tally)));
        // With the data as the target, null data leaves no object to call.
        assertEquals("BackBeatException: Target object is null, cannot fulfill request",
            Host.inBean("DataTallyProbe", () -> Host.failure(() -> new MethodOutputConduit().writeData(null))));
    }

    @Test
    public void servletConduitSendsAnEncodedGetWithItsCredentials() throws Exception {
        String[] seen = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the raw query and the Authorization header, and answers 200 only for
        // /ok and 500 for any other path.
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestURI().getRawQuery();
            seen[1] = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = "pong".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The conduit gets a URL, a login id and a password.
            ServletConduit conduit = new ServletConduit(base + "/ok", "me", "secret");
            assertArrayEquals("pong".getBytes(), (byte[]) conduit.getData(Collections.singletonMap("q", "a b&c")));
            // Map entries become URL-encoded query pairs, where the space becomes + and & becomes
            // %26, and the login id is appended last as loginid.
            assertEquals("q=a+b%26c&loginid=me", seen[0]);
            // Credentials go as HTTP Basic authorization: the Base64 of id, colon, password.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("me:secret".getBytes()), seen[1]);
            // A request to /fail, where the handler answers 500, gives null instead of throwing.
            assertNull(new ServletConduit(base + "/fail", "me", "secret").getData(null));
            // A context that is not a Map also gives null.
            assertNull(conduit.getData("not a map"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sessionBeanConduitsCallTheCallersBean() throws Exception {
        // Shout upper-cases the text and adds "!", whether it is reached through the remote or the
        // local home.
        assertEquals("REMOTE!", Host.inBean("RemoteBeanProbe", () -> new SessionBeanMethodConduit().forwardData("remote")));
        // the EJB 3 conduit's method takes the two parameter types its setting lists
        assertEquals(Arrays.asList("LOCAL!", "THIRTY?"), Host.inBean("LocalBeanProbe",
            () -> Arrays.asList(new LocalSessionBeanMethodConduit().forwardData("local"),
                new SessionBeanMethodConduit30().writeData(new Object[] { "thirty", "?" }))));
    }

    @Test
    public void topicForwardConduitPublishesWithItsCategory() throws Exception {
        // The subscriber is created before publishing, because a non-durable topic subscriber
        // receives only messages sent while it exists.
        Connection connection = Host.jms();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer subscriber = session.createConsumer(session.createTopic("NotificationTopic"));
            // forwardData answers the data it published.
            assertEquals("news", Host.inBean("TopicProbe", () -> new TopicForwardConduit().forwardData("news")));
            // Waits up to 10000 ms for the published message.
            ObjectMessage received = (ObjectMessage) subscriber.receive(10000);
            assertEquals("news", received.getObject());
            // The probe's category travels as a string property on the message.
            assertEquals("NOTICE", received.getStringProperty("MESSAGE_CATEGORY"));
            // Forwarding a plain Object fails with a BackBeatException.
            assertEquals("BackBeatException: org.dralevik.backbeat.BackBeatExceptionfrom forwardData(data,messageCategory,useTX)",
                Host.inBean("TopicProbe", () -> Host.failure(() -> new TopicForwardConduit().forwardData(new Object()))));
        } finally {
            connection.close();
        }
        // QueueForwardConduit is built outside any bean and answers null for this data.
        assertNull(new QueueForwardConduit().forwardData("anything"));
    }

    @Test
    public void retrieversOpenStreams() throws Exception {
        File file = new File("target/retrieved.txt");
        Files.write(file.toPath(), "stored".getBytes());
        // FileRetriever accepts either a path String or a File, and try-with-resources closes both
        // streams.
        try (InputStream byPath = (InputStream) new FileRetriever().retrieve("target/retrieved.txt");
             InputStream byFile = (InputStream) new FileRetriever().retrieve(file)) {
            assertEquals("stored", new String(byPath.readAllBytes()));
            assertEquals("stored", new String(byFile.readAllBytes()));
        }
        // Any other type is refused with a RetrieverException that lists the accepted ones.
        assertEquals("RetrieverException: Expected a String, File, or InputStream, received a java.lang.Integer",
            Host.failure(() -> new FileRetriever().retrieve(Integer.valueOf(1))));
        // A String is answered as a stream of its bytes.
        assertEquals("blob", new String(((InputStream) new BlobAsStreamRetriever().retrieve("blob")).readAllBytes()));
        // A value that is not a String comes back unchanged.
        assertEquals(Integer.valueOf(1), new BlobAsStreamRetriever().retrieve(Integer.valueOf(1)));
    }
}
