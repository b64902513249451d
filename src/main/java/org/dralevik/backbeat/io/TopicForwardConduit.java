package org.dralevik.backbeat.io;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.dralevik.backbeat.BackBeatException;

/**
 * This is a class that forwards data as a JMS Object Message to a topic.
 */
public class TopicForwardConduit implements ForwardConduit {
	private static final Logger log = Logger.getLogger("org.dralevik.backbeat.io");

	private static final String CONNECTION_FACTORY_REF = "java:comp/env/dralevik-connection-factory-ref";
	private static final String TOPIC_REF = "java:comp/env/jms/dralevik-notification-topic-ref";

	private TopicConnectionFactory connectionFactory = null;
	private Topic forwardTopic = null;
	private TransactionManager tm = null;
	private String messageCategory = null;
	private static final String TX_MANAGER_NAME = "java:appserver/TransactionManager";

	/**
	 * Constructor taking the JNDI names of both the topic and the topic
	 * connection factory. Also looks up the transaction manager.
     *
     * @param topicName JMS topic
     * @param connectionFactoryName JMS connection factory
	 */

	public TopicForwardConduit(String topicName, String connectionFactoryName) throws BackBeatException {

		InitialContext ic = null;

		try {
			ic = new InitialContext();
		} catch (NamingException ne) {
			String fatal = "Unable to obtain a JNDI InitialContext(is the AppServer running?)";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}
		// Get the TopicConnection Factory
		try {
			// The name is looked up as given, with no java:comp/env prefix added.
			TopicConnectionFactory f = (TopicConnectionFactory) ic.lookup(connectionFactoryName);
			setConnectionFactory(f);
		} catch (NamingException ne) {
			String fatal = "No Topic Connection Factory configured in app server";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}
		// Get the Topic to which to publish
		try {
			forwardTopic = (Topic) ic.lookup(topicName);
		} catch (NamingException ne) {
			String fatal = "No topic ref named '" + topicName + "' found in JNDI";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}
		// Get the transaction manager
		try {
			tm = (TransactionManager) ic.lookup(TX_MANAGER_NAME);
			// A null manager is only logged. forwardData retries the lookup when it needs to
			// suspend.
			if (tm == null) {
				String err = "tm (TransactionManager) is NULL, many exceptions may result";
				log.log(Level.SEVERE, err);

			}
		} catch (NamingException nex) {
			String fatal = "Error grabbing TransactionManager " + TX_MANAGER_NAME + "' from JNDI";
			log.log(Level.SEVERE, fatal, nex);
			throw new BackBeatException(fatal, nex);
		}
		// Root category
		messageCategory = "";
	}

	/**
	 * One Topic constructor. It tries to obtain the connection factory from the ENV JNDI (deployment
	 * descriptors)
     *
     * @param topicName jms topic
     */
	public TopicForwardConduit(String topicName) throws BackBeatException {

		InitialContext ic = null;

		try {
			ic = new InitialContext();
		} catch (NamingException ne) {
			String fatal = "Unable to obtain a JNDI InitialContext(is the AppServer running?)";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}

		// Get the TopicConnection Factory
		try {
			// Only the topic name comes from the caller. The factory always comes from the
			// component environment reference.
			TopicConnectionFactory f = (TopicConnectionFactory) ic.lookup(CONNECTION_FACTORY_REF);
			setConnectionFactory(f);
		} catch (NamingException ne) {
			String fatal = "No Topic Connection Factory configured in app server";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}

		// Get the Topic to which to publish
		try {
			forwardTopic = (Topic) ic.lookup(topicName);
		} catch (NamingException ne) {
			String fatal = "No topic ref named '" + topicName + "' found in JNDI";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}

		// If this entry is absent, messageCategory stays null and forwardData(Object) sets no
		// MESSAGE_CATEGORY property.
		try {
			messageCategory = (String) ic.lookup("java:comp/env/message-category");
		} catch (NamingException nex) {
			// leave it null
		}
	}

	/**
	 * Default constructor. It tries to obtain all its parameters from the ENV JNDI (deployment descriptors)
	 * using the configured topic and connection factory references.
     *
     */
	public TopicForwardConduit() throws BackBeatException {

		InitialContext ic = null;

		try {
			ic = new InitialContext();
		} catch (NamingException ne) {
			String fatal = "Unable to obtain a JNDI InitialContext(is the AppServer running?)";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}

		// Get the TopicConnection Factory
		try {
			TopicConnectionFactory f = (TopicConnectionFactory) ic.lookup(CONNECTION_FACTORY_REF);
			setConnectionFactory(f);
		} catch (NamingException ne) {
			String fatal = "No Topic Connection Factory configured in deployment descriptor";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}

		// Get the Topic to which to publish
		try {
			forwardTopic = (Topic) ic.lookup(TOPIC_REF);
		} catch (NamingException ne) {
			String fatal = "No topic ref named '" + TOPIC_REF + "' found in JNDI";
			log.log(Level.SEVERE, fatal, ne);
			throw new BackBeatException(fatal, ne);
		}

		// Same rule as the one-argument constructor: a missing entry leaves messageCategory null.
		try {
			messageCategory = (String) ic.lookup("java:comp/env/message-category");
		} catch (NamingException nex) {
			// leave it null
		}
	}

	/**
	 * Returns the TopicConnectionFactory injected into this conduit.
	 */
	public TopicConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * Injects a TopicConnectionFactory into this conduit.
	 * 
	 * @param aConnectionFactory
	 *            TopicConnectionFactory to be used to create
	 *            TopicConnections
	 */
	public void setConnectionFactory(TopicConnectionFactory aConnectionFactory) {
		this.connectionFactory = aConnectionFactory;
	}

	/**
	 * Returns the Topic to which this conduit forwards.
	 */
	public Topic getForwardTopic() {
		return forwardTopic;
	}

	/**
	 * Injects the Topic to which this conduit should forward.
	 * 
	 * @param aForwardTopic
	 *            Topic to be sent to.
	 */
	public void setForwardTopic(Topic aForwardTopic) {
		this.forwardTopic = aForwardTopic;
	}

	private void sendMessage() {

	}

	/**
	 * Forwards an input object onward, the object is wrapped in a
	 * JMSObjectMessage. This is operates with user managed transaction in
	 * mind. The default message categorization is used.
	 * 
	 * @return Object forwarded (the original object).
	 * @param data
	 *            Object to be forwarded, must be Serializable.
	 */
	public Object forwardData(Object data) throws BackBeatException {
		try {
			// useTx is false here, so any caller transaction is suspended around the publish.
			return forwardData(data, messageCategory, false);
		} catch (Throwable t) {
			String err = t.getClass().getName() + "from forwardData(data,messageCategory,useTX)";
			log.log(Level.SEVERE, err, t);
			throw new BackBeatException(err, t);
		}
	}

	/**
	 * Forwards an input object onward, the object is wrapped in a
	 * JMSObjectMessage. This method supports both user and container managed TX
	 * control
	 * 
	 * @return Object forwarded (the original object).
	 * @param data
	 *            Object to be forwarded, must be Serializable.
	 * @param category
	 *            category of the message, if null no category property is set
	 * @param useTx
	 *            indicates whether or not container should participate in
	 *            the transaction
	 */
	public Object forwardData(Object data, String category, boolean useTx) throws BackBeatException {
		// A null payload sends nothing and returns null rather than throwing.
		if (data == null) {
			String warn = "Sorry, I cannot forward a null object";
			log.warning(warn);
			return null;
		}
		Serializable messageObj = null;
		// This is rejected before any JMS connection is opened, so nothing needs closing.
		if (!(data instanceof Serializable)) {
			String err = "Sorry, I cannot forward non-Serializable objects";
			log.log(Level.SEVERE, err);
			throw new BackBeatException(err, new NotSerializableException(data.getClass().getName()));
		} else {
			TopicConnection connection = null;
			TopicSession topicSession = null;
			TopicPublisher publisher = null;
			ObjectMessage forwardedMessage = null;
			Transaction currentTx = null;
			;

			try {
				// check to see if we need to suspend any transactions (we don't
				// if
				// this is a CM, but if this is a UM TX, yes.
				if (useTx == false) {
					try {
						if (tm == null) {
							String err = "TransactionManager is NULL, cannot use it to suspend current transaction, will try to get a new one";
							log.log(Level.SEVERE, err);
							// A fresh lookup, then the same suspension as below.
							getNewTransactionManager();
							if (tm != null && tm.getStatus() != Status.STATUS_NO_TRANSACTION)
								currentTx = tm.suspend();
						} else if (tm.getStatus() == Status.STATUS_NO_TRANSACTION) {
							String warn = "No Transaction to suspend, leaving well enough alone";
							log.log(Level.INFO, warn);

						} else {
							// Suspending keeps this publish out of the caller's transaction, so it
							// is sent even if that transaction later rolls back. The finally block
							// resumes it.
							currentTx = tm.suspend();
						}
					} catch (Throwable noSuspend) {
						String err = noSuspend.getClass().getName() + "indicates unable to suspend current transaction, "
								+ "proceeding with forwarding work anyway.";
						log.log(Level.SEVERE, err);
					}
				}
				// A new connection, session and publisher are made on every call, and all of them
				// are closed in the finally block.
				connection = getConnectionFactory().createTopicConnection();

				// create session that is either TX or not
				int ackType = (useTx) ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE;
				topicSession = connection.createTopicSession(useTx, ackType);
				publisher = topicSession.createPublisher(forwardTopic);
				connection.start();

				messageObj = (Serializable) data;
				forwardedMessage = topicSession.createObjectMessage("What The Heck?");
				forwardedMessage.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				forwardedMessage.setObject(messageObj);
				// The property is set whenever category is non-null, including the empty string
				// the two-argument constructor stores.
				if (category != null)
					forwardedMessage.setStringProperty("MESSAGE_CATEGORY", category);

				publisher.publish(forwardedMessage);
				return data;
			} catch (JMSException je) {
				// The provider detail is often only in the linked exception. The EJBException
				// thrown next carries just the message text, not the cause.
				log.log(Level.SEVERE, "Linked Exception is: " + je.getLinkedException(), je.getLinkedException());
				throw new EJBException("Error in sending etopic: " + je.getMessage());
			} catch (Exception e) {
				log.log(Level.SEVERE, "Error while forwarding data: " + data, e);
				throw new BackBeatException("Error while forwarding data: " + data, e);
			} finally {
				// The closes run publisher, then session, then connection, and only then is the
				// transaction resumed. Every failure in here is swallowed so it cannot replace the
				// return value or the exception from the try block.
				try {
					// Close the forwarding topic; a failed close does not keep the next one from running
					try {
						if (publisher != null)
							publisher.close();
					} catch (Throwable notClosed) {
					}
					try {
						if (topicSession != null)
							topicSession.close();
					} catch (Throwable notClosed) {
					}
					try {
						if (connection != null)
							connection.close();
					} catch (Throwable notClosed) {
					}

					// resume the transaction if there was any to suspend
					try {
						if (currentTx != null && tm != null)
							tm.resume(currentTx);
					} catch (Exception exe) {
					}
				} catch (Throwable finallyOne) {
				}
			}
		}
	}

	/**
	 * On any failure tm keeps its old value and the error is only logged. The context is closed
	 * either way.
	 */
	private void getNewTransactionManager() {
		InitialContext ic = null;
		try {
			ic = new InitialContext();
		} catch (NamingException ne) {
			String err = "getNewTransactionManager is unable to obtain a JNDI context, therefore cannot obtain TXManager";
			log.log(Level.SEVERE, err, ne);
			return;
		}

		try {
			tm = (TransactionManager) ic.lookup(TX_MANAGER_NAME);
		} catch (Throwable t) {
			String err = t.getClass().getName() + " from ic.lookup(" + TX_MANAGER_NAME + ")";
			log.log(Level.SEVERE, err, t);
		} finally {
			if (ic != null) {
				try {
					ic.close();
				} catch (Throwable th) {
				}
			}
		}
	}

}
