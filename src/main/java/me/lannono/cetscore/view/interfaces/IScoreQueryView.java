/*
 * Declares what a score query screen must provide: the entered name, registration number and
 * captcha, plus a progress toggle.
 */
package me.lannono.cetscore.view.interfaces;

import com.google.inject.ImplementedBy;

import me.lannono.cetscore.HttpQueryFragment;

/**
 * Guice uses HttpQueryFragment for this interface when no module binds it explicitly.
 */
@ImplementedBy(HttpQueryFragment.class)
public interface IScoreQueryView {
    String getName();
    String getRegistrationNumber();
    String getCaptcha();
    void showProgress(boolean show);
}
