/*
 * Converts Java primitives to and from fixed-width byte arrays. The default order is big-endian,
 * and a reverse flag flips the bytes to little-endian. Encoders shift each byte out
 * most-significant first. Decoders rebuild the value by OR-ing in each byte as unsigned and
 * shifting left. Float and double go through their IEEE bit patterns on the int and long paths, so
 * a round trip needs the same reverse flag on both sides.
 */
package com.jalbelor.Eds3;

public class Converter {
	//Utils
	public static byte[] toByte(String pValue) {
		try {
			return pValue.getBytes("ASCII");
		} catch (Exception ex) {
			try {
				return pValue.getBytes();
			} catch (Exception ex2) {
				return null;
			}
		}
	};
	//To, no reverse
	public static final byte[] toByte(final int pValue) {
		// Each single-argument overload passes false, so the result is always big-endian.
		return (toByte(pValue, false));
	}; 
	public static final byte[] toByte(final short pValue) {
		return (toByte(pValue, false));
	}; 
	public static final byte[] toByte(final long pValue) {
		return (toByte(pValue, false));
	}; 
	public static final byte[] toByte(final char pValue) {
		return (toByte(pValue, false));
	}; 
	public static final byte[] toByte(final float pValue) {
		return (toByte(pValue, false));
	};
	public static final byte[] toByte(final double pValue) {
		return (toByte(pValue, false));
	};
	
	//To, with reversing option
	public static final byte[] toByte(final int pValue, boolean pReverse) { 
		byte[] b = new byte[4]; 
		for (byte i = 0; i <= 3; i++) {
			// Unsigned shift then narrowing cast keeps the low 8 bits of each step: 0x01020304
			// gives {1,2,3,4}, or {4,3,2,1} with pReverse.
			b[i] = (byte)(pValue >>> ((3-i)*8));
		}; 
		if (pReverse) {
			b = reverse_order(b, 4);
		};
		return b;
	}; 
	public static final byte[] toByte(final short pValue, boolean pReverse) { 
		byte[] b = new byte[2]; 
		for (byte i = 0; i <= 1; i++) {
			b[i] = (byte)(pValue >>> ((1-i)*8));
		}; 
		if (pReverse) {
			b = reverse_order(b, 2);
		};
		return b;
	}; 
	public static final byte[] toByte(final long pValue, boolean pReverse) { 
		byte[] b = new byte[8]; 
		for (byte i = 0; i <= 7; i++) {
			b[i] = (byte)(pValue >>> ((7-i)*8)); 
		}; 
		if (pReverse) {
			b = reverse_order(b, 8);
		};
		return b;
	}; 
	public static final byte[] toByte(final char pValue, boolean pReverse) { 
		byte[] b = new byte[2]; 
		for (byte i = 0; i <= 1; i++) {
			// Char is unsigned 16 bits, so 'A' (0x0041) becomes {0x00, 0x41}.
			b[i] = (byte)(pValue >>> ((1-i)*8)); 
		};
		if (pReverse) {
			b = reverse_order(b, 2);
		};
		return b;
	};		
	public static final byte[] toByte(final float pValue, boolean pReverse) { 
		// Reuses the int encoder on the raw IEEE bits, so the bytes match toInt's layout;
		// floatToIntBits collapses every NaN to one canonical pattern.
		int ibits = Float.floatToIntBits(pValue);
		return toByte(ibits, pReverse);
	};
	public static final byte[] toByte(final double pValue, boolean pReverse) { 
		long lbits = Double.doubleToLongBits(pValue);
		return toByte(lbits, pReverse);
	};

	//	To, no reverse
	public static final int toInt(byte[] pValue) {
		return(toInt(pValue, false));
	}; 
	public static final short toShort(byte[] pValue) {
		return(toShort(pValue, false));
	};
	public static final long toLong(byte[] pValue) {
		return(toLong(pValue, false));
	}; 
	public static final char toChar(byte[] pValue) {
		return(toChar(pValue, false));
	}; 
	public static final float toFloat(byte[] pValue) {
		return(toFloat(pValue, false));
	}; 
	public static final double toDouble(byte[] pValue) {
		return(toDouble(pValue, false));
	};
		
	// 	To, with reversing option
	public static final int toInt(byte[] pValue, boolean pReverse) {
		int ival = 0;
		if (pReverse) { 
			// Only the first 4 bytes are read. A shorter array throws
			// ArrayIndexOutOfBoundsException and extra bytes are ignored. Reversing builds a new
			// array, so the caller's array is left unchanged.
			pValue = reverse_order(pValue, 4);
		};
		int d = 0;
		for (byte i = 0; i <= 3; i++) {
			// Take the byte as unsigned, avoiding sign extension
			if (pValue[i] < 0) {
				// Masking to 7 bits and then setting bit 7 equals b & 0xFF; for byte -1 this gives
				// 127 | 128 = 255.
				d = pValue[i] & 127;
				d |= 128;
			} else {
				d = pValue[i];
			}; 
			ival |= d;
			// The shift is skipped after the last byte so that four bytes fill exactly 32 bits:
			// {1,2,3,4} gives 0x01020304.
			if (i < 3) {
				ival <<= 8;
			};
		}; 
		return(ival);
	}; 
	public static final short toShort(byte[] pValue, boolean pReverse) { 
		if (pReverse) { 
			pValue = reverse_order(pValue, 2);
		};
		short lval = 0;
		short d = 0;
		for (byte i = 0; i <= 1; i++) {
			if (pValue[i] < 0) {
				d = (short)(pValue[i] & 127);
				d |= 128;
			} else {
				d = (short)pValue[i];
			}; 
			lval |= d; 
			if (i < 1) {
				lval <<= 8;
			};
		}; 
		return(lval);
	}; 
	public static final long toLong(byte[] pValue, boolean pReverse) { 
		if (pReverse) { 
			pValue = reverse_order(pValue, 8);
		};
		long lval = 0;
		long d = 0;
		for (byte i = 0; i <= 7; i++) {
			if (pValue[i] < 0) {
				d = pValue[i] & 127;
				d |= 128;
			} else {
				d = pValue[i];
			};
			lval |= d;
			if (i < 7) {
				lval <<= 8;
			};
		};
		return(lval);
	}; 
	public static final char toChar(byte[] pValue, boolean pReverse) { 
		if (pReverse) {
			pValue = reverse_order(pValue, 2);
		};
		char cval = 0;
		// Sign extension of the high byte is harmless because the compound shift narrows to char
		// and drops it. The low byte must be masked, though, or its sign bits would overwrite the
		// high byte: {0x80,0xFF} gives 0xFF80, then 0x8000, then 0x80FF.
		cval |= (char)pValue[0]; 
		cval <<= 8; 
		cval |= (char)(pValue[1] & 0xFF);
		return (cval);
	}; 
	public static final float toFloat(byte[] pValue, boolean pReverse) {
		float fval = 0;
		// Decodes the bytes as an int bit pattern first, so the same length and order rules as
		// toInt apply.
		int ibits = toInt(pValue, pReverse);
		fval = Float.intBitsToFloat(ibits);
		return(fval);
	}; 
	public static final double toDouble(byte[] pValue, boolean pReverse) {
		double dval = 0;
		long lbits = toLong(pValue, pReverse);
		dval = Double.longBitsToDouble(lbits);
		return(dval);
	};
	
	/**
	 * Returns a new array holding the first pLen bytes of the input in reverse order. The byte
	 * loop counter is enough for the 2, 4 and 8 lengths used here.
	 */
	private static final byte[] reverse_order(final byte[] pValue, int pLen) {
		byte[] newBytes = new byte[pLen];
		for (byte i = 0; i <= (pLen - 1); i++) {
			newBytes[i] = pValue[(pLen-1) - i];
		};
		return(newBytes);
	};
};
