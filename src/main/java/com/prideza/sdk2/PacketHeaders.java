/*
 * Builds fixed 11-byte packets that carry an IPv4 address: a constant five-byte prefix, the letter
 * I, a variant letter chosen by the method (P, F or E), then the four address octets. The three
 * builders differ only in that variant letter.
 */
package com.prideza.sdk2;

import java.nio.charset.Charset;

public class PacketHeaders {
    public static final Charset ASCII = Charset.forName("ascii");

    static {
        "B[]G".getBytes(ASCII);
    }

    public static byte[] buildHeaderP(String ip)
    {
        int[] octets = null;
        String[] array = null;
        int[] intarray = null;

        byte[] value = null;


        // The split uses a literal dot; the address needs at least four numeric parts or parseInt
        // or the octets index throws, and any parts beyond four are ignored.
        array = ip.split("[.]");
        intarray = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            intarray[i] = Integer.parseInt(array[i]);
        }
        octets = intarray;

        value = new byte[]{0x1F, 0x1B, 0x1F, (byte)0x91, 0x00,'I','P',(byte)octets[0],(byte)octets[1],(byte)octets[2], (byte)octets[3]};

        return value;
    }

    public static byte[] buildHeaderF(String ip)
    {
        int[] octets = null;
        String[] array = null;
        int[] intarray = null;

        byte[] value = null;


        array = ip.split("[.]");
        intarray = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            intarray[i] = Integer.parseInt(array[i]);
        }
        octets = intarray;

        value = new byte[]{0x1F, 0x1B, 0x1F, (byte)0x91, 0x00,'I','F',(byte)octets[0],(byte)octets[1],(byte)octets[2], (byte)octets[3]};

        return value;
    }

    public static byte[] buildHeaderE(String ip)
    {
        int[] octets = null;
        String[] array = null;
        int[] intarray = null;

        byte[] value = null;


        array = ip.split("[.]");
        intarray = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            intarray[i] = Integer.parseInt(array[i]);
        }
        octets = intarray;

        value = new byte[]{0x1F, 0x1B, 0x1F, (byte)0x91, 0x00,'I','E',(byte)octets[0],(byte)octets[1],(byte)octets[2], (byte)octets[3]};

        return value;
    }




}
