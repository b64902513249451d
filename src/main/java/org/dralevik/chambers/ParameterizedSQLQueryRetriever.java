package org.dralevik.chambers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ParameterizedSQLQueryRetriever implements EntityRetriever
{
  private static final Logger log = Logger.getLogger("org.dralevik.chambers");

  public ParameterizedSQLQueryRetriever()
  {

  }

  public void closeResources(InitialContext ic)
  {
    if (ic != null)
    {
      try
      {
        ic.close();
      }
      catch (Throwable t)
      {
        // ignore close failures
      }
    }
  }

  public Object retrieve(Object inParameters) throws RetrieverException
  {
    Map parameters = null;
    boolean replaceParameters = true;

    if (inParameters == null)
    {
      replaceParameters = false;          
    }
    else if (inParameters instanceof Map)
    {
      parameters = (Map)inParameters;
    }
    else
    {
      replaceParameters = false;
    }

    InitialContext ic = null;

    try
    {
      ic = new InitialContext();
    }
    catch (NamingException ne)
    {
      System.out.println("unable to obtain initial context, returning zero SELECTS from deployment descriptor");
      closeResources(ic);
      return null;
    }

    boolean someMore = true;
    int selectCnt = 0;
    Collection allSelects = new ArrayList();

    // read select-0, select-1, ... until a lookup fails
    while (someMore)
    {
      String currSelectName = "java:comp/env/select-" + selectCnt++;

      try
      {
        String currSelect = (String)ic.lookup(currSelectName);

        if (!replaceParameters)
        {
          allSelects.add(currSelect);
        }
        else
        {
          allSelects.add(replaceParameters(currSelect, parameters));
        }
      }
      catch (NamingException ne)
      {
        someMore = false;
      }
    }

    closeResources(ic);

    return (String[])allSelects.toArray(new String[0]);
  }

  // replaces any template keys with the values from parameters and returns
  // the resulting String
  private String replaceParameters(String parameterized, Map parameters) throws RetrieverException
  {
    // find the names they're looking for
    int hashIndex = -1;

    hashIndex = parameterized.indexOf("#");

    while (hashIndex != -1)
    {
      int endHashIndex = parameterized.indexOf("#", hashIndex + 1);

      if (endHashIndex != -1)
      {
        String valToBeReplaced = parameterized.substring(hashIndex + 1, endHashIndex);

        if (valToBeReplaced != null)
        {
          // look up the replacement String in the provided map
          String repStr = (String)parameters.get(valToBeReplaced);
          
          if ((repStr == null) || (repStr.equals("")))
          {
            throw new RetrieverException(":Value not provided for query parameter: " + valToBeReplaced);
          }
          
          // replace it, with each quote doubled so that the value stays one SQL string literal
          parameterized = parameterized.replace("#" + valToBeReplaced + "#", repStr.replace("'", "''"));
        }
      }
      else
      {
        // unmatched '#', nothing more to replace
        break;
      }

      // see if there are any more...
      hashIndex = parameterized.indexOf("#");
    }

    return parameterized;
  }
}
