/*
 * A text view that by default drops every touch, reports no focusable content and can show HTML as
 * styled text. Its nested movement method maps a touch to a text offset, selects a clickable span
 * on press and fires it on release. It marks linkClicked on the view when the touch hit a link.
 */
package utils;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewFixTouchConsume extends AppCompatTextView
{
	/**
	 * Set by ClickableLinkMovementMethod when a touch lands on a link, and cleared at the start of
	 * each touch on this view.
	 */
	boolean linkClicked;

	public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TextViewFixTouchConsume(Context context)
	{
		super(context);
	}
	@Override
	public boolean hasFocusable()
	{
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		linkClicked = false;
		// While ignoreTouches is true (the default), the event is not handled here, so neither the
		// text view nor its movement method sees it.
		if(ignoreTouches)
			return false;
		else
			return super.onTouchEvent(event);
	}

	boolean ignoreTouches=true;

	public void setTextViewHTML(String html)
	{
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		setText(strBuilder);
	}

	public static class ClickableLinkMovementMethod extends LinkMovementMethod
	{
		static ClickableLinkMovementMethod sharedInstance;

		public static ClickableLinkMovementMethod getSharedInstance()
		{
			// Created on the first request and reused for every later view.
			if (sharedInstance == null)
			{
				sharedInstance = new ClickableLinkMovementMethod();
			}
			return sharedInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer,
									MotionEvent event)
		{
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP ||
					action == MotionEvent.ACTION_DOWN)
			{
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Turns view coordinates into layout coordinates: a touch at x 50, with 12 pixels
				// of left padding and 30 pixels scrolled, gives x = 50 - 12 + 30 = 68.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				ClickableSpan[] link = buffer.getSpans(off, off,
						ClickableSpan.class);

				if (link.length != 0)
				{
					if (action == MotionEvent.ACTION_UP)
					{
						link[0].onClick(widget);
					} else
					{
						Selection.setSelection(buffer,
								buffer.getSpanStart(link[0]),
								buffer.getSpanEnd(link[0]));
					}
					if (widget instanceof TextViewFixTouchConsume)
					{
						((TextViewFixTouchConsume) widget).linkClicked = true;
					}
					return true;
				} else
				{
					// Returning false when no link was hit lets the touch pass on, after clearing
					// any selection left from an earlier press.
					Selection.removeSelection(buffer);
					Touch.onTouchEvent(widget, buffer, event);
					return false;
				}
			}
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
