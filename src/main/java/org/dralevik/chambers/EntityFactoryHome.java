package org.dralevik.chambers;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The remote home of EntityFactoryBean; create takes the path of the blueprints file.
 */
public interface EntityFactoryHome extends EJBHome {

    public EntityFactory create(String inBlueprintsURL) throws CreateException, RemoteException;
}
