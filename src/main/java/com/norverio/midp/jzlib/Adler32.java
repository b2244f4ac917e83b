/*
 * Computes the Adler-32 checksum over a range of a chunked byte_array, continuing from a previous
 * checksum: s1 sums the unsigned bytes and s2 sums the running s1 values, both reduced modulo
 * BASE, and the result packs s2 in the high 16 bits and s1 in the low 16.
 */
package com.norverio.midp.jzlib;

import com.norverio.midp.dynarray.byte_array;

import multime.MultiME;

final class Adler32{
  // largest prime smaller than 65536
  private static final int BASE=65521;

  static {
    MultiME.classLoaded("com.norverio.midp.jzlib.Adler32");
  }
  
  long update(long adler, byte_array buf, int off, int len) {
	if (buf == null) {
      // A null buffer returns 1, the Adler-32 starting value (s1 is 1, s2 is 0).
      return 1L;
    }

    long s1 = adler&0xffff;
    long s2 = (adler >> 16)&0xffff;
    int k;

    while(len > 0) {
      // at most 5552 bytes are summed before reducing modulo BASE
      k=len < 5552 ? len : 5552;
      len-=k;
      // Sixteen bytes per pass are unrolled; the do-while below handles the remaining 0 to 15.
      while(k >= 16){
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	s1+=buf.getByte(off++)&0xff; s2+=s1;
	k-=16;
      }
      if(k != 0){
	do {
	  s1+=buf.getByte(off++)&0xff; s2+=s1;
	}
	while(--k != 0);
      }
      s1%=BASE;
      s2%=BASE;
    }
    return((s2<<16)|s1);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("com.norverio.midp.jzlib.Adler32");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
