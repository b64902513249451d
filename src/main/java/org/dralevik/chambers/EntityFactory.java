/*
 * Remote EJB view through which clients convert XML strings into serializable entities and check
 * that the bean answers; each method may throw RemoteException.
 */
package org.dralevik.chambers;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The remote interface of EntityFactoryBean: XML to entities.
 */
public interface EntityFactory extends EJBObject {

    public Serializable convertToFullEntity(String inXMLString) throws EntityException, RemoteException;

    public Serializable convertToEntity(String inXMLString) throws EntityException, RemoteException;

    public boolean ping() throws RemoteException;
}
