package cfca.sadk.lib.crypto.jni;

import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

/**
 * Stand-in for the native crypto library session (device JNI_LIB), which can't be had here:
 * the same operations, done in Java by the Java session.
 */
public class JNISoftLib extends BCSoftLib
{
}
