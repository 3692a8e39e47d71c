/*
 * Stand-in for the app-exchange ad wall (com.es.view.ExchangeViewManager), which no registry
 * serves. The ad service is not rebuilt: the wall is a plain dialog with nothing to offer.
 */
package com.es.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;

import com.es.controller.ExchangeDataService;

public class ExchangeViewManager {

    private final Context context;

    public ExchangeViewManager(Context context, ExchangeDataService service) {
        this.context = context;
    }

    public void addView(ViewGroup parent, int type, String[] keywords) {
        new AlertDialog.Builder(context).setTitle("More software").setMessage("App exchange wall")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
