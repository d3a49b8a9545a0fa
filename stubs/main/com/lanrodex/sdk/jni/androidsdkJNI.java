/*
 * Stand-in for the SWIG JNI glue of the game's native SDK library, which can't be had here.
 * Nothing native is loaded: each new director gets a handle of its own, and each call on the base
 * class gives what the SDK's empty base implementation gives (0, empty bytes, nothing).
 */
package com.lanrodex.sdk.jni;

import java.util.concurrent.atomic.AtomicLong;

public class androidsdkJNI {
  private static final AtomicLong handles = new AtomicLong();

  public static long new_IAndroidTextToSpeech() { return handles.incrementAndGet(); }
  public static void delete_IAndroidTextToSpeech(long cPtr) {}
  /**
   * SWIG glue uses this call to tie the native director to its Java object, so that native calls
   * reach Java overrides. In this stub it does nothing, so nothing ever calls back into a Java
   * subclass.
   */
  public static void IAndroidTextToSpeech_director_connect(IAndroidTextToSpeech self, long cPtr, boolean memOwn, boolean weakGlobal) {}
  public static void IAndroidTextToSpeech_change_ownership(IAndroidTextToSpeech self, long cPtr, boolean takeOrRelease) {}

  public static int IAndroidTextToSpeech_ensureInitialized(long cPtr, IAndroidTextToSpeech self, int timeoutMs) { return 0; }
  public static int IAndroidTextToSpeech_ensureInitializedSwigExplicitIAndroidTextToSpeech(long cPtr, IAndroidTextToSpeech self, int timeoutMs) { return 0; }
  public static int IAndroidTextToSpeech_getVoiceCount(long cPtr, IAndroidTextToSpeech self) { return 0; }
  public static int IAndroidTextToSpeech_getVoiceCountSwigExplicitIAndroidTextToSpeech(long cPtr, IAndroidTextToSpeech self) { return 0; }
  public static byte[] IAndroidTextToSpeech_getVoiceName(long cPtr, IAndroidTextToSpeech self, int index) { return new byte[0]; }
  public static byte[] IAndroidTextToSpeech_getVoiceNameSwigExplicitIAndroidTextToSpeech(long cPtr, IAndroidTextToSpeech self, int index) { return new byte[0]; }
  public static byte[] IAndroidTextToSpeech_getVoiceLanguage(long cPtr, IAndroidTextToSpeech self, int index) { return new byte[0]; }
  public static byte[] IAndroidTextToSpeech_getVoiceLanguageSwigExplicitIAndroidTextToSpeech(long cPtr, IAndroidTextToSpeech self, int index) { return new byte[0]; }
  public static byte[] IAndroidTextToSpeech_synthesizeToWav(long cPtr, IAndroidTextToSpeech self, int voiceIndex, byte[] text, int timeoutMs) { return new byte[0]; }
  public static byte[] IAndroidTextToSpeech_synthesizeToWavSwigExplicitIAndroidTextToSpeech(long cPtr, IAndroidTextToSpeech self, int voiceIndex, byte[] text, int timeoutMs) { return new byte[0]; }
  public static void IAndroidTextToSpeech_cancel(long cPtr, IAndroidTextToSpeech self) {}
  public static void IAndroidTextToSpeech_cancelSwigExplicitIAndroidTextToSpeech(long cPtr, IAndroidTextToSpeech self) {}
  public static void IAndroidTextToSpeech_shutdown(long cPtr, IAndroidTextToSpeech self) {}
  public static void IAndroidTextToSpeech_shutdownSwigExplicitIAndroidTextToSpeech(long cPtr, IAndroidTextToSpeech self) {}
}
