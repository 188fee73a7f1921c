/*
 * Base class for dismissible promo views; subclasses build, size, show and hide the view.
 * Dismissal is tracked by promo name in one static list shared by every instance, so dismissing
 * one promo marks every promo with the same name, for as long as the process lives.
 */
package com.quavazo.mynews360.logic;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class Promo {
    protected String                      _name;
    protected String                      _message;
    protected ViewGroup                   _promo;
    protected Dimensions                  _dimensions;
    protected Promo.OnDismissListener     _onDismissListener;

    // Names may repeat in this list, and lookups scan it from start to end.
    protected static List<String> _dismissedPromos = new ArrayList<>();

    public abstract ViewGroup createPromo(LayoutInflater inflater);

    public abstract String getMessage();

    public abstract ViewGroup getPromo();

    public abstract void setDimensions(Dimensions dimensions);

    public abstract void show();

    public abstract void hide();

    public void setName(String name) { _name = name; }

    public void setOnDismissListener(OnDismissListener onDismissListener)
    {
        _onDismissListener = onDismissListener;
    }

    // The name is recorded before the listener runs, so the listener already sees isDismissed
    // return true.
    public void dismiss()
    {
        dismissPromo(_name);

        if (_onDismissListener != null) _onDismissListener.onDismiss(this);
    }

    public boolean isDismissed()
    {
        return promoDismissed(_name);
    }

    // Null, empty or whitespace-only names are ignored, so a promo with no name never reports
    // itself dismissed.
    public static void dismissPromo(String name)
    {
        if (Utils.isNullEmptyOrWhiteSpace(name)) return;

        _dismissedPromos.add(name);
    }

    public static boolean promoDismissed(String name)
    {
        for (String s : _dismissedPromos)
        {
            if (s.equals(name))
                return true;
        }

        return false;
    }

    public interface OnDismissListener {
        void onDismiss(Promo promo);
    }
}
