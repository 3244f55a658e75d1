/*
 * Computes the MD5 digest of a file's contents and returns it as 32 lowercase hex characters, or
 * null if the file can't be opened or read.
 */
package com.landara;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SetHash 
{
	static char [] hexdigits={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	
	public static  String SetMd5(File filehex) 
	{
		InputStream is =null;
		
		try {
			byte[] buffer=new byte[2048];
			int len=0;
			
			MessageDigest md=MessageDigest.getInstance("MD5");
			
			is=new FileInputStream(filehex);
			
			// Reads in 2048-byte chunks, so the whole file is never held in memory; finally closes
			// the stream on every path.
			while((len=is.read(buffer))!=-1)
			{
				md.update(buffer, 0, len);
			}
			byte[] bytes=md.digest();
			return byteToHexString(bytes);

		}catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();

			return null;
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}finally
		{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		
	}
	private static  String byteToHexString(byte[] bytes) 
	{
        // Sized for exactly 16 input bytes, the length of an MD5 digest.
        char[] chars = new char[32];
        int pos=0;
        for (int i = 0; i < 16; i++) 
        {
            byte b = bytes[i];
            // b is sign-extended to int before >>>, so & 0xf keeps only the high nibble. Byte 0xAB
            // gives 0x0FFFFFFA & 0xf = 0xA, which is 'a', and then 0xB, which is 'b'.
            chars[pos++] = hexdigits[b >>> 4 & 0xf];
            chars[pos++] = hexdigits[b & 0xf];
        }
        return new String(chars);
    }
}
