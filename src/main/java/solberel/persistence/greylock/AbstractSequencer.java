package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import solberel.util.StringUtils;

/**
 * Provides access to mutually exclusive blocks of Identifiers (object IDs).
 * The Sequencer interface is used to connect to a specific datasource
 * and return user specified blocks of mutually exclusive IDs
 */
public abstract class AbstractSequencer implements Sequencer, Const
{
  //identifier
  String _name  = new String();
  String _sql;
  //local block counters
  long _start;
  // Increment by ...
  int    _incr;
  // Max value (IDGenerator.increment)
  long _maxVal;
  /**
   * Defaults to true when the three-argument constructor is used.
   */
  boolean _bigint = true;
  //Datasource to use (MUST be specified)
  DataSource _datasource;

  /**
   * Creates a new AbstractSequencer.
   * @param name Identifier used to refer to an internal counter
   * @param ds datasource to use
   * @param increment block size
   * @exception Exception general error
   */
  public AbstractSequencer ( String name, DataSource ds, int increment )
  throws Exception
  {
      _datasource = ds;
      setVars( name, increment );
  }

  /**
   * Create an AbstractSequencer.
   * @param name Identifier used to refer to an internal counter
   * @param ds datasource to use
   * @param increment block size
   * @param bigint is jrun_id.increment column long 64 or long 32
   * @exception Exception general error
   */
  public AbstractSequencer ( String name, DataSource ds, int increment, boolean bigint )
  throws Exception
  {
      _datasource = ds;
      _bigint = bigint;
      setVars( name, increment );
  }

  /**
   * Sets the identifier and block size and initializes the block.
   * @param name Identifier used to refer to an internal counter
   * @param increment block size
   * @exception Exception general error
   */
  public void setVars( String name, int increment )
  throws Exception
  {
      _incr = increment;
      _name = name;
      init( increment );
  }

  protected void setStart(long l) {
    _start = l;
  }

  protected void setMax(long l) {
    _maxVal = l;
  }

  public void setVars( String name, int increment, Connection con )
  throws Exception
  {
      _incr = increment;
      _name = name;
      init( increment, con );
  }

  /**
   * Initializes an AbstractSequencer with a connection from the
   * datasource, retrying once if the first attempt fails.
   * @param incr block size
   * @exception Exception
   */
  public void init( int incr )
    throws Exception
  {
    Connection con = null;

    try 
    {
        // One connection serves both attempts; a DBSequencerException on the first try, such as
        // another sequencer inserting the same block end, triggers a single retry that reads the
        // new maximum.
        con = _datasource.getConnection();
       try {
         init( incr, con );
       } catch (DBSequencerException e) {
         init( incr, con );
       }
    }
    finally
    {
       if ( con != null )
         DBUtils.close(con);
    }
  }

  protected synchronized void init( int incr, Connection con )
    throws DBSequencerException, SQLException {

    long beginVal = 1;
    long endVal = 1;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
     /*
      Build the statements
     */
      String selectMax = "SELECT MAX( " +
        StringUtils.surroundWithQuotes("increment") + " ) " +
        " FROM " + StringUtils.surroundWithQuotes("jrun_id");
      String insertNew = "INSERT INTO " +
        StringUtils.surroundWithQuotes("jrun_id") +
        " VALUES (?) ";
     /*
      First get current value
     */
      stmt = con.prepareStatement( selectMax );
      rs = stmt.executeQuery();

      if ( rs.next()) {
        // Reads as long when _bigint is set, otherwise as int.
        beginVal = _bigint ? rs.getLong( 1 ) : rs.getInt( 1 );
      }
      
      // An empty jrun_id gives MAX of NULL, which the getter returns as 0; IDs then start at 1.
      if (beginVal == 0)
        beginVal = 1;
      
      rs.close();
      stmt.close();
     /*
      Now set new max
     */
      endVal = beginVal + incr;

      stmt = con.prepareStatement( insertNew );
      if ( _bigint )
        stmt.setLong( 1, endVal );
      else
        stmt.setInt( 1, (int) endVal );
      // Inserting the new end reserves the block; the unique index on increment rejects a second
      // sequencer that read the same maximum.
      stmt.executeUpdate();
     /*
      Setup local block counters
     */
      _start = beginVal;
      _maxVal = endVal;
    }
    catch ( SQLException sqle )
    {
      sqle.printStackTrace();
      throw new DBSequencerException( sqle );
    }
    finally
    {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }
  }

  /**
   * Returns the next ID.  If the block is used up,
   * a new block is fetched first.
   * @return long the next ID in block
   * @exception Exception
   */
  public synchronized long getNext() throws Exception
  {
      // _maxVal is exclusive, so the block's last ID is _maxVal - 1.
      if ( _start < _maxVal )
      {
          return _start++;
      }

      // Fetch a new block and recurse; with incr of 0 or less each block is empty and this
      // recursion never stops.
      init(_incr);
      return getNext();
  }

  /**
   * Always returns true.
   */
  public boolean empty()
  {
    return true;
  }

  /**
   * Returns the sequencer's identifier.
   * @return _name identifier
   */
  public String getName()
  {
    return _name;
  }

}
