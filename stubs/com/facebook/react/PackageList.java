// Stand-in for React Native autolinking's generated PackageList (stubs/, see README): the one
// autolinked npm package, react-native-keyevent.
package com.facebook.react;

import com.github.kevinejohn.keyevent.KeyEventPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(new KeyEventPackage()));
    }
}
