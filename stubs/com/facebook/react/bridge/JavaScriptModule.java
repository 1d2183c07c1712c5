// Stand-in for React Native's JavaScriptModule marker (stubs/, see README).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
