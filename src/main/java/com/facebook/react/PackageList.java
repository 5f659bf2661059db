package com.facebook.react;

import com.cytezo.CyteZoPackage;
import com.facebook.react.shell.MainReactPackage;
import com.lanbetor.LanbetorPackage;
import com.wix.reactnativenotifications.RNNotificationsPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The list of React Native packages that React Native's Gradle plugin generates in an app build
 * (autolinking), written by hand here: React Native's own MainReactPackage first, then the
 * project's packages (com.lanbetor, com.cytezo) and wix react-native-notifications' package.
 * MainApplication adds ChatPackage.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    // Copied into an ArrayList because Arrays.asList is fixed-size and callers append packages
    // such as ChatPackage.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new LanbetorPackage(),
      new CyteZoPackage(),
      new RNNotificationsPackage(reactNativeHost.getApplication())
    ));
  }
}
