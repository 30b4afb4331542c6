/*
 * Issues and checks servlet session ids built from a prefix, a 16-character random hex part, an
 * optional 16-character MD5-based check value over that part plus a secret, and an optional
 * suffix. start() supplies a random secret when none is configured. generateSessionId draws ids
 * under a lock on the set of ids in use, and removeSessionId frees one. isValidSessionId
 * recomputes the check value from fixed offsets in the id, so it relies on the same secret and
 * verify flag that were in force when the id was generated.
 */
package jrun.servlet.session;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import jrun.servlet.ServletEngine;
import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.metadata.AttributeMetaData;
import solberel.kernel.metadata.JRunServerMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;
import solberel.util.Trace;
import solberel.xml.MetaDataException;

public class SessionIdGeneratorService
    extends ServiceAdapter
    implements SessionIdGenerator {

    // attributes as in metadata
    private Set     ids                  = new HashSet();
    /**
     * When false, ids carry no check value and isValidSessionId accepts every id.
     */
    private boolean verifySessionId      = true;
    private String  sessionSecret        = "";
    
    private Random sessionRandom;

    private final int SESSION_ID_LENGTH = 16;
    private final int HASH_LENGTH = 16;
    private final int REP_ID_LENGTH = 4;
    /**
     * 4 + 16 + 16 = 36 characters, the shortest id that isValidSessionId will slice.
     */
    private final int MIN_SESSION_LENGTH = 
        REP_ID_LENGTH + SESSION_ID_LENGTH + HASH_LENGTH;
    private boolean reuseInvalidatedIds = true;

    public void setVerifySessionId( boolean veriSessId ) {
	verifySessionId = veriSessId;
    }

    public void setSessionSecret( String secretId ) {
	sessionSecret = secretId;
    }

    /**
     * Tells whether an invalidated session id may be used again.
     */
    public void setReuseInvalidatedIds( boolean reuse ) {
	reuseInvalidatedIds = reuse;
    }
    
    public void start() throws Exception {
	super.start();
	
	// A null or blank secret is replaced by a random 64-bit value in hex. Ids hashed earlier
	// against the empty default no longer validate after this.
	if (sessionSecret == null || sessionSecret.trim().length()==0) {
	    SecureRandom sr = new SecureRandom();
	    sessionSecret = Long.toHexString(sr.nextLong()); //create sessionSecretID
	}
    }

    private void persistToJRunXML() {
	
	try { //to save in jrun.xml.
		    
	    String serverRootPath = JRun.getServerRootDirectory();
	    File serverInfDir = new File(serverRootPath, "SERVER-INF");
	    File serverDescriptorFile = new File(serverInfDir, "jrun.xml");
	    
	    JRunServerMetaData serverMetaData = 
		new JRunServerMetaData(serverDescriptorFile);
	    ServiceMetaData serviceMetaData = 
		serverMetaData.getServiceByName("ServletEngineService")
		.getServiceByName("SessionIdGeneratorService");

	    AttributeMetaData attribMetaData = 
		serviceMetaData.getAttributeByName("sessionSecret");

	    //If sessionSecret has not previously been created, then create it.
	    if (attribMetaData == null)
		attribMetaData = new AttributeMetaData(serviceMetaData, 
						       "sessionSecret", null, sessionSecret);
	    else //otherwise just set the text for the attribute.
		attribMetaData.setText(sessionSecret);

	    serverMetaData.exportDocument();

	} catch ( MetaDataException mdex ) {
	    Logger logger = LoggerService.createDefaultLogger();
	    if ( logger.isErrorEnabled() )
		logger.logError( RB.getString( this, "SessionIdGeneratorService.ErrorPersisting" ), mdex );
	}
	
    }

    public String generateSessionId() {
	// Prefixes the id with the replication id from the parent ServletEngine and adds no suffix.
	// The cast throws ClassCastException if the parent is another service type.
	return generateSessionId(((ServletEngine)getParentService()).getReplicationIdService().getReplicationId(), null);
    }

    public String generateSessionId( String startsWith, String endsWith ) {
        String newId = null;
	
	// The lock on ids covers both the lazy creation of sessionRandom and the check-then-add, so
	// two threads cannot be handed the same id.
	synchronized (ids) {
	    
            do {
                if (sessionRandom == null)
                    sessionRandom = new SecureRandom();
							
                String id = Long.toHexString(sessionRandom.nextLong());
		
                int idLen = id.length();
                // Long.toHexString drops leading zeros, so the value is padded on the right to 16
                // characters. For example, "a3f" becomes "a3f0000000000000".
                if (idLen < SESSION_ID_LENGTH) 
                    for (int i=idLen;i<SESSION_ID_LENGTH;i++)
                        id = id+'0';
		
                // The loop repeats while this full id is already in ids. The hash part is empty
                // when verification is off.
                newId = 
		    (startsWith==null?"":startsWith)  + id + generateHash(id + sessionSecret) +
                    (endsWith==null?"":endsWith);
                	
            } while( ids.contains(newId) );
            
            ids.add(newId);
	    
        }
			
        return newId;
    }
    
    public void removeSessionId(String id) {
            
        synchronized (ids) {
            // Once removed, the same id may be issued again by generateSessionId.
            ids.remove(id);
        }
            
    }
    
    public SessionIdGenerator getSessionIdGenerator() {
	return (SessionIdGenerator)this;
	
    }


    /**
     * Generates an MD5 Hash for the passed in String.  Returns an empty
     * String if created with verifySessionID = false.
     */
    private String generateHash( String input ) {
        
		// Returning empty here makes generated ids 16 characters shorter, which matches the early
		// return in isValidSessionId.
		if( verifySessionId == false ) {
			return "";
		}
        
		try {
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			md.reset();
			md.update( input.getBytes( "ISO-8859-1" ) );
        
			byte[] digest = md.digest();
			// Convert to a hex format (for cookies)
			StringBuffer hexDigest = new StringBuffer();
        
			for( int i = 0; i < digest.length; i++ ) {
                
				byte b = digest[i];
				hexDigest.append( 
					b > 0? Integer.toHexString( b ) : Integer.toHexString( 0 - b ) );
			}
            
			String encoded = hexDigest.toString();
            
			// The hex string is forced to exactly HASH_LENGTH. A shorter one is right-padded with
			// '0', and a longer one is cut to its first 16 characters.
			int origLen = encoded.length();
			if( origLen < HASH_LENGTH ) {
				for( int i = origLen; i < HASH_LENGTH; i++ ) {
					encoded = encoded + "0";
				}
			} else if( origLen > HASH_LENGTH ) {
				encoded = encoded.substring( 0, HASH_LENGTH );
			}    
        
			return encoded;
		} catch( NoSuchAlgorithmException nsaex ) {
			// On failure the check value is empty, so every id of 36 or more characters then fails
			// validation.
			if( Trace.servlet ) {
				nsaex.printStackTrace();
			}
    
			return "";
		} catch( UnsupportedEncodingException usenex ) {
			if( Trace.servlet ) {
				usenex.printStackTrace();
			}
    
			return "";
		}
    }
    
    
    public boolean isValidSessionId( String sessionId ) {
        
		if( !verifySessionId ) {
			return true;
		}
    
		if( !reuseInvalidatedIds ) {
			//we never re-use invalid ids, so return false here.
			return false;
		}
        
		// The layout read here is characters 0-3 as prefix, 4-19 as the random part and 20-35 as
		// the check value. Anything beyond 36 is ignored, and a null id throws
		// NullPointerException.
		if( sessionId.length() < MIN_SESSION_LENGTH ) {
			return false;
		} else {
			String origId = sessionId.substring( REP_ID_LENGTH, 
			REP_ID_LENGTH + SESSION_ID_LENGTH );
			String origSessHash = sessionId.substring( REP_ID_LENGTH +
			SESSION_ID_LENGTH, REP_ID_LENGTH + SESSION_ID_LENGTH + HASH_LENGTH );

			if( origSessHash.equals( generateHash( origId +
			sessionSecret ) ) ) {
				return true;
			} else {
				return false;
			}
		}  
    }
}
