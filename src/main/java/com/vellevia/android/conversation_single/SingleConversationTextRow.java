/*
 * Shows one text message of a conversation as a chat bubble. init inflates the layout, looks up
 * the subviews and fixes their sizes, fonts and margins. _setModel binds a model: it parses the
 * text as HTML, replaces link spans with click handlers and places the bubble on the left or right
 * by direction. It also sets status text, the design thumbnail and, for new messages, a delayed
 * highlight. localModel holds the last bound model; link clicks read the message id from it, and
 * the delayed badge-hiding runnable checks it to see whether the row has been rebound.
 */
package com.vellevia.android.conversation_single;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.custom_views.LazyLoadingImageViewWithCorner;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightVellevia;

/**
 * The wrapper, arrow, date, status, indicator and sender-image fields are not declared here, so
 * they come from AbstractSingleConversationRow; init must fill them before _setModel uses them.
 */
public class SingleConversationTextRow extends
		AbstractSingleConversationRow {

	private static final long serialVersionUID = -312934435082528378L;

	private TextView text;

	private LazyLoadingImageViewWithCorner imageVelleviaThumbLeft, imageVelleviaThumbRight;
	/**
	 * Last model passed to _setModel; it is compared by reference in the delayed badge runnable
	 * and read in link clicks for the message id.
	 */
	private Model localModel;
	public SingleConversationTextRow(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SingleConversationTextRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleConversationTextRow(Context context) {
		super(context);
	}
	

	/**
	 * Inflates with attachToRoot true, so the layout's views become children of this row and
	 * findViewById on this works. Lengths go through UiUtils helpers rather than being set
	 * directly.
	 */
	@Override
	protected void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.v4_12_single_conversation_row_text, this, true);
		this.setOnClickListener(this);
		setOnLongClickListener(this);
		
		wrapper = findViewById(R.id.wrapper);

		arrow_incoming = findViewById(R.id.arrow_incoming);
		arrow_outgoing = findViewById(R.id.arrow_outgoing);

		outgoing_date = (TextView) findViewById(R.id.date_outgoing);
		incoming_date = (TextView) findViewById(R.id.date_incoming);

		text = (TextView) findViewById(R.id.text);
		
		outgoingStatus = (TextView)findViewById(R.id.status_outgoing);
		incomingStatus = (TextView)findViewById(R.id.status_incoming);
		
		imageIndicator = (ImageView)findViewById(R.id.imageView_indicator_facebook);
		
		imageVelleviaThumbLeft = (LazyLoadingImageViewWithCorner)findViewById(R.id.vellevia_thumbLeft);
		imageVelleviaThumbRight = (LazyLoadingImageViewWithCorner)findViewById(R.id.vellevia_thumbRight);
		
		senderImage = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.sender_image);
		
		UiUtils.fixViewSize(imageVelleviaThumbLeft, 138, 56);
		UiUtils.fixViewSize(imageVelleviaThumbRight, 138, 56);
		
		int defaultpadding = UiUtils.toAndroidLength(10);
		text.setPadding(defaultpadding, 0, defaultpadding, 0);

		UiUtils.fixFont(outgoing_date, TypeFaces.createDefaultLight(getContext()), 24,
				R.color.v3_single_conversation_row_date_textcolor, getContext());
		UiUtils.fixFont(incoming_date, TypeFaces.createDefaultLight(getContext()), 24,
				R.color.v3_single_conversation_row_date_textcolor, getContext());
		
		UiUtils.fixFont(incomingStatus, TypeFaces.createDefaultRegular(getContext()), 24,
				android.R.color.black, getContext());
		incomingStatus.setPadding(UiUtils.toAndroidLength(10), 0, UiUtils.toAndroidLength(10), 0);
		
		UiUtils.fixFont(outgoingStatus, TypeFaces.createDefaultRegular(getContext()), 24,
				android.R.color.black, getContext());
		outgoingStatus.setPadding(UiUtils.toAndroidLength(10), 0, UiUtils.toAndroidLength(10), 0);
		
		UiUtils.fixFont(text, TypeFaces.createDefaultLight(getContext()), 30, R.color.black, getContext());
		
		UiUtils.fixViewSize(senderImage, 67, 67);
		
		UiUtils.fixViewSize(imageIndicator, 37, 37);
		((ViewGroup.MarginLayoutParams)senderImage.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(22);
		((ViewGroup.MarginLayoutParams)senderImage.getLayoutParams()).topMargin = UiUtils.toAndroidLength(22);
		
		((ViewGroup.MarginLayoutParams)arrow_incoming.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(8);
		((ViewGroup.MarginLayoutParams)arrow_outgoing.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(8);

		// The Integer.MIN_VALUE height passed here is overridden right after, because both wrapper
		// dimensions are then reset to WRAP_CONTENT so the bubble sizes to its text.
		UiUtils.fixViewSize(wrapper, 384, Integer.MIN_VALUE);
		wrapper.setPadding(defaultpadding, defaultpadding, defaultpadding, defaultpadding);
		wrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		wrapper.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		((ViewGroup.MarginLayoutParams)wrapper.getLayoutParams()).setMargins(0, UiUtils.toAndroidLength(34), 0, 0);
		
		outgoing_date.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		incoming_date.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		
		((ViewGroup.MarginLayoutParams)incomingStatus.getLayoutParams()).setMargins(0, 0, UiUtils.toAndroidLength(22), 0);
		((ViewGroup.MarginLayoutParams)outgoingStatus.getLayoutParams()).setMargins(UiUtils.toAndroidLength(22), 0, 0, 0);

		UiUtils.fixViewSize(arrow_incoming, 8, Integer.MIN_VALUE);
		UiUtils.fixViewSize(arrow_outgoing, 8, Integer.MIN_VALUE);
		
		text.setMinimumWidth(UiUtils.toAndroidLength(12));
		text.setMinimumHeight(UiUtils.toAndroidLength(12));
		
		// The text view needs its own long-click listener because setMovementMethod in _setModel
		// makes it handle touches itself, so they no longer reach the row's listener.
		text.setOnLongClickListener(this);
	}
	
	
    // Web links open in a browser, other links are routed inside the app
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Range and flags are read before the swap so the replacement span covers exactly the same
        // characters with the same flags.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
            	if(Logger.LOG) Logger.Log(getClass(), "", span.getURL());
            	String url = span.getURL();
            	  if (Patterns.WEB_URL.matcher(url).matches()) {
            		  Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.parse(url).getScheme() == null ? "http://" + url : url));
            		  getContext().startActivity(myIntent);
                  } else {
                	  // Any other link goes to the app router with the message id appended after
                	  // "&mId=". The row's context must be a BetterActivity, or this cast throws
                	  // ClassCastException.
                	  AppUrlHandler.get().gotoUrl(url + "&mId=" + localModel.getConversationRow().getMessageId(), (BetterActivity) getContext());
                  }
            }
        };
        // URLSpan is itself a ClickableSpan, so it is removed after the new span is set; otherwise
        // LinkMovementMethod would also run the URLSpan's own click action.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);        
    }

    /**
     * Parses the HTML into styled text and copies it into a SpannableStringBuilder so spans can be
     * changed. Every URLSpan is then swapped through makeLinkClickable before the result is shown.
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);        
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
       text.setText(strBuilder);     
        
    }

	@Override
	public void _setModel(AbstractSingleConversationRow.Model model) {
		localModel = model;
		String fixedText;
		// Facebook rows get the " (via Facebook)" suffix before HTML parsing, so markup in the
		// message text is interpreted too.
		if(model.getType() == RowFactory.RowModelIf.Type.SINGLE_CONVERSATION_FACEBOOK)
		{
			fixedText = ModelUtils.strFormat("%s (via Facebook)", model.getText());
		} else
		{
			fixedText = model.getText();
		}
		setTextViewHTML(text, fixedText);
		// Without this movement method the ClickableSpans set above would not respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (model.isIncoming()) {
			arrow_outgoing.setVisibility(INVISIBLE);
			senderImage.setVisibility(VISIBLE);
			// Next, LEFT_OF is cleared by passing anchor 0 and RIGHT_OF is set to the incoming
			// arrow. A reused row that last showed an outgoing message would otherwise keep both
			// rules.
			arrow_incoming.setVisibility(VISIBLE);

			((RelativeLayout.LayoutParams) wrapper.getLayoutParams())
					.addRule(RelativeLayout.LEFT_OF, 0);
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams())
					.addRule(RelativeLayout.RIGHT_OF, R.id.arrow_incoming);
			((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(22);
			
			wrapper.setBackgroundResource(R.drawable.v3_single_conversation_vellevia_background_incoming);

			text.setTextColor(Color.BLACK);
			text.setLinkTextColor(Color.BLACK);
			
			text.setVisibility(ModelUtils.isEmptyOrNull(model.getConversationRow().getText()) ? View.GONE : View.VISIBLE);
			text.setMaxWidth(UiUtils.toAndroidLength(384));
			
			// A new incoming message shows a "new" badge for 3000 ms; otherwise the badge view is
			// hidden.
			if(model.getConversationRow().isNew())
			{
				incomingStatus.setText(getContext().getString(R.string.v4_12_single_conversation_new));
				incomingStatus.setBackgroundResource(R.drawable.v4_12_single_conv_new);
				incomingStatus.setTextColor(getContext().getResources().getColor(android.R.color.white));
				incomingStatus.setVisibility(View.VISIBLE);
				
				final AbstractSingleConversationRow.Model shown = model;
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// The reference check keeps a delayed run from hiding the badge when the
						// row was rebound to a different model within the 3000 ms.
						if(incomingStatus != null && localModel == shown)
						{
							incomingStatus.setText("");
							incomingStatus.setVisibility(View.INVISIBLE);
						}
				         
					}
				}, 3000);
			}
			else
			{
				incomingStatus.setVisibility(View.INVISIBLE);
			}
		} else {
			// Mirror of the incoming branch. RIGHT_OF is cleared, the bubble is anchored left of
			// the outgoing arrow, and the right margin is reset because incoming bindings set it
			// to 22.
			arrow_outgoing.setVisibility(VISIBLE);
			senderImage.setVisibility(INVISIBLE);
			arrow_incoming.setVisibility(INVISIBLE);
			
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams())
					.addRule(RelativeLayout.RIGHT_OF, 0);
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams())
					.addRule(RelativeLayout.LEFT_OF, R.id.arrow_outgoing);
			
			((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).rightMargin = 0;

			wrapper.setBackgroundResource(R.drawable.v3_single_conversation_vellevia_background_outgoing);
			text.setTextColor(Color.WHITE);
			text.setLinkTextColor(Color.WHITE);
			
			text.setVisibility(ModelUtils.isEmptyOrNull(model.getConversationRow().getText()) ? View.GONE : View.VISIBLE);
			text.setMaxWidth(UiUtils.toAndroidLength(384));
			
			// Status precedence: pending payment wins over delivered, which wins over sent.
			if(model.getConversationRow().isPendingPayment())
			{
				outgoingStatus.setText(getContext().getString(R.string.v4_18_single_conversation_pending_payment));
			}
			else
			{
				if(model.getConversationRow().isDelivered())
				{
					outgoingStatus.setText(getContext().getString(R.string.v4_12_single_conversation_delivered));
				}
				else
				{
					outgoingStatus.setText(getContext().getString(R.string.v4_12_single_conversation_sent));
				}
			}
		}
		
		// The Facebook indicator is visible only for incoming Facebook rows and invisible in every
		// other case.
		if(model.getType() == RowFactory.RowModelIf.Type.SINGLE_CONVERSATION_FACEBOOK)
		{
			if (model.isIncoming()) {
				imageIndicator.setVisibility(VISIBLE);
			}else
			{
				imageIndicator.setVisibility(INVISIBLE);
			}
		}else
		{
			imageIndicator.setVisibility(View.INVISIBLE);
		}
		
		// This check decides the text visibility for both directions from the raw row text. An
		// empty Facebook message is hidden even though its displayed string would still contain
		// the suffix.
		if(ModelUtils.isEmptyOrNull(model.getConversationRow().getText()))
		{
			text.setVisibility(View.GONE);
		}else
		{
			text.setVisibility(View.VISIBLE);
		}
		
		// A design id of -1 removes both thumbnails. Otherwise incoming rows load into the right
		// thumbnail and outgoing rows into the left, each with a different colour resource passed
		// to load.
		int cardId = model.getConversationRow().getVelleviaDesignId();
		if (cardId == -1) {
			imageVelleviaThumbLeft.setVisibility(View.GONE);
			imageVelleviaThumbRight.setVisibility(View.GONE);
		} else {
			if(model.isIncoming())
			{
				imageVelleviaThumbRight.setVisibility(View.VISIBLE);
				imageVelleviaThumbRight
					.load(LightVellevia.getThumbLarge(cardId),R.color.v3_grey);
				imageVelleviaThumbLeft.setVisibility(View.GONE);
			}else
			{
				imageVelleviaThumbLeft.setVisibility(View.VISIBLE);
				imageVelleviaThumbLeft
					.load(LightVellevia.getThumbLarge(cardId),R.color.v3_17cabe);
				imageVelleviaThumbRight.setVisibility(View.GONE);
			}
		}
		
		// For new messages, an incoming bubble first gets the transition background.
		// hightLightView only animates when the background is a TransitionDrawable, so the
		// transition depends on which drawable is set.
		if(model.getConversationRow().isNew()){
			
			if(model.isIncoming())
			{
				wrapper.setBackgroundResource(R.drawable.transition_hightlight_facebook_incoming);
			}
			
			hightLightView(wrapper, model);
		}

		// Padding is reapplied last because setBackgroundResource can replace a view's padding
		// with the new drawable's padding.
		wrapper.setPadding(UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(10));
	}
	
	/**
	 * After 500 ms on a Handler tied to the calling thread's looper, starts a 1500 ms
	 * TransitionDrawable transition if the view has one, then clears the row's new flag.
	 * Exceptions are logged when Logger.LOG is set and otherwise sent to BugHandler.
	 */
	private void hightLightView(final View view, final Model model)
	{
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try
				{
					if (TransitionDrawable.class.isInstance(view.getBackground())) {
						((TransitionDrawable) view.getBackground()).startTransition(1500);
					}
					
					model.getConversationRow().resetNew();
				}catch(Exception e)
				{
					if(Logger.LOG)
					{
						Logger.report(getClass(), "hightLightView", e);
					}else
					{
						BugHandler.sendException(e);
					}
				}
			}
		}, 500);
	}

	/**
	 * Row taps are ignored here; links react through their own spans.
	 */
	@Override
	public void _onClick(View v) {
	}

}
