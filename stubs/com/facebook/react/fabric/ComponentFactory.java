// Stand-in for React Native's Fabric ComponentFactory (stubs/, see README); Fabric is off.
package com.facebook.react.fabric;

public class ComponentFactory {
}
