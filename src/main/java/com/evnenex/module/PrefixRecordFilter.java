/*
 * Record filter that accepts a record when its leading writeUTF string starts with the given
 * prefix, or, for the prefix "*", whenever that string can be read. A null prefix accepts nothing,
 * and unreadable records are printed and rejected.
 */
package com.evnenex.module;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

public final class PrefixRecordFilter implements RecordFilter
{


    private String prefix = null;


    public PrefixRecordFilter(String prefix)
    {
        this.prefix = prefix;
    }
    
    
    public final boolean matches(byte[] record)
    {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        boolean flag = false;
        if(prefix != null)
        {
            try
            {
                byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // "*" is tested literally, so it cannot act as a prefix for keys that begin with
                // an asterisk.
                String s = dataInputStream.readUTF();
                if(s != null)
                    if(prefix.equals("*"))
                        flag = true;
                    else
                        flag = s.startsWith(prefix);
                dataInputStream.close();
            }
            catch(Exception exception)
            {
                System.err.println(exception);
            }
        }
        return flag;
    }


}
