package me.lannono.cetscore.infrastructure.framework;

/**
 * The app's splash base: RoboGuice's splash activity, which builds the application injector off the
 * UI thread and then calls startNextActivity().
 */
public abstract class RoboSplashActivity extends roboguice.activity.RoboSplashActivity {
}
