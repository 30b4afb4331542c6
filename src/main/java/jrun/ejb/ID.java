/*
 * Builds identifiers from a process id shared by every instance in the class loader and a
 * per-object id mixing the clock with a random long. Equality needs both parts to match.
 */
package jrun.ejb;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Random;

public final class ID  implements java.io.Serializable {

    private static final long serialVersionUID = -5525885945262143135L;
    private static transient Random generator = new Random();
    private static transient long theProcessId = 0L;    
    private final long  objectId;
    public final long processId;
        
    public ID() {
        synchronized(ID.class) {
            // Computed once, under the class lock, with the host hash in the upper 32 bits and the
            // low 32 bits of the time below. For example, hash 0xABCD and time bits 0x12345678
            // give 0x0000ABCD12345678. If the host lookup fails, the upper half stays zero.
            if( theProcessId == 0L ) {
             long theHostId = 0L;
             try{
                theHostId = (java.net.InetAddress.getLocalHost()).hashCode();
             }catch(Exception e){
             }
            theProcessId = (theHostId<<32) | (System.currentTimeMillis()&0xFFFFFFFFL);                 
             }        
        objectId = (System.currentTimeMillis())^(generator.nextLong());
        }
        processId = theProcessId;
    }


    public boolean equals(Object obj) {

    	if(this == obj) return true;
    	
    	if (obj instanceof ID){
    		ID target = (ID)obj;
	        return (objectId == target.objectId && processId == target.processId);
    	}else
    		return false;
    	
    }

    public int hashCode() {
        // The same XOR as toLong, cut to its low 32 bits; equal IDs share both fields, so they
        // hash alike.
        return (int) (objectId^processId);
    }

    public String toString()  {
    	return "ID(objectId:" + objectId + ", processId:" + processId + ")";
    }
    
    public long toLong()  {
    	return (objectId^processId);
    }
}
