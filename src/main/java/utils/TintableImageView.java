/*
 * An image view that recolors its drawable from a color state list, taken from the tint_color
 * attribute or from setColorFilter. It recomputes the color each time the view's drawable state
 * changes, such as on press.
 */
package utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import brarevo.minecraft.modsforminecraftpe.world.R;

public class TintableImageView extends AppCompatImageView {

    private ColorStateList tintColors;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
        tintColors = ta.getColorStateList(R.styleable.TintableImageView_tint_color);
        ta.recycle();
    }

    private void applyTint() {
        // A state with no matching color and no default yields the color 0.
        setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintColors != null && tintColors.isStateful())
            applyTint();
    }

    /**
     * The list must not be null; it is stored so that later state changes use it, and it is
     * applied at once for the current state.
     */
    public void setColorFilter(ColorStateList tintColors) {
        this.tintColors = tintColors;
        super.setColorFilter(this.tintColors.getColorForState(getDrawableState(), 0));
    }

}
