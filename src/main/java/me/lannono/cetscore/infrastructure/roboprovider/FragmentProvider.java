/*
 * Guice provider for a support Fragment that hands each get call to an injected Provider of the
 * same type.
 */
package me.lannono.cetscore.infrastructure.roboprovider;

import android.support.v4.app.Fragment;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class FragmentProvider implements Provider<Fragment> {

  @Inject Provider<Fragment> contextProvider;

  @Override
  public Fragment get() {
    return contextProvider.get();
  }
}
