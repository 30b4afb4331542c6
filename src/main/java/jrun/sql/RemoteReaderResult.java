/*
 * Carries a char array across Java serialization: writeExternal writes the whole array as one
 * object and readExternal reads it back, which needs the public no-argument constructor.
 */
package jrun.sql;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RemoteReaderResult implements Externalizable {
    
    private char [] buf;

    public RemoteReaderResult( ){    }

    public RemoteReaderResult( char[] chars) {
	buf = chars;
    }
   public char[] getBuf() {
         return buf;
   }
    public void setBuf(char[] buf) {
        this.buf = buf;
    }
    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeObject(buf);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	buf  = (char[]) in.readObject();
    }

}
