/*
 * Sends one email for each data object passed to writeData or forwardData, using settings the
 * constructor reads once from the JNDI environment: a mail session, sender, recipients, subject
 * and an optional body prefix. The recipient list is not fixed: each send calls a configured
 * no-argument getter by reflection, either this class's own getToAddrList when a fixed address is
 * configured or a named method on the data object, and stores the result back into toAddrList.
 * sendEmail then builds a MimeMessage with sender, TO and CC recipients, subject and date, and
 * chooses the content from the data's runtime type (String, File, Multipart or Email). Finally it
 * sends the message through Transport. Because toAddrList is overwritten on every send, it holds
 * the last resolved destination.
 */
package org.dralevik.backbeat.io;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * OutputConduit that sends email for data objects
 */
public class EmailOutputConduit implements OutputConduit, ForwardConduit
{
  /**
   * JNDI names resolved in the constructor; either the to-addr entry or the pair
   * to-addr-getter-method plus to-addr-getter-target must exist, cc-addr and message-body are
   * optional, the rest are required.
   */
  private static final String MAIL_SESSION_KEY     = "java:comp/env/email-session-ref";
  private static final String FROM_ADDR_KEY        = "java:comp/env/from-addr";
  private static final String TO_ADDR_KEY          = "java:comp/env/to-addr";
  private static final String TO_ADDR_GETTER_METHOD_KEY = "java:comp/env/to-addr-getter-method";
  private static final String CC_ADDR_KEY          = "java:comp/env/cc-addr";
  private static final String SUBJECT_LINE_KEY     = "java:comp/env/subject-line";
  private static final String MESSAGE_BODY_KEY     = "java:comp/env/message-body";

  /**
   * All configured from JNDI in the constructor; toAddrList is additionally rewritten by every
   * sendEmail call with the address the getter returns.
   */
  private String              fromAddr = null;
  private String                  toAddrList = null;
  private String                  ccAddrList = null;
  private String                  subject = null;
  private String                  msgBody = null;


  // JNDI key naming the class on which the toAddrGetter will be invoked
  private static final String TO_ADDR_GETTER_TARGET_KEY = "java:comp/env/to-addr-getter-target";
  private static Logger       log = Logger.getLogger("org.dralevik.backbeat.io");
  private Session             mailSession = null;
  /**
   * No-argument public method found with getMethod; getterTargetClass decides whether getToAddress
   * invokes it on this instance or on the data object being sent.
   */
  private Method              toAddrGetter = null;
  private Class               getterTargetClass = null;

  /**
   * Any missing required entry is logged and rethrown as BackBeatException, so a constructed
   * instance always has a session, sender, getter and subject.
   */
  public EmailOutputConduit() throws BackBeatException {
    InitialContext ic = null;
    try {
      ic=new InitialContext();
    } catch (NamingException ne) {
      String fatal = "Unable to obtain JNDI InitialContext(is the App Server running?)";
      log.log(Level.SEVERE, fatal, ne);
      throw new BackBeatException(fatal, ne);
    }

    // Try to look up the mail session in JNDI.
    try {
      // The bound object must be a javax.mail Session or the cast fails with ClassCastException,
      // which is not wrapped.
      mailSession = (Session)ic.lookup(MAIL_SESSION_KEY);
    }
    catch (NamingException ne) {
      String err = "unable to find mail session " + MAIL_SESSION_KEY + " in JNDI.";
      log.log(Level.SEVERE, err, ne);
      throw new BackBeatException(err, ne);
    }

    // Try to get the properties from JNDI.
    // (If TO_ADDR_KEY is there, the 'to address' getter is this class's
    // getToAddrList()).
    String getterTargetClassName = null;
    String toAddrGetterMethodName = null;
    try {
      fromAddr = (String)ic.lookup(FROM_ADDR_KEY);
      try {
        // When a fixed address is configured, the getter becomes getToAddrList on the runtime
        // class; getMethod also finds it on a subclass because it is public and inherited.
        toAddrList = (String)ic.lookup(TO_ADDR_KEY);
        getterTargetClass = this.getClass();
        getterTargetClassName = getterTargetClass.getName();
        toAddrGetterMethodName = "getToAddrList";
      }
      catch (NamingException ne) {
        String info = TO_ADDR_KEY + " not found in JNDI, trying to-addr-getter-method";
        log.info(info);
        try {
          // Fallback path: both the method name and the class name must be bound, or construction
          // fails.
          toAddrGetterMethodName = (String)ic.lookup(TO_ADDR_GETTER_METHOD_KEY);
        }
        catch (NamingException nex2) {
          String err =  "Neither " + TO_ADDR_KEY + " nor "
            + TO_ADDR_GETTER_METHOD_KEY + " specified";
          log.log(Level.SEVERE, err, nex2);
          throw new BackBeatException(err, nex2);
        }
        try {
          getterTargetClassName = (String)ic.lookup(TO_ADDR_GETTER_TARGET_KEY);
        }
        catch (NamingException nex2) {
          String err = TO_ADDR_GETTER_TARGET_KEY + " not found in JNDI";
          log.log(Level.SEVERE, err, nex2);
          throw new BackBeatException(err, nex2);
        }
      }
      try {
        // Both paths reach here with a class name, so the same loading and method lookup serve the
        // fixed-address and the per-data-object cases.
        setGetterTargetClass(Class.forName(getterTargetClassName));
      }
      catch (ClassNotFoundException ex) {
        String fatal = "Unable to load Class " + getterTargetClassName;
        log.log(Level.SEVERE, fatal, ex);
        throw new BackBeatException(fatal, ex);
      }

      try {
        // A null parameter-type array asks for a public method taking no arguments.
        setToAddrGetter(this.getGetterTargetClass().getMethod(toAddrGetterMethodName, (Class[]) null));
      }
      catch (SecurityException ex) {
        String fatal = "SecurityException when getting 'to address' method " + toAddrGetterMethodName;
        log.log(Level.SEVERE, fatal, ex);
        throw new BackBeatException(fatal, ex);
      }
      catch (NoSuchMethodException ex) {
        String fatal = "NoSuchMethodException when getting 'to address' method " + toAddrGetterMethodName;
        log.log(Level.SEVERE, fatal, ex);
        throw new BackBeatException(fatal, ex);
      }
    } catch (NamingException ne) {
      // Only the from-addr lookup can reach this handler; the nested lookups catch their own
      // NamingException.
      String err = FROM_ADDR_KEY + " not found in JNDI:";
      log.log(Level.SEVERE, err, ne);
      throw new BackBeatException(err, ne);
    }
    try {
      // A missing CC entry is not fatal; the empty string tells sendEmail to add no CC recipients.
      ccAddrList = (String)ic.lookup(CC_ADDR_KEY);
    }
    catch (NamingException ne) {
      String err = CC_ADDR_KEY + " not found in JNDI:";
      log.warning(err);
      ccAddrList = "";
    }
    try {
      subject = (String)ic.lookup(SUBJECT_LINE_KEY);
    }
    catch (NamingException ne) {
      String err = SUBJECT_LINE_KEY + " not found in JNDI:";
      log.log(Level.SEVERE, err, ne);
      throw new BackBeatException(err, ne);
    }
    try {
      msgBody = (String)ic.lookup(MESSAGE_BODY_KEY);
    }
    catch (NamingException ne) {
      log.warning("no MESSAGE-BODY found");
    }
    // The prefix defaults to empty and always gets a blank line appended; with message-body
    // "Report:" and String data "42 rows" the sent text is "Report:\n\n42 rows", and with no entry
    // it is "\n\n42 rows".
    if (msgBody == null)
    {
      msgBody = "";
    }
    msgBody += "\n\n";
  }
  public String getFromAddr()
  {
    return fromAddr;
  }
  public void setFromAddr(String aFromAddr)
  {
    this.fromAddr = aFromAddr;
  }
  public String getToAddrList()
  {
    return toAddrList;
  }
  public void setToAddrList(String aToAddrList)
  {
    this.toAddrList = aToAddrList;
  }
  public Session getMailSession()
  {
    return mailSession;
  }
  public void setMailSession(Session aMailSession)
  {
    this.mailSession = aMailSession;
  }
  public Method getToAddrGetter()
  {
    return toAddrGetter;
  }
  public void setToAddrGetter(Method aToAddrGetter)
  {
    this.toAddrGetter = aToAddrGetter;
  }
  public Class getGetterTargetClass()
  {
    return getterTargetClass;
  }
  public void setGetterTargetClass(Class aGetterTargetClass)
  {
    this.getterTargetClass = aGetterTargetClass;
  }

  /**
   * writeData and forwardData behave identically; both return the sent MimeMessage.
   */
  public Object writeData(Object data) throws BackBeatException
  {
    return sendEmail(data);
  }

  public Object forwardData(Object data) throws BackBeatException
  {
    return sendEmail(data);
  }

  /**
   * This method is used by forwardData() and writeData() to send a correctly
   * formatted data object via email.
   *
   * @param data the data to send
   * @return the message that was sent
   * @exception BackBeatException
   */

  public Object sendEmail(Object data) throws BackBeatException
  {
    // Null is rejected before any message is built or any recipient resolved.
    if (data == null)
    {
      String err = "Received a null data object";
      log.log(Level.SEVERE, err);
      throw new BackBeatException(err);
    }
    String err = null;
    /** set up the message header content */
    MimeMessage mailMsg = null;
    // The message is bound to the JNDI session, whose properties Transport.send later uses to
    // reach the mail server.
    mailMsg = new MimeMessage(mailSession);
    try
    {
      mailMsg.setFrom(new InternetAddress(getFromAddr()));
    }
    catch (MessagingException ex)
    {
      err = "MessagingException";
      log.log(Level.SEVERE, err, ex);
      throw new BackBeatException(err, ex);
    }

    // The destination address is obtained by invoking the configured getter
    // via reflection, either on this instance (when TO_ADDR_KEY is defined)
    // or on the data object passed in.
    setToAddrList(getToAddress(data));

    // The getter's result has just replaced toAddrList; a comma means a list, e.g. "a@x, b@y"
    // tokenizes to "a@x" and " b@y", each trimmed before parsing, and empty tokens from ",," are
    // skipped by StringTokenizer.
    if (toAddrList.indexOf(",") != -1) {
      // We've got a list of email addresses. Parse the list and add a TO_ADDR
      // for each
      StringTokenizer st = new StringTokenizer(toAddrList, ",");
      String toAddr = null;
      while (st.hasMoreTokens()) {
        toAddr = st.nextToken();
        // strip leading and trailing spaces
        toAddr = toAddr.trim();
        try {
          mailMsg.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddr));
        }
        catch (MessagingException ex) {
          err = "MessagingException";
          log.log(Level.SEVERE, err);
          throw new BackBeatException(err, ex);
        }
      }
    }
    else {
      // append to TO Addresses.
      try
      {
        // A single address is passed whole, without trimming, to InternetAddress.
        mailMsg.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddrList));
      }
      catch (MessagingException ex)
      {
        err = "MessagingException";
        log.log(Level.SEVERE, err, ex);
        throw new BackBeatException(err, ex);
      }
    }
    // CC uses the same split-and-trim rule, and a null or empty list adds no CC recipient at all.
    if (ccAddrList != null && !ccAddrList.equals("")
        && ccAddrList.indexOf(",") != -1) {
      StringTokenizer st = new StringTokenizer(ccAddrList, ",");
      String ccAddr = null;
      while (st.hasMoreTokens()) {
        ccAddr = st.nextToken();
        // strip leading and trailing spaces
        ccAddr = ccAddr.trim();
        try {
          mailMsg.addRecipient(Message.RecipientType.CC, new InternetAddress(ccAddr));
        }
        catch (MessagingException ex) {
          err = "MessagingException";
          log.log(Level.SEVERE, err, ex);
          throw new BackBeatException(err, ex);
        }
      }
    }
    else {
      try {
        // append CC Addresses
        if (ccAddrList != null && !ccAddrList.equals(""))
          mailMsg.addRecipient(Message.RecipientType.CC, new InternetAddress(ccAddrList));
      }
      catch (MessagingException ex) {
        err = "MessagingException";
        log.log(Level.SEVERE, err, ex);
        throw new BackBeatException(err, ex);
      }
    }
    try
    {
      // Subject is the same configured string for every message.
      mailMsg.setSubject(subject);
    }
    catch (MessagingException ex)
    {
      err = "MessagingException";
      log.log(Level.SEVERE, err, ex);
      throw new BackBeatException(err, ex);
    }

    try
    {
      // The sent date is stamped with the current time at build, not at delivery.
      mailMsg.setSentDate(new Date());
    }
    catch (MessagingException ex)
    {
      err = "MessagingException";
      log.log(Level.SEVERE, err, ex);
      throw new BackBeatException(err, ex);
    }

    // Content depends on the runtime type; any other type ends in BackBeatException before
    // anything is sent.
    if (data instanceof String)
    {
      // err doubles as the log line and as the message of every BackBeatException thrown later,
      // including a failed Transport.send.
      err = "sending email with text message:  " + data + " (via email) to " +
          toAddrList;
      log.info(err);

      try
      {
        // Plain text is the prefix followed by the string itself.
        mailMsg.setContent(msgBody + data, "text/plain");
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }
    }
    else if (data instanceof File)
    {
      err = "sending file " + ( (File) data).getName() + " (via email) to " +
          toAddrList;
      log.info(err);

      File file = (File) data;
      // create the multipart document
      Multipart multipart = new MimeMultipart();

      // A file goes out as a two-part multipart: first the prefix text, then the attachment.
      BodyPart messageBodyPart = new MimeBodyPart();
      try {
        messageBodyPart.setText(msgBody);
      }
      catch (MessagingException ex) {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }
      try
      {
        multipart.addBodyPart(messageBodyPart);
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }

      // do an explicit attachment part for the file.
      BodyPart fileBodyPart = new MimeBodyPart();
      // The data source only wraps the file; its contents are read later while the message is
      // prepared and sent, so the file must still exist then.
      FileDataSource source = new FileDataSource(file);
      try
      {
        fileBodyPart.setDataHandler(new DataHandler(source));
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }
      try
      {
        // The attachment name is the file's last path element, not the full path.
        fileBodyPart.setFileName(file.getName());
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }

      try
      {
        multipart.addBodyPart(fileBodyPart);
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }

      // add the multipart document to the message
      try
      {
        mailMsg.setContent(multipart);
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }
    }
    else if (data instanceof Multipart)
    {
      err = "Sending email with multipart message: (via email) to " +
          toAddrList;
      log.info(err);

      try
      {
        // A caller-built multipart is used as is; the configured body prefix is not added.
        mailMsg.setContent( (Multipart) data);
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }

    }
    else if (data instanceof org.dralevik.backbeat.io.Email) {
      // extract the body data from the Email class that
      // was passed in.
      Email email = (Email)data;
      err = "sending email with Email body (via email) to " + toAddrList;
      log.info(err);
      try
      {
        // Only the Email's body is used, prefixed like String data; the recipients still come from
        // the configured getter.
        mailMsg.setContent(msgBody + email.getBody(), "text/plain");
      }
      catch (MessagingException ex)
      {
        log.log(Level.SEVERE, "MessagingException", ex);
        throw new BackBeatException(err, ex);
      }
    }
    else
    {
      err = "Expected a String, File or a Multipart, but received a " +
          data.getClass().getName();
      log.log(Level.SEVERE, err);
      throw new BackBeatException(err);
    }

    try
    {
      // Transport.send saves header changes and delivers through the session's transport; failures
      // are wrapped with the branch's err text.
      Transport.send(mailMsg);
    }
    catch (MessagingException ex)
    {
      log.log(Level.SEVERE, "MessagingException", ex);
      throw new BackBeatException(err, ex);
    }
    // The returned object is the MimeMessage actually sent.
    return mailMsg;
  }


 /**
   * Invokes the configured 'to address' getter to obtain the destination
   * address. The getter is invoked on this instance when the address is
   * set via the java:comp/env property, otherwise on inTargetObject.
   *
   * @param inTargetObject the object on which the 'to address' getter is invoked
   * @throws BackBeatException
   * @return the destination address
   */
  private String getToAddress(Object inTargetObject) throws BackBeatException
  {
  // Chooses where the getter runs: in the fixed-address case getterTargetClass equals the runtime
  // class, so the getter reads this instance's toAddrList and the value round-trips unchanged;
  // otherwise it runs on the data object, which must be an instance of the configured class.
  Object target = null;

  if (getGetterTargetClass().equals(this.getClass()))
  {
    target = this;
  }
  else
  {
    target = inTargetObject;
  }


  // invoke the 'to address' instance method on the target instance
  try
  {
    // The getter result is converted with toString, so a non-String return value is accepted.
    Object answer = getToAddrGetter().invoke(target, (Object[]) null);
    return answer.toString();
  }
  catch (InvocationTargetException ex)
  {
    String err = "InvocationTargetException when invoking " +
        target.getClass().getName() +  "." + getToAddrGetter().getDeclaringClass().getName();
    // The getter's own exception is logged as the cause while the wrapping
    // InvocationTargetException is kept in the BackBeatException.
    Throwable cause =  ex.getCause();
    log.log(Level.SEVERE, err, cause);
    throw new BackBeatException(err, ex);
  }
  catch (IllegalArgumentException ex)
  {
    // Raised when the data object is not an instance of the method's declaring class, for example
    // a String sent with a getter configured on another class.
    String err = "IllegalArgumentException when invoking " +
        target.getClass().getName() +  "." + getToAddrGetter().getDeclaringClass().getName();
    log.log(Level.SEVERE, err, ex);
    throw new BackBeatException(err, ex);
  }
  catch (IllegalAccessException ex)
  {
    // Raised when the method, though found by getMethod, cannot be invoked from this class, such
    // as a public method on a non-public class.
    String err = "IllegalAccessException when invoking " +
        target.getClass().getName() +  "." + getToAddrGetter().getDeclaringClass().getName();
    log.log(Level.SEVERE, err, ex);
    throw new BackBeatException(err, ex);
  }
}
}
