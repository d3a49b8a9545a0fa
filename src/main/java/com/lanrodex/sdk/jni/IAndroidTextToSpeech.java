/*
 * Wraps a native text-to-speech object, held as a raw pointer, and forwards every call to the
 * androidsdkJNI native bindings. The public constructor creates the native object, owns it, and
 * registers this Java object as its director so that native code can call into Java subclasses.
 * The ownership flag decides whether delete frees the native object. After delete the pointer is
 * zero, so the native object is released at most once.
 */
package com.lanrodex.sdk.jni;

public class IAndroidTextToSpeech {
  /**
   * Address of the native object; zero means none is attached or it has already been released.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object on delete.
   */
  protected transient boolean swigCMemOwn;

  protected IAndroidTextToSpeech(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Null maps to pointer 0 so native code receives a null handle.
   */
  protected static long getCPtr(IAndroidTextToSpeech obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, so delete from finalize and an explicit call cannot both free the same pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        androidsdkJNI.delete_IAndroidTextToSpeech(swigCPtr);
      }
      // Cleared even when not owned, which detaches the wrapper without freeing memory it does not
      // own.
      swigCPtr = 0;
    }
  }

  /**
   * Clearing ownership first makes the delete below only drop the pointer, not free it.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    androidsdkJNI.IAndroidTextToSpeech_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    androidsdkJNI.IAndroidTextToSpeech_change_ownership(this, swigCPtr, true);
  }

  public IAndroidTextToSpeech() {
    this(androidsdkJNI.new_IAndroidTextToSpeech(), true);
    // Connects only after the pointer field has been set by the delegated constructor.
    androidsdkJNI.IAndroidTextToSpeech_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public int ensureInitialized(int timeoutMs) {
    // In the base class this calls the native virtual dispatch; a subclass gets the explicit base
    // version, so a subclass calling super does not loop back into its own override.
    return (getClass() == IAndroidTextToSpeech.class) ? androidsdkJNI.IAndroidTextToSpeech_ensureInitialized(swigCPtr, this, timeoutMs) : androidsdkJNI.IAndroidTextToSpeech_ensureInitializedSwigExplicitIAndroidTextToSpeech(swigCPtr, this, timeoutMs);
  }

  public int getVoiceCount() {
    return (getClass() == IAndroidTextToSpeech.class) ? androidsdkJNI.IAndroidTextToSpeech_getVoiceCount(swigCPtr, this) : androidsdkJNI.IAndroidTextToSpeech_getVoiceCountSwigExplicitIAndroidTextToSpeech(swigCPtr, this);
  }

  public byte[] getVoiceName(int index) {
    return (getClass() == IAndroidTextToSpeech.class) ? androidsdkJNI.IAndroidTextToSpeech_getVoiceName(swigCPtr, this, index) : androidsdkJNI.IAndroidTextToSpeech_getVoiceNameSwigExplicitIAndroidTextToSpeech(swigCPtr, this, index);
  }

  public byte[] getVoiceLanguage(int index) {
    return (getClass() == IAndroidTextToSpeech.class) ? androidsdkJNI.IAndroidTextToSpeech_getVoiceLanguage(swigCPtr, this, index) : androidsdkJNI.IAndroidTextToSpeech_getVoiceLanguageSwigExplicitIAndroidTextToSpeech(swigCPtr, this, index);
  }

  public byte[] synthesizeToWav(int voiceIndex, byte[] text, int timeoutMs) {
    return (getClass() == IAndroidTextToSpeech.class) ? androidsdkJNI.IAndroidTextToSpeech_synthesizeToWav(swigCPtr, this, voiceIndex, text, timeoutMs) : androidsdkJNI.IAndroidTextToSpeech_synthesizeToWavSwigExplicitIAndroidTextToSpeech(swigCPtr, this, voiceIndex, text, timeoutMs);
  }

  public void cancel() {
    if (getClass() == IAndroidTextToSpeech.class) androidsdkJNI.IAndroidTextToSpeech_cancel(swigCPtr, this); else androidsdkJNI.IAndroidTextToSpeech_cancelSwigExplicitIAndroidTextToSpeech(swigCPtr, this);
  }

  public void shutdown() {
    if (getClass() == IAndroidTextToSpeech.class) androidsdkJNI.IAndroidTextToSpeech_shutdown(swigCPtr, this); else androidsdkJNI.IAndroidTextToSpeech_shutdownSwigExplicitIAndroidTextToSpeech(swigCPtr, this);
  }

}
