/*
 * Base for the actions behind the query screen: each subclass reads its input from the shared
 * view, and the constructor fills the subclass's injected fields through RoboGuice.
 */
package me.lannono.cetscore.controller;

import android.content.Context;

import me.lannono.cetscore.view.interfaces.IScoreQueryView;

import roboguice.RoboGuice;

public abstract class IScoreQuery {

    IScoreQueryView scoreQueryView;

    public IScoreQuery(IScoreQueryView queryView, Context context) {
        this.scoreQueryView = queryView;
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
    }

    public abstract void attemptQuery();

    public abstract String getActionText();

}
