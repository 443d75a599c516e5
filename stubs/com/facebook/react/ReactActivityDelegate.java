// Stand-in for React Native's ReactActivityDelegate: builds the ReactApplicationContext
// from the Application's ReactNativeHost, creates each package's modules, calls initialize(),
// starts the JavaScript console stand-in and shows the root view; onDestroy calls invalidate().
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactApplicationContext mReactContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public ReactApplicationContext getReactContext() {
    return mReactContext;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    ReactApplicationContext context = new ReactApplicationContext(mActivity.getApplication());
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : getReactNativeHost().getPackages()) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    context.setNativeModules(modules);
    context.setJsConsole(new JsConsole(context));
    for (NativeModule module : modules) {
      module.initialize();
    }
    mReactContext = context;
    mActivity.setContentView(new ReactRootView(mActivity, appKey));
  }

  public void onDestroy() {
    if (mReactContext == null) return;
    for (NativeModule module : mReactContext.getNativeModules()) {
      module.invalidate();
    }
    mReactContext.setJsConsole(null);
    mReactContext = null;
  }

  /** JavaScript takes no back press here, so the activity's default handling runs. */
  public boolean onBackPressed() {
    return false;
  }
}
