package org.dralevik.backbeat.supplier;

import java.io.File;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.rmi.PortableRemoteObject;

/**
 * Example client: boots an embedded EJB container with this module (target/classes), obtains
 * SessionSupplier through its remote home and prints what acquireInformation answers for the
 * first argument.
 */
public class SessionSupplierClient
{
	/**
	 * The embedded container's settings for this module: only the given modules are deployed, and
	 * JMS runs on a broker inside this JVM.
	 */
	public static Properties hostProperties(Object inModules)
	{
		Properties props = new Properties();
		props.put(EJBContainer.MODULES, inModules);
		props.put("openejb.deployments.classpath", "false");
		// AsynchSupplier listens on a queue and EntityFactory sends to one: the broker runs inside
		// this JVM.
		props.put("JmsRA", "new://Resource?type=ActiveMQResourceAdapter");
		props.put("JmsRA.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
		props.put("JmsRA.ServerUrl", "vm://localhost");
		props.put("MdbContainer", "new://Container?type=MESSAGE");
		props.put("MdbContainer.ResourceAdapter", "JmsRA");
		props.put("QueueFactory", "new://Resource?type=javax.jms.QueueConnectionFactory");
		props.put("QueueFactory.ResourceAdapter", "JmsRA");
		return props;
	}

	public static void main(String[] args) throws Exception
	{
		EJBContainer container = EJBContainer.createEJBContainer(hostProperties(new File("target/classes")));
		try
		{
			Object ref = container.getContext().lookup(
				"java:global/dralevik/SessionSupplier!org.dralevik.backbeat.supplier.SessionSupplierHome");
			SessionSupplierHome home =
				(SessionSupplierHome) PortableRemoteObject.narrow(ref, SessionSupplierHome.class);
			String request = (args.length > 0) ? args[0] : "This is a test";
			System.out.println("The answer is " + home.create().acquireInformation(request));
		}
		finally
		{
			container.close();
		}
	}
}
