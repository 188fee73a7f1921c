/*
 * Builds a promo view showing a message with yes and no buttons, and forwards button taps to an
 * optional listener. createPromo must run before show, hide or getPromo return or act on a view.
 * Dimensions may be set before or after creation: they are stored and applied when the view is
 * built or already exists.
 */
package com.quavazo.mynews360.logic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavazo.mynews360.R;

public class YesNoPromo extends Promo {

    public interface PromoListener {
        void onYesClick();
        void onNoClick();
    }

    /**
     * Read on each tap, so a listener set after createPromo still receives clicks; with none, taps
     * do nothing.
     */
    private PromoListener _promoListener;

    public YesNoPromo(String message) {
        super();
        _message = message;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public ViewGroup createPromo(final LayoutInflater layoutInflater) {
        // Inflated without a parent, so the root has no layout params until it is added to a
        // container.
        _promo = (ViewGroup)layoutInflater.inflate(R.layout.promo_yes_no, null);

        TextView tvMessage = _promo.findViewById(R.id.message);
        View btnYes = _promo.findViewById(R.id.yesButton);
        View btnNo = _promo.findViewById(R.id.noButton);

        tvMessage.setText(_message);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_promoListener != null) {
                    _promoListener.onYesClick();
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_promoListener != null) {
                    _promoListener.onNoClick();
                }
            }
        });

        // Applies dimensions set before the view existed.
        if(_dimensions != null)
            setDimensions(_dimensions);

        return _promo;
    }

    @Override
    public ViewGroup getPromo() {
        return _promo;
    }

    @Override
    public void show() {
        _promo.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        _promo.setVisibility(View.GONE);
    }

    @Override
    public void setDimensions(Dimensions dimensions) {
        // Always stores the dimensions; resizing happens only once the view exists.
        _dimensions = dimensions;

        if (_promo == null) {
            return;
        }

        ViewGroup.LayoutParams rootLayoutParams = _promo.getLayoutParams();
        // Stays null until the promo is attached to a parent, and then only the child widths below
        // are changed.
        if(rootLayoutParams != null){
            rootLayoutParams.width = _dimensions.getWidth();
            rootLayoutParams.height = _dimensions.getHeight();
        }

        TextView tvMessage = _promo.findViewById(R.id.message);
        ViewGroup.LayoutParams tvMessageLayoutParams = tvMessage.getLayoutParams();
        if(tvMessageLayoutParams != null){
            // Inner width excludes the root's horizontal padding: a width of 600 with 20 padding
            // on each side gives 560.
            tvMessageLayoutParams.width  = _dimensions.getWidth() - _promo.getPaddingLeft() - _promo.getPaddingRight();
        }

        View yesNo = _promo.findViewById(R.id.yesNoButtons);
        ViewGroup.LayoutParams yesNoLayoutParams = yesNo.getLayoutParams();
        if(yesNo != null){
            yesNoLayoutParams.width  = _dimensions.getWidth() - _promo.getPaddingLeft() - _promo.getPaddingRight();
        }
    }

    public void setPromoListener(PromoListener listener) {
        _promoListener = listener;
    }
}
