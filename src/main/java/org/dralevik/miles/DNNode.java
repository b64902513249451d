package org.dralevik.miles;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Dimensional node class, subclasses {@link Pair Pair}.
 * <p>When both members are Strings and the LHS ends in one of
 * the roll-up symbols *, +, /, &lt; or &gt;, the node is marked as a
 * roll-up node: the terminal symbol is stripped from the LHS, the
 * original LHS is kept, and the symbols *, + and / select the
 * aggregation function (SUM, ACCUMULATE, AVERAGE).
 * <p>Roll-up attributes like 'week' and 'month' can be expanded
 * into a |-delimited list of MM/dd/yyyy day values, see
 * {@link #expandWeek expandWeek} and {@link #expandMonth expandMonth}.
 */
@SuppressWarnings("serial")
public class DNNode<Left extends Serializable, Right extends Serializable>
extends Pair<Left, Right>
implements Serializable, Cloneable
{
   /** Logger for this class */
   private static final Logger log = Logger.getLogger("org.dralevik.miles");

   public static enum AggregationFunction
   {
      /** Selected by a terminal '*' */
      SUM( "*", "sum", true ),
      /** Selected by a terminal '+' */
      ACCUMULATE( "+", "accumulate", true ),
      /** Selected by a terminal '/' */
      AVERAGE( "/", "average", true );

      /** The terminal character that selects this function */
      private String functionSymbol = null;
      /** The function that implements this context */
      private Method functionImpl = null;
      /** Whether this function is applied recursively */
      private boolean applyRecursively = false;

      /** Primitive install routine
       * @param symbol
       * @param functionImplName
       * @param inApplyRecursively
       */
      private AggregationFunction( String symbol, String functionImplName, boolean inApplyRecursively )
      {
         Class rangeClass = Range.class;
         /* Look up the no-argument function implementation
          * within the Range class
          */
         try
         {
            // A null parameter array asks for the public no-argument method, so Range.sum,
            // Range.accumulate and Range.average must keep that signature. A failure here aborts
            // initialization of the enum.
            functionImpl = rangeClass.getMethod( functionImplName, (Class[])null );
         }
         catch ( SecurityException ex )
         {
            String fatal = "Internal Error --SecurityException when fetching 'Range."+functionImplName+"'";
            log.log( Level.SEVERE, fatal, ex );
            throw new IllegalStateException( fatal, ex );
         }
         catch ( NoSuchMethodException ex )
         {
            String fatal = "Internal Error -- unable to find method 'Range."+functionImplName+"'";
            log.log( Level.SEVERE, fatal, ex );
            throw new IllegalStateException( fatal, ex );
         }
         functionSymbol = symbol;
         applyRecursively = inApplyRecursively;
      }

      public boolean isAppliedRecursively()
      {
         return applyRecursively;
      }
      /** All of the function symbols must be unique:  This is
       * the set of terminal characters that indicate the intended
       * aggregation function, in the order of the enum constants
       */
      static private String functionSymbolSet = "*+/";

      /** Given a LHS token, extract the terminal character from
       * it, and see if that character is drawn from the
       * set of function symbols
       * @param LHS
       * @return the matching function, or null if there is none
       */
      public static AggregationFunction lookup( String LHS )
      {
         if ( null == LHS )
         {
            return null;
         }
         /*
          * The function symbol will be the last character in
          * the LHS token.
          */
         String symbol = LHS.substring( LHS.length()-1 );
         /* If the symbol we find at the end is within the set
          * of "terminal function characters", return that 'term',
          * otherwise return null.
          */
         int idx = functionSymbolSet.indexOf( symbol );
         // Indexing values() with the position in functionSymbolSet only works while that string
         // lists the symbols in the same order as the enum constants; reordering either one
         // silently maps a symbol to the wrong function.
         return (idx >= 0)
                  ? values()[idx]
                  : null;
      }
      public Method getAggregationFunctionImpl()
      {
         return functionImpl;
      }
   }

   /** Marks whether the LHS was a roll-up token
    * @param inLhsRollup
    */
   public void setLhsIsRollup( boolean inLhsRollup )
   {
      this.lhsIsRollup = inLhsRollup;
   }

   /** In case of a roll-up node, this is one of #SUM, #ACCUMULATE
    * or #AVERAGE, depending on the terminal character of the
    * original specifier
    */
   private AggregationFunction aggregationFunctionType = null;


   public void setAggregationFunctionType( AggregationFunction inAggregationFunctionType )
   {
      aggregationFunctionType = inAggregationFunctionType;
   }
   public AggregationFunction getAggregationFunctionType()
   {
      return aggregationFunctionType;
   }

   /** Whether the LHS given at construction was a roll-up token */
   private boolean lhsIsRollup = false;

   /** Private default constructor */
   private DNNode()
   {
   }
   /**
    * 
    * @param inLHS
    * @param inRHS
    */
   public DNNode( Left inLHS, Right inRHS )
   {
      super( inLHS, inRHS );
      // Only String/String pairs are examined; any other member types leave the roll-up flag false
      // and originalLHS null.
      if ( (inLHS instanceof String) && (inRHS instanceof String) )
      {
         String lhsString = (String) inLHS;

         // A token ending in '<' or '>' is still marked as roll-up, but its aggregation function
         // type stays null, so callers must not assume a roll-up node has one.
         if ( isRollupToken( lhsString ) )
         {
            /* Infer aggregation function */
            setAggregationFunctionType(AggregationFunction.lookup( lhsString ) );
            setLhsIsRollup( true );
            setOriginalLHS( lhsString );
            /* strip terminal symbol */
            lhsString = lhsString.substring(0,lhsString.length()-1);
            // This writes the inherited LHS member directly, so "week*" ends up with LHS "week"
            // while originalLHS keeps "week*".
            LHS = (Left) lhsString;
         }
      }
   }

   /** The LHS as given at construction, before its terminal
    * roll-up symbol was stripped.
    */
   private String originalLHS = null;
   private String originalRHS = null;

   public String getOriginalLHS()
   {
      return originalLHS;
   }

   public String getOriginalRHS()
   {
      return originalRHS;
   }

   public void setOriginalRHS( String newValue )
   {
      originalRHS = newValue;
   }

   public void setOriginalLHS( String originalLHS )
   {
      this.originalLHS = originalLHS;
   }
   /**
    * @return whether the original LHS
    * at construction time was a roll-up token
    */
   public boolean isLhsRollup()
   {
      return lhsIsRollup;
   }

   /** Return TRUE if the String-valued LHS ends with
    * one of:
    * *,+,/,<,>
    * indicating some roll-up feature:
    * <ul>
    * <li>* apply 'sum()'</li>
    * <li>+ apply 'accumulate()'</li>
    * <li>/ apply 'average()'</li>
    * </ul>
    * @param subject
    * @return whether the LHS member is a rollup token
    */
   private static boolean isRollupToken( String subject )
   {
      if ( null == subject )
      {
         return false;
      }
      if ( !(subject instanceof String ) )
      {
         return false;
      }
      if ( subject.endsWith("*") || subject.endsWith("+") || subject.endsWith("/")
      || subject.endsWith(">") || subject.endsWith("<"))
      {
         return true;
      }
      return false;
   }

   /** Roll-up attribute names, mapped to the finer attribute
    * they translate into
    */
   private static Map<String,String> rollupTokens = new HashMap<String,String>();
   static
   {
      rollupTokens.put( "week", "day" );
      rollupTokens.put( "month", "day" );
   }

   /** (private)key = original LHS, value = the expander method
    */
   private static Map<String,Method> rollupTokenExpanders = new HashMap<String,Method>();
   static
   {
      Class ownClass = null;
      try
      {
         // Any failure in this block escapes class initialization, so the class cannot be used at
         // all.
         ownClass = Class.forName( "org.dralevik.miles.DNNode" );
      }
      catch ( ClassNotFoundException CNFE )
      {
         String fatal = "Fatal Exception, I cannot find my own class (org.dralevik.miles.DNNode)";
         throw new IllegalStateException( fatal );
      }
      // find the corresponding expander methods
      Method expander = null;
      // getMethod finds only public methods, so each expander must stay public, static and take
      // exactly one String.
      Class[] args = {String.class};
      try
      {
         expander = ownClass.getMethod( "expandWeek", args );
         rollupTokenExpanders.put( "week", expander );
         expander = ownClass.getMethod( "expandMonth", args );
         rollupTokenExpanders.put( "month", expander );
      }
      catch ( NoSuchMethodException nsme )
      {
         String fatal = "NoSuchMethodException:  " + nsme;
         throw new IllegalStateException( fatal );
      }
   }

   /** Given an attribute, return a RHS diminuance of it.
    * So, &quot;week&quot; returns &quot;day&quot; etc.
    * @param token
    * @return the translated 'smaller term in the same domain'
    * name of a dimension attribute, or the token itself
    */
   public static String translateRollupToken( String token )
   {
      // A token with no mapping, including null, comes back as the token itself.
      String rollUpToken = rollupTokens.get( token );
      if ( null == rollUpToken )
      {
         return token;
      }
      return rollUpToken;
   }
   /** Expand the given RHS with the expander registered for
    * the LHS, or return it unchanged if there is none
    * @param inRHS
    * @return the expanded RHS
    */
   public String expandRollupToken( String inRHS )
   {
      Method expander = rollupTokenExpanders.get( LHS );
      if ( null != expander )
      {
         try
         {
            // The null target works only because the registered expanders are static; their result
            // is cast to String.
            return (String)expander.invoke( null, inRHS );
         }
         /* This is an underlying method exception bubbling
          * up through 'invoke'
          */
         catch ( InvocationTargetException ex )
         {
            String err = "InvocationTargetException from method '" + expander.getName();
            // The cause is unwrapped so that the log and the rethrown exception show the
            // expander's own failure, such as a date parse error, rather than the reflection
            // wrapper.
            Throwable orig = ex.getCause();
            log.log( Level.SEVERE, err, orig );
            throw new IllegalStateException( err, orig );
         }
         catch ( IllegalArgumentException orig )
         {
            String err = "IllegalArgumentException from method '" + expander.getName();
            log.log( Level.SEVERE, err, orig );
            throw new IllegalStateException( err, orig );
         }
         catch ( IllegalAccessException orig )
         {
            String err = "IllegalAccessException from method '" + expander.getName();
            log.log( Level.SEVERE, err, orig );
            throw new IllegalStateException( err, orig );
         }
      }
      // With no expander registered for the LHS, the RHS is returned unchanged.
      return inRHS;
   }
   /**
    * Expand a starting day in MM/dd/yyyy format into
    * that day and the six following days.
    *
    * @param baseWeek
    * @return the |-delimited days of the week
    */
   public static synchronized String expandWeek( String baseWeek )
   {
      Date newDate = null;
      // The formatter parses leniently by default, so an out-of-range month such as "13/01/2007"
      // rolls over to 01/01/2008 instead of failing. Text after a valid date is ignored.
      DateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy" );
      try
      {
         newDate = formatter.parse( baseWeek );
      }
      catch ( ParseException ex )
      {
         throw new IllegalStateException( "ParseException", ex );
      }

      Calendar cal = new GregorianCalendar();
      cal.setTime( newDate );
      StringBuffer answer = new StringBuffer();
      // Seven days give six separators: "07/30/2007" yields
      // "07/30/2007|07/31/2007|08/01/2007|...|08/05/2007", since adding days carries across the
      // month end.
      for ( int idx = 0; idx < 7; idx++ )
      {
         newDate = cal.getTime();
         String newDateStr = formatter.format( newDate );
         answer.append( newDateStr );
         /* The seventh one, i.e. End-of-week marker,
          * gets no trailing |
          */
         if ( idx <= 5 )
         {
            answer.append( '|' );
         }
         cal.add( Calendar.DAY_OF_MONTH, 1 );
      }
      return answer.toString();
   }

   /** From a month like '07/2007'
    * return a |-delimited enumeration of all the 'day' nodes
    * within that month
    * @param monthAndYear
    * @return the days within the indicated month
    */
   public static synchronized String expandMonth( String monthAndYear )
   {
      /*
       * Convert 'month', '/', 'year' into MM/01/yyyy for the parse.
       */
      StringTokenizer lex = new StringTokenizer( monthAndYear, "/" );
      if ( !lex.hasMoreTokens() )
      {
         throw new IllegalStateException( "Syntax error on month designation '"+monthAndYear +"'" );
      }
      // Only the first two tokens are used: "07/2007/x" reads as July 2007. An input with fewer
      // than two tokens, such as "" or "07", is rejected.
      String monthPart = lex.nextToken();
      if ( !lex.hasMoreTokens() )
      {
         throw new IllegalStateException( "Syntax error on month designation '"+monthAndYear +"'" );
      }
      String yearPart = lex.nextToken();
      
      String baseMonth = monthPart + "/01/" + yearPart;
      
      Date newDate = null;
      DateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy" );
      try
      {
         newDate = formatter.parse( baseMonth );
      }
      catch ( ParseException ex )
      {
         throw new IllegalStateException( "ParseException", ex );
      }

      Calendar cal = new GregorianCalendar();
      cal.setTime( newDate );
      /* Determine number of days in month */
      int lastDay = cal.getActualMaximum( Calendar.DAY_OF_MONTH );

      StringBuffer answer = new StringBuffer();
      // There is one entry per day and a separator after all but the last, so a 31-day month
      // yields 31 dates and 30 bars.
      for ( int idx = 1; idx <= lastDay; idx++ )
      {
         newDate = cal.getTime();
         String newDateStr = formatter.format( newDate );
         answer.append( newDateStr );
         /* The last one , in this case last day of month,
          * gets no trailing |
          */
         if ( idx <= lastDay-1 )
         {
            answer.append( '|' );
         }
         cal.add( Calendar.DAY_OF_MONTH, 1 );
      }
      return answer.toString();
   }
   /** Copy of this node, including both members and
    * the roll-up properties
    */
   @Override
   public Object clone()
   {
      // The private constructor skips the roll-up parsing, so every roll-up property is copied
      // explicitly instead of being derived again.
      DNNode cloned = new DNNode();
      cloned.setOriginalLHS( getOriginalLHS() );
      cloned.setLhsIsRollup( isLhsRollup() );
      cloned.setOriginalRHS( getOriginalRHS() );
      cloned.setAggregationFunctionType( getAggregationFunctionType() );
      // Both members are shared with the original, not copied.
      cloned.LHS = LHS;
      cloned.RHS = RHS;
      return cloned;
   }
}
