// Stand-in for TensorFlow Lite's Delegate (stubs/, see README).
package org.tensorflow.lite;

public interface Delegate {
}
