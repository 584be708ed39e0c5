/*
 * Guice module that registers the query, preference, config and SMS managers so controllers and
 * receivers can have them injected.
 */
package me.lannono.cetscore.infrastructure.robomodule;

import com.google.inject.AbstractModule;

import me.lannono.cetscore.manager.SMSManager;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.manager.UMConfigParamManager;
import me.lannono.cetscore.query.QueryConfigManager;
import me.lannono.cetscore.query.ScoreQuery;

public class BindingModule extends AbstractModule {
  @Override
  protected void configure() {
    // A binding with no target makes Guice build the class itself, with scope taken from
    // annotations such as @Singleton.
    bind(ScoreQuery.class);

    bind(SharedPreferencesMananger.class);
    bind(QueryConfigManager.class);
    bind(SMSManager.class);
    bind(UMConfigParamManager.class);
  }
}
